/*
 * Defines the device actions shown as buttons. Each action has a protocol action code, a Chinese
 * display name, a short code, a flag for whether it is a lego action, an i18n key and a button
 * colour. A static map turns a short code into the full action code, and a lookup scans every
 * constant by display name. Constants marked @EnumIgnore, such as NONE, CHARGE and the cancel,
 * pause and resume commands, still appear in values() and in the map.
 */
package com.melrerel.common.device.enums;

import com.melrerel.common.core.annotation.BtnColor;
import com.melrerel.common.core.annotation.EnumEntity;
import com.melrerel.common.core.annotation.EnumId;
import com.melrerel.common.core.annotation.EnumIgnore;
import com.melrerel.common.core.annotation.I18n;
import com.melrerel.common.core.enums.EnumBtnColorEnums;

import java.util.HashMap;
import java.util.Map;

@EnumEntity(module = "device_action")
public enum DeviceActionEnum {

    @EnumIgnore
    NONE("NONE", "无动作", "NONE", false, "none", EnumBtnColorEnums.GREEN.getType()),
    SCAN_TRAY_CODE("SCAN-TRAY-CODE", "扫码", "SCAN", true, "scan", EnumBtnColorEnums.GREY.getType()),
    MOVE("MOVE", "移动", "MOVE", true, "move", EnumBtnColorEnums.YELLOW.getType()),
    ROTATE("ROTATE", "旋转", "ROTATE", true, "rotate", EnumBtnColorEnums.BLUE.getType()),
    GET_TRAY("GET-TRAY", "取货", "GET", true, "get", EnumBtnColorEnums.GREEN.getType()),
    PUT_TRAY("PUT-TRAY", "放货", "PUT", true, "put", EnumBtnColorEnums.RED.getType()),
    PICK("PICK", "辊筒取货", "PICK", true, "pick", EnumBtnColorEnums.GREEN.getType()),
    DROP("DROP", "辊筒放货", "DROP", true, "drop", EnumBtnColorEnums.RED.getType()),
    @EnumIgnore
    CHARGE("CHARGE", "充电", "CHARGE", false, "charge", EnumBtnColorEnums.GREEN.getType()),
    @EnumIgnore
    CANCEL("CANCEL", "取消", "CANCEL", false, "cancel", EnumBtnColorEnums.GREEN.getType()),
    @EnumIgnore
    PAUSE("PAUSE", "暂停", "PAUSE", false, "pause", EnumBtnColorEnums.GREEN.getType()),
    @EnumIgnore
    RESUME("RESUME", "恢复", "RESUME", false, "resume", EnumBtnColorEnums.GREEN.getType());

    @EnumId
    private String action;
    private String name;
    private String shortAction;
    private boolean isLegoAction;

    @I18n
    private String i18n;

    @BtnColor
    private String btnColor;

    /**
     * Maps a short code to its action code, for example SCAN to SCAN-TRAY-CODE and GET to
     * GET-TRAY. All twelve short codes differ, so no entry is overwritten.
     */
    public static final Map<String,String> SHORT_MAP = new HashMap <>();

    static{
        // This runs in the static block, which in an enum runs only after every constant is
        // constructed, so values() is complete here.
        for(DeviceActionEnum objectEnum : DeviceActionEnum.values()){
            SHORT_MAP.put(objectEnum.shortAction,objectEnum.getAction());
        }
    }

    /**
     * 按名称查找动作，找不到则返回null
     * @param action 动作名称
     * @return 匹配的动作
     */
    public static DeviceActionEnum getDeviceActionByAction(String action){
        DeviceActionEnum targetAction = null;
        DeviceActionEnum[] deviceActionEnums = DeviceActionEnum.values();
        // Matches on the display name field rather than the action code, so 移动 returns MOVE while
        // the text MOVE returns null. Names are distinct, so at most one constant matches. A null
        // or unmatched argument leaves targetAction null.
        for(DeviceActionEnum actionEnum : deviceActionEnums){
            if(actionEnum.getName().equals(action)){
                targetAction = actionEnum;
            }
        }
        return targetAction;
    }

    public String getAction() {
        return action;
    }

    public String getName() {
        return name;
    }

    public String getShortAction() {
        return shortAction;
    }

    public boolean isLegoAction() {
        return isLegoAction;
    }

    public String getI18n() {
        return i18n;
    }

    public String getBtnColor() {
        return btnColor;
    }

    DeviceActionEnum() {}

    DeviceActionEnum(String action, String name, String shortAction, boolean isLegoAction, String i18n, String btnColor) {
        this.action = action;
        this.name = name;
        this.shortAction = shortAction;
        this.isLegoAction = isLegoAction;
        this.i18n = i18n;
        this.btnColor = btnColor;
    }
}
