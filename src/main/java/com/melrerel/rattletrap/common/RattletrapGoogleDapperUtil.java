/*
 * Spring-managed GoogleDapperUtil subclass that fills the inherited tuskServiceId from the
 * spring.application.name property when it is built.
 */
package com.melrerel.rattletrap.common;

import com.melrerel.common.middleware.googledapper.util.GoogleDapperUtil;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class RattletrapGoogleDapperUtil extends GoogleDapperUtil {

    public RattletrapGoogleDapperUtil(Environment env) {
        // Environment.getProperty returns null when the property is unset.
        super.tuskServiceId = env.getProperty("spring.application.name");
    }

}
