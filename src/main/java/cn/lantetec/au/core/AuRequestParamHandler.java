/*
 * Acts as a Spring MVC argument resolver for controller parameters marked @Decrypt. It reads the
 * request parameter of the same name and passes the Base64 ciphertext to the shared AuKey, which
 * injects the plaintext in its place. The AuKey must be the same bean that publishes the public
 * key, or decryption fails.
 */
package cn.lantetec.au.core;

import cn.lantetec.au.annotation.Decrypt;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 解密 {@link Decrypt} 参数：取同名请求参数，用 {@link AuKey} 解密.
 */
public class AuRequestParamHandler implements HandlerMethodArgumentResolver {
    @Autowired
    private AuKey auKey;

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.hasParameterAnnotation(Decrypt.class);
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest nativeWebRequest, WebDataBinderFactory binderFactory) {
        String value = nativeWebRequest.getParameter(parameter.getParameterName());
        // An absent parameter injects null rather than failing. A value that is present but won't
        // decrypt throws from AuKey.decrypt.
        return value == null ? null : auKey.decrypt(value);
    }
}
