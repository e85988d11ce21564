/*
 * Lists Redis keys grouped by colon-separated namespace. Each PREFIX_ constant ends in a colon and
 * forms a stem to which an id is appended. The other constants are complete key names. The reg and
 * status stems are split by device kind, with ROBOT and CHARGE written into the key text itself.
 */
package com.melrerel.common.system.enums;

public enum RattletrapRedisKeyEnum {
    PREFIX_PALADIN_DEVICE_HB("paladin:device:hb:"),
    PREFIX_PALADIN_DEVICE_STATUS("paladin:device:status:"),
    PREFIX_RATTLETRAP_DEVICE_ACTIVITY("rattletrap:device:activity:"),
    PREFIX_RATTLETRAP_DEVICE_CONFIG("rattletrap:device:config:"),
    PREFIX_RATTLETRAP_DEVICE_ROBOT_REG("rattletrap:device:reg:ROBOT:"),
    PREFIX_RATTLETRAP_DEVICE_ROBOT_STATUS("rattletrap:device:status:ROBOT:"),
    PREFIX_RATTLETRAP_DEVICE_CHARGE_REG("rattletrap:device:reg:CHARGE:"),
    PREFIX_RATTLETRAP_DEVICE_CHARGE_STATUS("rattletrap:device:status:CHARGE:"),
    PREFIX_RATTLETRAP_DEVICE_OAM("rattletrap:device:oam:"),
    PREFIX_RATTLETRAP_DEVICE_ALARM("rattletrap:device:alarm:"),
    PREFIX_LOTHAR_DEVICE_GROUP("lothar:device:group:"),
    PREFIX_LOTHAR_TK_MAP("lothar:tk_map:"),
    PREFIX_LOTHAR_TK_MAP_Z("lothar:tk_map_z:"),
    LOTHAR_RATTLETRAP_CONFIG("lothar:rattletrap_config"),
    LOTHAR_TRAY_CONFIG("lothar:tray_config"),
    RATTLETRAP_STAT_APR_AVG_CHG("rattletrap:stat:apr:avg_chg"),
    /**
     * This key joins its words with underscores instead of colons. A pattern such as rattletrap:*
     * therefore does not match it.
     */
    SERVICE_INFO("rattletrap_service_info"),
    RATTLETRAP_TUSK_SERVICE_ALARM("rattletrap:tuskService:alarm")
    ;

    private String value;

    public String getValue() {
        return value;
    }

    RattletrapRedisKeyEnum(String value) {
        this.value = value;
    }

    /**
     * Leaves value null. No constant calls it.
     */
    RattletrapRedisKeyEnum() {
    }
}
