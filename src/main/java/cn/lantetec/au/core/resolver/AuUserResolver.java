/*
 * Fills controller parameters whose class is annotated @AuUser with the current user. It returns
 * the user that the login path stored under "au-user" when present. Otherwise it passes the JWT
 * claims stored under "au-user-info" to AuUserDataGE.getUser and returns the result.
 */
package cn.lantetec.au.core.resolver;

import cn.lantetec.au.annotation.AuUser;
import cn.lantetec.au.core.AuUserDataGE;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class AuUserResolver implements HandlerMethodArgumentResolver {

    private final static Logger log = LoggerFactory.getLogger(AuUserResolver.class);

    private final AuUserDataGE auUserDataGE;

    public AuUserResolver(AuUserDataGE auUserDataGE) {
        this.auUserDataGE = auUserDataGE;
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Matches on the annotation on the parameter's class, not on the parameter itself.
        return parameter.getParameterType().getAnnotation(AuUser.class) != null;
    }


    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest nativeWebRequest, WebDataBinderFactory binderFactory) throws Exception {
        HttpServletRequest request = (HttpServletRequest) nativeWebRequest.getNativeRequest();
        Object user = request.getAttribute("au-user");

        // validate stores "au-user-info" only after it has parsed a token, so on a request without
        // one, getUser receives null.
        if (user == null)
            user = auUserDataGE.getUser(request.getAttribute("au-user-info"));

        return user;
    }
}
