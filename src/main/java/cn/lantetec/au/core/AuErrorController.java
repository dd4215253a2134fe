/*
 * Rethrows an exception stored in the "au_error" request attribute from a controller method, so it
 * leaves through Spring MVC's handler exception path; the path chosen picks the expected JWT or
 * generic type.
 */
package cn.lantetec.au.core;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/au/filter")
@RestController
public class AuErrorController {

    @RequestMapping(value = "/login_auth_expired")
    public void login_auth_expired(HttpServletRequest request) {
        // The cast requires the attribute to hold that type; a missing attribute makes throw raise
        // a NullPointerException instead.
        throw (ExpiredJwtException) request.getAttribute("au_error");
    }

    @RequestMapping(value = "/login_auth_signature_error")
    public void login_auth_signature_error(HttpServletRequest request) {
        throw (SignatureException) request.getAttribute("au_error");
    }

    @RequestMapping(value = "/login_jwt_malformed_error")
    public void login_jwt_malformed_error(HttpServletRequest request) {
        throw (MalformedJwtException) request.getAttribute("au_error");
    }

    @RequestMapping(value = "/error")
    public void error(HttpServletRequest request) throws Exception {
        throw (Exception) request.getAttribute("au_error");
    }

    @RequestMapping(value = "/perm_error")
    public void perm_error() throws Exception {
        // Needs no stored attribute: always throws a new Exception with message perm_error.
        throw new Exception("perm_error");
    }
}
