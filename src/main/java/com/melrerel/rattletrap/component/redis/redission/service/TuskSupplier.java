package com.melrerel.rattletrap.component.redis.redission.service;

/**
 *
 * 带返回值、允许抛出 Throwable 的 Supplier
 *
 */
@FunctionalInterface
public interface TuskSupplier<T> {
    /**
     * Unlike Supplier, get may throw any Throwable, so joinPoint::proceed fits here.
     */
    T get() throws Throwable;
}
