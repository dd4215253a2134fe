package cn.lantetec.au.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注入当前用户的参数.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuUser {

    /**
     * @return true时需要登录，false时路由开放，未登录则注入null
     */
    boolean authority() default true;
}
