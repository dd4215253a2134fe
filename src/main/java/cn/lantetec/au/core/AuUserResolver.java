/*
 * Fills handler parameters annotated with @AuUser with a user object that AuFactory looks up from
 * the token claims.
 */
package cn.lantetec.au.core;

import cn.lantetec.au.annotation.AuUser;

import io.jsonwebtoken.Claims;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class AuUserResolver implements HandlerMethodArgumentResolver {
    private static final Logger log = LoggerFactory.getLogger(AuUserResolver.class);
    @Autowired
    private AuFactory auFactory;
    @Autowired
    private JwtHelper jwtHelper;

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.hasParameterAnnotation(AuUser.class);
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest nativeWebRequest, WebDataBinderFactory binderFactory) throws Exception {
        AuUser auUser = parameter.getParameterAnnotation(AuUser.class);
        Claims claims;
        // With authority set, the claims come from AuFilter, which stores them only after the
        // token parsed and the role check passed. Otherwise the token is parsed again here, which
        // works even on routes that AuValidate opened to everyone.
        if (auUser.authority()) {
            claims = (Claims) nativeWebRequest.getAttribute("au-info", RequestAttributes.SCOPE_REQUEST);
            if (claims == null) return null;
        } else {
            try {
                String token = nativeWebRequest.getHeader("authorization");
                claims = jwtHelper.parseToken(token);
            } catch (Exception ignored) {
                // An absent or unparseable token gives a null argument instead of an error.
                return null;
            }
        }

        // The parameter's declared type selects the AuUserData bean; the result is null if no bean
        // matches.
        return auFactory.getUser(parameter, claims);
    }
}
