/*
 * Registers the two argument resolvers with Spring MVC so that handler parameters can be filled
 * from the token: AuUserResolver for @AuUser parameters, and AuRequestParamHandler.
 */
package cn.lantetec.au.core;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 注册用于解析token生成UserObj注册为请求参数
 */
public class AuHandlerRegister implements WebMvcConfigurer {

    @Autowired
    private AuUserResolver auUserResolver;
    @Autowired
    private AuRequestParamHandler auRequestParamHandler;

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        // When both resolvers support a parameter, the first in this list wins.
        resolvers.add(auUserResolver);
        resolvers.add(auRequestParamHandler);
    }
}
