package com.melrerel.common.extra.controller;

/**
 * RPC 接口控制器基类
 */
public abstract class AbstractRpcController {
}
