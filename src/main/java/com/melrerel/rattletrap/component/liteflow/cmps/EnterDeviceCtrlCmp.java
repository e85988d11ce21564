/*
 * Registers the LiteFlow IF node "enterDeviceCtrl", whose processIf always returns false, so a
 * chain using it always takes its false branch.
 */
package com.melrerel.rattletrap.component.liteflow.cmps;

import com.yomahub.liteflow.annotation.LiteflowComponent;
import com.yomahub.liteflow.core.NodeIfComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备活动控制流程
 */
@LiteflowComponent("enterDeviceCtrl")
public class EnterDeviceCtrlCmp extends NodeIfComponent {
    private static final Logger log = LoggerFactory.getLogger(EnterDeviceCtrlCmp.class);

    @Override
    public boolean processIf() throws Exception {
        return false;
    }
}
