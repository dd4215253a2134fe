/*
 * Guards Spring MVC handler calls with login and role checks based on JWTs. preHandle reads the
 * HttpMeta stored under the request attribute "http-meta" and lets OPTIONS requests through. It
 * sends POSTs to @AuLogin handlers into toLogin and every other handler method into validate.
 * toLogin turns the request body into a user, asks AuUserDataGE to log it in, issues a token,
 * registers it with AuCore and sets the au-token cookie. validate reads a token from the
 * authorization header or that cookie and derives roles from its claims. It checks the roles
 * against AuCore's require and exclude sets for the method and api, then confirms the token is
 * still registered for the device.
 */
package cn.lantetec.au.core.filter;

import cn.lantetec.au.annotation.AuLogin;
import cn.lantetec.au.annotation.AuUser;
import cn.lantetec.au.annotation.Decrypt;
import cn.lantetec.au.core.AUtil;
import cn.lantetec.au.core.AuConfig;
import cn.lantetec.au.core.AuCore;
import cn.lantetec.au.core.AuUserDataGE;
import cn.lantetec.au.core.RequestExceptionStatus;
import cn.lantetec.au.core.tk.AuJwtHelper;
import cn.lantetec.au.core.tk.AuKey;
import cn.lantetec.au.core.tk.HttpMeta;
import cn.lantetec.au.core.tk.Token;

import com.alibaba.fastjson.JSON;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

public class AuCoreInterceptor implements HandlerInterceptor {


    private static final Logger log = LoggerFactory.getLogger(AuCoreInterceptor.class);

    private final AuCore auCore;
    private final AuUserDataGE auUserDataGE;

    /**
     * Both maps are keyed by HTTP method and then by api and are taken from AuCore once, at
     * construction. validate dereferences the inner map for the request's method directly, so
     * every method that reaches it needs an entry.
     */
    private final Map<RequestMethod, Map<String, Set<String>>> auMap;
    private final Map<RequestMethod, Map<String, Set<String>>> auExcludeMap;

    private final String permSeparator;

    private final String forbidPermDefault;
    /**
     * anyPermDefault has two jobs: it is the role given to a request without a role claim, and it
     * is the marker meaning "anyone" inside require and exclude sets.
     */
    private final String anyPermDefault;

    private final boolean isLog;

    private final int ttl;

    public AuCoreInterceptor(AuCore auCore, AuUserDataGE auUserDataGE, AuConfig auConfig) {
        this.auCore = auCore;
        this.auUserDataGE = auUserDataGE;

        this.auMap = auCore.getAuMap();
        this.auExcludeMap = auCore.getAuExcludeMap();

        this.permSeparator = auConfig.getPermSeparator();

        this.forbidPermDefault = auConfig.getForbidPermDefault();
        this.anyPermDefault = auConfig.getAnyPermDefault();

        this.isLog = auConfig.isLog();

        // The parsed value is divided by 1000 and used as the cookie max-age in seconds, so a
        // parsed value of 7200000 gives a ttl of 7200.
        this.ttl = (int) (AUtil.parseTimeValue(auConfig.getJwtConfig().getTtl()) / 1000);
    }


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // The attribute must already be on the request, since it is dereferenced with no null
        // check.
        HttpMeta httpMeta = (HttpMeta) request.getAttribute("http-meta");

        // Preflight requests pass without any token check.
        if (httpMeta.isMethod("OPTIONS")) return true;

        if (handler instanceof HandlerMethod) {

            HandlerMethod hm = (HandlerMethod) handler;

            if (hm.hasMethodAnnotation(AuLogin.class) && httpMeta.isMethod("POST")) {
                return toLogin(hm, request, response, httpMeta);
            }

            return validate(request, response, httpMeta);
        }
        // Handlers that are not controller methods are refused without an error body being
        // written.
        return false;
    }

    private boolean toLogin(HandlerMethod hm, HttpServletRequest request, HttpServletResponse response, HttpMeta meta) throws IOException {
        // Only this exact header value is rejected here, because the body is parsed as JSON
        // further down.
        if ("application/x-www-form-urlencoded".equals(request.getHeader("Content-Type"))) {
            AUtil.error(response, RequestExceptionStatus.CONTENT_TYPE_ERROR);
            return false;
        }

        // Scans for parameters whose class is annotated @AuUser. Such a parameter without
        // @RequestBody becomes p, and only the first one counts. One with @RequestBody clears
        // flag. The loop stops early only when p has just been set after flag was already cleared.
        MethodParameter p = null;
        boolean flag = true;
        for (MethodParameter parameter : hm.getMethodParameters()) {
            if (parameter.getParameterType().getAnnotation(AuUser.class) != null) {
                if (parameter.hasParameterAnnotation(RequestBody.class)) flag = false;
                else {
                    if (p == null) {
                        p = parameter;
                        if (!flag) break;
                    }
                }
            }
        }

        if (p != null) {
            String body = meta.getBody();

            // The body is decrypted when @Decrypt is on either the parameter or the method.
            if (p.hasParameterAnnotation(Decrypt.class) || p.hasMethodAnnotation(Decrypt.class))
                body = AuKey.decrypt(body);

            Object rawUser = JSON.parseObject(body, p.getParameterType());

            Object user = auUserDataGE.login(rawUser);

            // The raw user is stored before the login result is checked, so it is present even on
            // a failed login.
            request.setAttribute("real-user", rawUser);

            if (user == null) {
                AUtil.error(response, RequestExceptionStatus.LOGIN_ERROR);
                return false;
            }

            Token token = AuJwtHelper.createToken(user);

            if (token == null) {
                AUtil.error(response, RequestExceptionStatus.LOGIN_ERROR);
                return false;
            }

            request.setAttribute("au-user", user);
            request.setAttribute("au-token-meta", token);

            meta.setToken(token);

            // Registers the device, user and token id that validate later checks through hasUser,
            // which ties the session to this token.
            auCore.addUser(meta.getDevice(), token.getUserId(), token.getTokenId());

            Cookie cookie = new Cookie("au-token", token.getToken());
            cookie.setPath("/");
            cookie.setMaxAge(this.ttl);
            cookie.setHttpOnly(true);
            // The Secure flag follows the request, so the cookie is still sent back over plain
            // HTTP.
            cookie.setSecure(request.isSecure());
            response.addCookie(cookie);

            return true;
        } else {
            // With no plain @AuUser parameter, the request passes only if a @RequestBody @AuUser
            // parameter exists; otherwise the login fails.
            if (flag) {
                AUtil.error(response, RequestExceptionStatus.LOGIN_ERROR);
                return false;
            } else {
                return true;
            }
        }
    }

    public boolean validate(HttpServletRequest request, HttpServletResponse response, HttpMeta httpMeta) throws IOException {
        String api = httpMeta.getApi();

        RequestMethod method = httpMeta.getMethod();

        // The authorization header wins. The au-token cookie is only read when the header is
        // absent.
        String token = request.getHeader("authorization");

        if (token == null) {
            Cookie[] cookies = request.getCookies();
            if (cookies != null)
                for (Cookie c : cookies) {
                    // With several au-token cookies, the last one read is used.
                    if (c.getName().equals("au-token"))
                        token = c.getValue();
                }
        }

        Set<String> require = auMap.get(method).get(api);
        Set<String> exclude = auExcludeMap.get(method).get(api);

        // A request without a token, or with an empty role claim, is treated as holding only the
        // "any" role.
        List<String> roles = Collections.singletonList(this.anyPermDefault);
        Claims claims = null;
        Object userId = null;
        String tokenId = null;

        if (token != null && !token.equals("")) {
            try {
                claims = AuJwtHelper.parseToken(token);
                // userId is assigned after parsing, so it is still null when one of the catches
                // below logs it. JWT exceptions not caught here propagate out of preHandle.
                userId = claims.get("userId");
                tokenId = claims.getId();
            } catch (ExpiredJwtException e) {
                logs(false, "forbid : expired token exception", httpMeta, userId, roles, require, exclude);
                AUtil.error(response, RequestExceptionStatus.EXPIRED_JWT_EXCEPTION);
                return false;
            } catch (MalformedJwtException e) {
                logs(false, "forbid : malformed token exception", httpMeta, userId, roles, require, exclude);
                AUtil.error(response, RequestExceptionStatus.MALFORMED_JWT_EXCEPTION);
                return false;
            } catch (SignatureException e) {
                logs(false, "forbid : signature exception", httpMeta, userId, roles, require, exclude);
                AUtil.error(response, RequestExceptionStatus.SIGNATURE_EXCEPTION);
                return false;
            }

            // AuUserResolver passes these claims to AuUserDataGE.getUser when no "au-user"
            // attribute was set.
            request.setAttribute("au-user-info", claims);

            String role = claims.get("role", String.class);
            if (role != null && !role.equals("")) {
                // split takes a regular expression. With separator "," a role claim of
                // "admin,user" gives [admin, user].
                roles = Arrays.asList(role.split(this.permSeparator));
            }
        }

        // The "any" marker in require allows the request outright, skipping exclusion and session
        // checks. Otherwise it is refused when exclude holds "any", when any role is excluded, or
        // when no role is required. For example, roles [admin, user] with require {user} and
        // exclude {} pass on to the session check.
        if (require.contains(this.anyPermDefault)) {
            logs(true, "success : to any", httpMeta, userId, roles, require, exclude);
            return true;
        } else if (exclude.contains(this.anyPermDefault)
                || hasRole(exclude, roles)
                || !hasRole(require, roles)) {
            logs(false, "forbid : perm exception", httpMeta, userId, roles, require, exclude);

            // An empty token string is not null, so it gets PERM_EXCEPTION rather than
            // REQUIRE_LOGIN.
            if (token == null)
                AUtil.error(response, RequestExceptionStatus.REQUIRE_LOGIN);
            else
                AUtil.error(response, RequestExceptionStatus.PERM_EXCEPTION);
            return false;
        }

        // Only a request with a parsed token and a non-empty role claim gets here. The default
        // "any" role can only match a require set containing "any", which returned earlier.
        if (auCore.hasUser(httpMeta.getDevice(), userId, tokenId)) {
            logs(true, "success", httpMeta, userId, roles, require, exclude);
            return true;
        } else {
            logs(false, "forbid : may have logged in elsewhere", httpMeta, userId, roles, require, exclude);
            AUtil.error(response, RequestExceptionStatus.LOGIN_EXCEPTION);
            return false;
        }
    }

    private boolean hasRole(Set<String> sourceRoles, List<String> targetRoles) {
        // A null set or list counts as no match, so a missing exclude set excludes nobody.
        if (sourceRoles == null) return false;
        if (targetRoles == null) return false;
        return sourceRoles.stream().anyMatch(targetRoles::contains);
    }


    /**
     * allowed selects info level for allowed requests and warn level for refused ones.
     */
    private void logs(boolean allowed, String status, HttpMeta httpMeta,
                      Object userId,
                      List<String> roles,
                      Set<String> require,
                      Set<String> exclude) {
        if (allowed) {
            AUtil.logInfo("<  --- {} ---  >  device: [{}] , request uri: [{}] , method: [{}] , ip: [{}] , userId: [{}] , role: {} , require: {} , exclude: {}",
                          status,
                          httpMeta.getDevice(),
                          httpMeta.getUri(),
                          httpMeta.getMethod(),
                          httpMeta.getIp(),
                          userId,
                          roles,
                          require,
                          exclude);
        } else {
            AUtil.logWarn("<  --- {} ---  >  device: [{}] , request uri: [{}] , method: [{}] , ip: [{}] , userId: [{}] , role: {} , require: {} , exclude: {}",
                          status,
                          httpMeta.getDevice(),
                          httpMeta.getUri(),
                          httpMeta.getMethod(),
                          httpMeta.getIp(),
                          userId,
                          roles,
                          require,
                          exclude);
        }
    }

}
