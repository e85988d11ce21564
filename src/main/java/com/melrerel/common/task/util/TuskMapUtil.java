/*
 * Declares an empty public class with no fields or methods.
 */
package com.melrerel.common.task.util;

public class TuskMapUtil {
}
