/*
 * Routes user lookups and logins to the AuUserData bean whose generic type argument matches a
 * requested class. When the context starts, setApplicationContext indexes each AuUserData bean by
 * the fully qualified name of the first type argument of the first interface its runtime class
 * declares. Later calls look that name up and delegate to the bean. They return null when no bean
 * is registered for the class.
 */
package cn.lantetec.au.core;

import cn.lantetec.au.AuUserData;

import io.jsonwebtoken.Claims;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.MethodParameter;

public class AuFactory implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(AuFactory.class);
    Map<String, AuUserData> userDatabaseMap = new HashMap<>();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        Map<String, AuUserData> map = applicationContext.getBeansOfType(AuUserData.class);
        for (Map.Entry<String, AuUserData> entry : map.entrySet()) {
            // Only interfaces declared directly on the bean's runtime class are read. The first
            // one must be parameterized with a plain class argument, or the casts below throw and
            // context startup fails.
            Type[] genericInterfaces = entry.getValue().getClass().getGenericInterfaces();
            ParameterizedType parameterizedType = (ParameterizedType) genericInterfaces[0];
            Class<?> clz = (Class<?>) parameterizedType.getActualTypeArguments()[0];

            // Two beans with the same type argument share a key, so the one iterated later
            // replaces the earlier one.
            userDatabaseMap.put(clz.getName(), entry.getValue());
        }
    }

    public Object getUser(MethodParameter parameter, Claims claims) {
        if (claims == null) return null;
        // Reads the id from userId and the username from the subject, as JwtHelper writes them.
        // The handler parameter's declared type selects the bean.
        return getUser(parameter.getParameterType(), claims.get("userId"), claims.getSubject(), claims);
    }

    public Object getUser(Class<?> clz, Object userId, String username, Claims claims) {
        AuUserData userData = userDatabaseMap.get(clz.getName());
        if (userData == null) return null;
        return userData.getUser(userId, username, claims);
    }

    public Object login(Class<?> clz, String username, String password) {
        AuUserData userData = userDatabaseMap.get(clz.getName());
        if (userData == null) return null;
        return userData.login(username, password);
    }
}
