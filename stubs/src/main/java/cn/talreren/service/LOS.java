package cn.talreren.service;

import cn.talreren.protocol.Protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the LO box: marks a method as a LOS and describes how it may be reached.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LOS {

    String name();

    Protocol[] enableProtocols();

    boolean canBeAccess();

    boolean canBeInvokeByJMX();

    String properties();

    boolean idempotent();
}
