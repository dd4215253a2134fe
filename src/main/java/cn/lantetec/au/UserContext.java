/*
 * Abstract source of the values JwtHelper writes into a token: the username becomes the subject,
 * the id and role become claims, and auCustomPropertiesInToken may add extra entries.
 */
package cn.lantetec.au;

import java.util.Map;

/**
 * 用户上下文信息：用于生成token中的payload.
 */
public abstract class UserContext {

    /**
     * @return 用于生成token中的username
     */
    public abstract String getUsername();

    public abstract String getPassword();

    public abstract void setPassword(String password);

    /**
     * @return 用于生成token中的userId
     */
    public abstract Object getId();

    /**
     * @return 用于生成token中的role
     */
    public abstract String getRole();

    /**
     * 重写此方式获得创建token所需的自定义属性.
     *
     * @return 写入token payload的自定义属性，{@code Key不能与已有属性重复}!
     */
    public Map<String, Object> auCustomPropertiesInToken() {
        // Returning null means no extra claims, and JwtHelper then stops after the standard ones.
        return null;
    }

}
