/*
 * Lombok data holder for a debug report on one device: its name and type, an ordered list of
 * component results and a list of text messages. Both lists start empty, so an instance from the
 * no-argument constructor can be appended to at once; the all-arguments constructor takes whatever
 * lists it is given.
 */
package com.melrerel.rattletrap.debug;

import com.melrerel.rattletrap.core.RattletrapDeviceActivity;

import java.util.LinkedList;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DebugDeviceVo {
    public static final String GET_DEVICE_ACTIVITY = "getDeviceActivity";
    public static final String TYPE_FLOW = "flow";
    public static final String TYPE_TEXT = "text";
    public static final String EXECUTE_DEVICE_ACTIVITY = "executeDeviceActivity";
    public static final String EXECUTE_DEVICE_TRIGGER = "executeDeviceTrigger";

    private String name;

    private String type;

    /**
     * LinkedList keeps entries in the order they are added.
     */
    private LinkedList<Cmp> cmps = new LinkedList<>();

    private LinkedList<String> msgs = new LinkedList<>();

    /**
     * One component result: an id, whether it succeeded, and the activity it concerns. For the
     * boolean field isSuccess, Lombok generates isSuccess() and setSuccess().
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Cmp {
        private String id;

        /**
         * 获取是否成功
         */
        private boolean isSuccess;

        private RattletrapDeviceActivity deviceActivity;
    }
}
