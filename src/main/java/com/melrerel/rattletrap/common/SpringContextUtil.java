package com.melrerel.rattletrap.common;

import com.melrerel.common.extra.spring.SpringUtil;

/**
 * Adds nothing; it gives this module its own name for SpringUtil's bean lookups.
 */
public class SpringContextUtil extends SpringUtil {
}
