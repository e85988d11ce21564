/*
 * Describes one device command that is serialized with fastjson. It holds an action and type,
 * target x, y, z, direction codes, optional curve points, tray data and switch codes. Lombok's
 * @Data supplies accessors and toString, while equals and hashCode are written by hand over the
 * same eleven fields, so type, noScan, trayInfo, switchType and naviType never affect equality.
 * Pos gives curve points value equality, so curvePts lists compare element by element, and
 * ActionType holds the hyphenated action strings.
 */
package com.melrerel.rattletrap.core;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@NoArgsConstructor
public class MerlinDeviceCmdInfo {
    /**
     * 外部Type 为TASK或者STEP
     * 内部type WORK(TASK) packdown
     */
    @JSONField(name = "action")
    private String action;

    private String type;

    @JSONField(name = "x")
    private Integer x;

    @JSONField(name = "y")
    private Integer y;

    @JSONField(name = "z")
    private Integer z;

    /**
     * 运动方向
     */
    @JSONField(name = "runDir")
    private Integer runDir;
    /**
     * 旋转机构方向
     */
    @JSONField(name = "tDir")
    private Integer tDir;
    /**
     * 路径方向
     */
    @JSONField(name = "pathDir")
    private Integer pathDir;
    /**
     * 转向路径生成算法生成的cmd，用于 OUT-ELEVATOR, IN-ELEVATOR
     */
    @JSONField(name = "curvePts")
    private List<Pos> curvePts;
    /**
     * 进入转向路径/离开转向路径 的角度
     */
    @JSONField(name = "carrierAngle")
    private Integer carrierAngle;

    /**
     * 只做进出的作业
     */
    private Boolean onlyFork;
    /**
     * 不扫码告警
     */
    private Integer noScan;

    private TrayInfo trayInfo;
    /**
     * datacode
     */
    @JSONField(name = "dataCode")
    private String dataCode;
    /**
     * 切区切层节点主要逻辑取决于该字段
     */
    private Integer switchType;
    /**
     * 该字段取决为哪类切换
     */
    private Integer naviType;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MerlinDeviceCmdInfo that = (MerlinDeviceCmdInfo) o;
        return onlyFork == that.onlyFork && Objects.equals(action, that.action) && Objects.equals(x, that.x) && Objects.equals(y, that.y) && Objects.equals(z, that.z) && Objects.equals(runDir, that.runDir) && Objects.equals(tDir, that.tDir) && Objects.equals(pathDir, that.pathDir) && Objects.equals(dataCode, that.dataCode) && Objects.equals(curvePts, that.curvePts) && Objects.equals(carrierAngle, that.carrierAngle);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so commands that are equal always produce the
        // same hash.
        return Objects.hash(action, x, y, z, runDir, tDir, pathDir, dataCode, curvePts, carrierAngle, onlyFork);
    }

    /**
     * A point of a curve path. Equality and hashing use x, y and z with null-aware comparison, so
     * two separate Pos objects with the same coordinates match, which is what lets curvePts lists
     * compare by content.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    public static class Pos {
        private Integer x;
        private Integer y;
        private Integer z;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Pos pos = (Pos) o;
            return Objects.equals(x, pos.x) && Objects.equals(y, pos.y) && Objects.equals(z, pos.z);
        }

        @Override
        public int hashCode() {
            return Objects.hash(x, y, z);
        }

        public Pos(Integer x, Integer y, Integer z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Tray data. The no-argument constructor leaves the defaults tray_len 1050, tray_wid 800 and
     * lift_bottom 0, while the full constructor overwrites every field, including those three.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    public static class TrayInfo {
        /**
         * tray 长
         */
        private int tray_len = 1050;
        /**
         * tray 宽
         */
        private int tray_wid = 800;
        private String tray_id;
        /**
         * 货叉到地面的距离
         */
        private int lift_bottom = 0;
        /**
         * 暂存点ID
         */
        private Integer tray_temp_id;
        /**
         * 顶升高度
         */
        private Integer do_height;
        /**
         * 启动顶升与电梯对接高度
         */
        private Integer jack_height;

        public TrayInfo(int tray_len, int tray_wid, String tray_id, int lift_bottom, Integer tray_temp_id, Integer do_height, Integer jack_height) {
            this.tray_len = tray_len;
            this.tray_wid = tray_wid;
            this.tray_id = tray_id;
            this.lift_bottom = lift_bottom;
            this.tray_temp_id = tray_temp_id;
            this.do_height = do_height;
            this.jack_height = jack_height;
        }
    }

    /**
     * Constant names use underscores while the action strings use hyphens; getType returns the
     * hyphenated form, e.g. OUT_ELEVATOR gives "OUT-ELEVATOR".
     */
    public enum ActionType{
        /**
         * out-elevator  转角程序驶出电梯
         */
        OUT_ELEVATOR("OUT-ELEVATOR"),
        IN_ELEVATOR("IN-ELEVATOR"),
        SWITCH_ELEVATOR("SWITCH-ELEVATOR"),
        SWITCH_DIR("SWITCH-DIR")
        ;
        private String type;

        public String getType() {
            return type;
        }
        /**
         * All four constants use the string constructor; a constant built with this one would have
         * a null type.
         */
        ActionType() {
        }

        ActionType(String type) {
            this.type = type;
        }
    }

    /**
     * Sets all sixteen fields in declaration order. The list and TrayInfo passed in are assigned,
     * not copied, so they are shared with the caller.
     */
    public MerlinDeviceCmdInfo(String action, String type, Integer x, Integer y, Integer z, Integer runDir, Integer tDir, Integer pathDir, List<Pos> curvePts, Integer carrierAngle, Boolean onlyFork, Integer noScan, TrayInfo trayInfo, String dataCode, Integer switchType, Integer naviType) {
        this.action = action;
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
        this.runDir = runDir;
        this.tDir = tDir;
        this.pathDir = pathDir;
        this.curvePts = curvePts;
        this.carrierAngle = carrierAngle;
        this.onlyFork = onlyFork;
        this.noScan = noScan;
        this.trayInfo = trayInfo;
        this.dataCode = dataCode;
        this.switchType = switchType;
        this.naviType = naviType;
    }
}
