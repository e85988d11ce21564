/*
 * One debug step run for a device given by type and name; a false result halts
 * DebugDeviceFilterChain.
 */
package com.melrerel.rattletrap.debug;

public interface DebugDeviceFilter {
    boolean doFilter(String type, String name) throws Exception;
}
