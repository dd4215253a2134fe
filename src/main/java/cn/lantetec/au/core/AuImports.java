package cn.lantetec.au.core;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 自动配置：创建鉴权的全部组件，由 META-INF/spring.factories 引入.
 * Declares no fields or methods.
 */
@Configuration
@EnableConfigurationProperties(AuConfig.class)
@Import({JwtHelper.class, AuValidate.class, AuFactory.class, AuFilter.class, AuUserResolver.class,
        AuRequestParamHandler.class, AuHandlerRegister.class, AuErrorController.class,
        KeyRefreshScheduler.class, AuKey.class})
public class AuImports {
}
