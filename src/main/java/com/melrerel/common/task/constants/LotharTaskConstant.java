package com.melrerel.common.task.constants;

/**
 * <p>
 * 任务变量信息
 * </p>
 */
public class LotharTaskConstant {

}
