/*
 * Carries the settings of one detail step of an AGV task as a serializable data object. Lombok
 * generates accessors, equals, hashCode, toString, a builder and both constructors. Jackson writes
 * only non-null fields, so any unset field is absent from the JSON.
 */
package com.melrerel.common.task.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Having both the builder and a no-argument constructor lets callers build instances fluently or
 * fill them through setters.
 */
@Data
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
@NoArgsConstructor
@AllArgsConstructor
public class TaskLotharDetailDto implements Serializable {
    /**
     * 任务明细ID
     */
    private String taskDetailId;

    /**
     * 顺序
     */
    private Integer idx;

    /**
     * 指定AGV编号
     */
    private String agvNo;

    private String status;

    /**
     * 地图ID
     */
    private Integer mapId;

    /**
     * 动作,AGV动作,Go,JackLoad,JackUnload,LH,LM
     */
    private String action;

    /**
     * Under NON_NULL a null list is left out of the JSON, but an empty list is still written as an
     * empty array; the same holds for the two lists below.
     */
    private List<String> actions;

    private List<Integer> lhds;

    private List<String> deviceIds;

    /**
     * 起点X坐标
     */
    private Integer oriX;

    /**
     * 起点Y坐标
     */
    private Integer oriY;

    /**
     * 起点Z坐标
     */
    private Integer oriZ;

    /**
     * 起点文本值
     */
    private String oriText;

    /**
     * 终点X坐标
     */
    private Integer destX;

    /**
     * 终点Y坐标
     */
    private Integer destY;

    /**
     * 终点Z坐标
     */
    private Integer destZ;

    /**
     * 终点文本值
     */
    private String destText;

    /**
     * 等待时间
     */
    private Integer waitTime;

    /**
     * 货载id
     */
    private String carrierId;

    /**
     * 任务方向，1:左 2：右 默认：0
     */
    private Integer carrierAngle;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 任务优先级
     */
    private Integer priority;

    /**
     * 实际运行
     */
    private Integer realExec;

    /**
     * 进入库位方向 0 上，1 右，2 下，3 左
     */
    private Integer entryAngl;

    /**
     * 举升机底层位置
     */
    private Integer liftBottom;

    /**
     * 是否是单独对接棍子,非动态避让
     */
    private Boolean onlyFork;

    // 旋转角度
    private Integer theta;

    /**
     * 是否参与动态避让
     */
    private Boolean flagCanAvoid;

    private Integer doHeight;

    private Integer jackHeight;

    /**
     * 取货时是否释放相机，有动作不释放而是保持闭相机状态，参数0:释放  参数1:不释放，默认参数为0
     */
    private Integer noScan;

    /**
     * The false initializer applies only through the no-argument constructor. The builder and the
     * all-arguments constructor use whatever they are given, which is null when the builder leaves
     * this field unset, and that null is then omitted from JSON.
     */
    private Boolean isTriggerTask = false;

    private String legoDetailId;

    /**
     * 参数0 :关闭点达阈值功能  参数1:开启点达阈值功能，默认参数为0
     */
    private Boolean finishEarly;

    /**
     * 参数1:相对坐标;参数为0绝对坐标，默认为0
     */
    private Boolean relative;

    private Integer rotateAngle;

    /**
     * 操作模式，默认（对齐，精定位，转向，开图），1：拉入（第四次任务，到点减速），2：仅精定位，3：不转45度，4：不开图，5：不转45度不开图,6（低速）
     */
    private Integer opMode;

}
