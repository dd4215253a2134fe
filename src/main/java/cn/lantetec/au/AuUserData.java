package cn.lantetec.au;

import io.jsonwebtoken.Claims;

/**
 * 用户数据来源，由应用实现并注册为bean，泛型为应用的用户类型.
 *
 * @param <T> 用户类型
 */
public interface AuUserData<T> {

    /**
     * @return token中的userId、username对应的用户，没有时返回null
     */
    T getUser(Object userId, String username, Claims claims);

    /**
     * @return 用户名密码正确时的用户，否则返回null
     */
    T login(String username, String password);
}
