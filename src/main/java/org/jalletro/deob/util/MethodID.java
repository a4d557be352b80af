/*
 * Holds a method's owning class name, method name and signature, all set once by the constructor
 * and then only read; Application.getMethod takes one to look a method up.
 */
package org.jalletro.deob.util;

/**
 * Names a method by its class, name and signature.
 */
public class MethodID {

    private String className;

    private String name;

    /**
     * JVM method descriptor, as (I)V for one int argument and a void return.
     */
    private String signature;

    public MethodID(String className, String name, String signature) {
        this.className = className;
        this.name = name;
        this.signature = signature;
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

}
