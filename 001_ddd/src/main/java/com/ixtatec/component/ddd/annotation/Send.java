package com.ixtatec.component.ddd.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 发送事件
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Send {

    /**
     * 事件类型名称<br/>
     * 可以是SPEL表达式或者action值
     *
     * @return 事件类型名称
     */
    String value();

    /**
     * 事件动作
     *
     * @return 事件动作
     */
    String action() default "";

    /**
     * 是否异步 默认异步
     *
     * @return 是否异步
     */
    boolean asyn() default true;

    /**
     * 主题类型
     *
     * @return 类型
     */
    String type() default "disruptor";
}
