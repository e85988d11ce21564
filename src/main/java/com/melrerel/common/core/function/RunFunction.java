package com.melrerel.common.core.function;

@FunctionalInterface
public interface RunFunction {

    /**
     * Like Runnable, but the body may throw checked exceptions.
     */
    void run() throws Exception;
}
