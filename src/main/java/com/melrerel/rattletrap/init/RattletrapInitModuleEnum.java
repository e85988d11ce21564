/*
 * Names the six initialisation modules, each with a string name, and collects those names into
 * MODULES in declaration order.
 */
package com.melrerel.rattletrap.init;

import java.util.ArrayList;
import java.util.List;

public enum RattletrapInitModuleEnum {
    MODULE_SYNC_PALADIN_INFO("syncPaladinInfo"),
    MODULE_SYNC_RATTLETRAP_INFO("syncRattletrapInfo"),
    MODULE_SYNC_DEVICE_INFO("syncDeviceInfo"),
    MODULE_SYNC_AREA_INFO("syncMapArea"),
    MODULE_SYNC_DEVICE_CHAIN_CONFIG_INFO("syncDeviceChainConfig"),
    MODULE_SYNC_LITE_FLOW_ACTIVITY("syncLiteFlowActivity");

    private String name;

    public String getName() {
        return name;
    }

    private RattletrapInitModuleEnum(final String name) {
        this.name = name;
    }

    private RattletrapInitModuleEnum() {
    }

    public static final List<String> MODULES = new ArrayList<>();

    static {
        // The static block runs after all constants exist, so values() is complete; MODULES is a
        // mutable list.
        for (RattletrapInitModuleEnum module : RattletrapInitModuleEnum.values()) {
            MODULES.add(module.getName());
        }
    }
}
