/*
 * Creates and verifies HS256-signed JWTs, using the key and lifetime from AuConfig. createToken
 * builds claims from a UserContext: the username as subject, userId, role and any custom
 * properties. It then adds a random id, an issuer, the issue time and an expiry, and signs the
 * token. parseToken checks the signature and returns the claims, throwing when the token is
 * malformed, wrongly signed or expired.
 */
package cn.lantetec.au.core;

import cn.lantetec.au.UserContext;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * jwt token操作类
 */
public class JwtHelper {

    private final Long ttl;
    private final JwtBuilder builder;
    private final JwtParser parser;

    public JwtHelper(AuConfig config) {
        // ttl is in milliseconds, since createTokenMeta adds it to currentTimeMillis.
        this.ttl = AuUtil.parseTimeValue(config.getJwtConfig().getTtl());

        String key = config.getJwtConfig().getKey();
        // One builder carries the signing key and is shared by all calls, which is why
        // createTokenMeta is synchronized.
        this.builder = Jwts.builder().signWith(SignatureAlgorithm.HS256, key);
        this.parser = Jwts.parser().setSigningKey(key);
    }

    /**
     * 创建jwt token
     *
     * @param userContext 用户上下文信息
     * @return jwt token
     */
    public String createToken(UserContext userContext) {
        Claims claims = generateClaims(userContext);
        String tokenId = UUID.randomUUID().toString();
        return createTokenMeta(claims, tokenId);
    }

    /**
     * 解析jwt token
     *
     * @param token jwt token
     * @return {@link Claims}
     */
    public Claims parseToken(String token) {
        // Throws on any invalid token. AuFilter catches this and applies the role-less check, and
        // AuUserResolver returns a null user.
        return parser.parseClaimsJws(token).getBody();
    }

    /**
     * 将UserContext类中的属性添加到token的payload
     *
     * @param userContext 用户上下文信息
     * @return Claims
     */
    private Claims generateClaims(UserContext userContext) {
        String username = userContext.getUsername();
        if (null == username || username.trim().equals("")) {
            throw new IllegalArgumentException("用户名为空无法创建jwt token");
        }

        Claims claims = Jwts.claims().setSubject(username);

        claims.put("userId", userContext.getId());
        claims.put("role", userContext.getRole());

        Map<String, Object> customProperties = userContext.auCustomPropertiesInToken();
        if (null == customProperties) {
            return claims;
        }

        customProperties.forEach((key, value) -> {
            // A custom key that is already a claim, such as sub, userId or role, aborts token
            // creation.
            if (claims.containsKey(key)) {
                throw new IllegalArgumentException(String.format("token payload已包含属性'%s'", key));
            }
            claims.put(key, value);
        });

        return claims;
    }


    /**
     * 创建token，builder为共用，同一时刻只由一个调用设置并生成
     */
    private synchronized String createTokenMeta(Claims claims, String tokenId) {
        LocalDateTime currentTime = LocalDateTime.now();
        // Example: a ttl of 3600000 puts the expiry one hour after now.
        long exp = System.currentTimeMillis() + this.ttl;

        // setClaims replaces the builder's whole body, so the claims of an earlier token do not
        // carry over into this one.
        return this.builder.setClaims(claims).setId(tokenId).setIssuer("zxc")
                .setIssuedAt(Date.from(currentTime.atZone(ZoneId.systemDefault()).toInstant()))
                .setExpiration(new Date(exp)).compact();
    }

}
