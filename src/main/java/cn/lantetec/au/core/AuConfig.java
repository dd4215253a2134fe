/*
 * Binds the settings under the au prefix to fields with defaults. The JWT signing key has no
 * default. The route prefix comes from a placeholder that resolves to an empty string when
 * server.servlet.context-path is unset.
 */
package cn.lantetec.au.core;

import lombok.Getter;
import lombok.Setter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 配置项，前缀 au.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "au")
public class AuConfig {
    private JwtConfig jwtConfig = new JwtConfig();
    /**
     * 多个角色的分隔符(正则).
     */
    private String permSeparator = ",";
    private String forbidPermDefault = "";
    private String anyPermDefault = "any";
    private String auAccessPermDefault = "user";
    /**
     * 路由前缀，未配置时为 servlet context path.
     */
    @Value("${server.servlet.context-path:}")
    private String prefix;
    /**
     * Durations are written as a number plus a unit, like 2h or 1d, the form AuUtil.parseTimeValue
     * turns into milliseconds.
     */
    private String refreshTime = "1d";

    @Getter
    @Setter
    public static class JwtConfig {
        private String ttl = "2h";
        /**
         * base64编码的签名密钥，无默认值.
         */
        private String key;
    }
}
