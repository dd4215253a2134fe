package cn.lantetec.au.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 路由权限，可用于类和方法，类与方法的权限合并.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Au {

    /**
     * @return 允许访问的角色，为空时使用默认权限
     */
    String[] value() default {};

    /**
     * @return 禁止访问的角色
     */
    String[] exclude() default {};

    /**
     * @return false时方法对所有人开放
     */
    boolean open() default true;
}
