/*
 * Declares a contract for supplying a map whose keys and values are untyped Objects.
 */
package com.melrerel.common.task.interfaces;

import java.util.Map;

public interface EnumCollectionInterface {
    Map<Object, Object> getEnumMap();
}
