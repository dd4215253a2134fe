/*
 * Servlet filter that decides, for each request, whether the caller may reach the handler. When an
 * authorization header is present, JwtHelper parses the token and AuValidate checks its role
 * claim. Any failure while parsing or checking, and a missing header, falls back to the role-less
 * check. A refused request ends with a 403 through the handler exception resolver. An allowed
 * request with a valid token gets its claims stored as the au-info request attribute, which
 * AuUserResolver reads later.
 */
package cn.lantetec.au.core;

import io.jsonwebtoken.Claims;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.HandlerExceptionResolver;

/**
 * 鉴权过滤器,解析token,校验role.
 */
@WebFilter(filterName = "AuFilter", urlPatterns = "/*")
public class AuFilter extends OncePerRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(AuFilter.class);
    @Autowired
    private JwtHelper jwtHelper;
    @Autowired
    private AuValidate auValidate;
    @Autowired
    private HandlerExceptionResolver handlerExceptionResolver;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        String token;

        if ((token = request.getHeader("authorization")) != null) {
            try {
                Claims claims = jwtHelper.parseToken(token);
                // A token without a role claim yields null here, and role.split inside AuValidate
                // then throws. That exception lands in the catch below, so the request is judged
                // as not logged in.
                String role = claims.get("role", String.class);
                // A refused request is handed to the exception resolver and goes no further down
                // the chain.
                if (!auValidate.validate(request, role)) {
                    refuse(request, response);
                    return;
                }

                // Stored only after the role check passes, so au-info exists only for requests
                // whose token parsed and whose role was accepted.
                request.setAttribute("au-info", claims);
            } catch (Exception ignored) {
                // 无效token按未登录校验
                if (!auValidate.validate(request)) {
                    refuse(request, response);
                    return;
                }
            }
        } else if (!auValidate.validate(request)) {
            refuse(request, response);
            return;
        }
        filterChain.doFilter(request, response);
    }

    /**
     * 拒绝的请求交给Spring MVC的异常处理，应用没有处理时由Spring Boot的错误页返回403.
     */
    private void refuse(HttpServletRequest request, HttpServletResponse response) {
        handlerExceptionResolver.resolveException(request, response, null,
                new ResponseStatusException(HttpStatus.FORBIDDEN, "perm_error"));
    }
}
