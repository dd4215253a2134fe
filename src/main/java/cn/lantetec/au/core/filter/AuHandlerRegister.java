/*
 * Plugs the au components into Spring MVC. It registers one AuCoreInterceptor over the path
 * patterns AuCore reports. It also adds argument resolvers that supply controller methods with the
 * user, the token, the HttpMeta and decrypted request parameters.
 */
package cn.lantetec.au.core.filter;

import cn.lantetec.au.core.AuConfig;
import cn.lantetec.au.core.AuCore;
import cn.lantetec.au.core.AuUserDataGE;
import cn.lantetec.au.core.resolver.AuHttpMetaResolver;
import cn.lantetec.au.core.resolver.AuTokenResolver;
import cn.lantetec.au.core.resolver.AuUserResolver;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

public class AuHandlerRegister implements WebMvcConfigurer {

    private final static Logger log = LoggerFactory.getLogger(AuHandlerRegister.class);

    private final AuUserDataGE auUserDataGE;
    private final AuCore auCore;
    private final AuConfig auConfig;

    public AuHandlerRegister(AuUserDataGE auUserDataGE, AuCore auCore, AuConfig auConfig) {
        this.auUserDataGE = auUserDataGE;
        this.auCore = auCore;
        this.auConfig = auConfig;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The interceptor runs only on the patterns from auCore.getPaddingPath(), copied into a
        // list, and never on /error, so error dispatches skip the token checks.
        registry.addInterceptor(new AuCoreInterceptor(auCore, auUserDataGE, auConfig))
                .addPathPatterns(new ArrayList<>(auCore.getPaddingPath()))
                .excludePathPatterns("/error").order(1);
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        // Custom resolvers added here are consulted after Spring's built-in ones. An @AuUser-typed
        // parameter that also carries @RequestBody is therefore bound from the body, not by
        // AuUserResolver.
        resolvers.add(new AuUserResolver(auUserDataGE));
        resolvers.add(new AuTokenResolver());
        resolvers.add(new AuHttpMetaResolver());
        resolvers.add(new AuDecryptRequestParamHandler());
    }

}
