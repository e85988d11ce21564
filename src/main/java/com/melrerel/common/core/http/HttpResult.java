package com.melrerel.common.core.http;

import com.melrerel.common.core.enums.ResultEnum;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class HttpResult {

    private Integer code;
    private String msg;
    private Object data;

    /**
     * Code 200, message "success", data null.
     */
    public static HttpResult success() {
        return success(null);
    }

    public static HttpResult success(Object data) {
        return success(ResultEnum.SUCCESS.getMessage(), data);
    }

    public static HttpResult success(String msg, Object data) {
        return new HttpResult(ResultEnum.SUCCESS.getCode(), msg, data);
    }

    /**
     * Code 500 and message "error". The error(msg) overloads keep 500 and replace only the
     * message.
     */
    public static HttpResult error() {
        return error(ResultEnum.ERROR.getMessage());
    }

    public static HttpResult error(String msg) {
        return error(msg, null);
    }

    public static HttpResult error(String msg, Object data) {
        return new HttpResult(ResultEnum.ERROR.getCode(), msg, data);
    }
}
