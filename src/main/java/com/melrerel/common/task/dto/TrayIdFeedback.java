/*
 * Holds one tray-id feedback record as five string fields, with Lombok accessors, toString and
 * both constructors.
 */
package com.melrerel.common.task.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TrayIdFeedback {
    private String msg_type;
    private String cmd_seq;
    private String id;
    private String dev_type;
    /**
     * Empty rather than null only after the no-args constructor.
     */
    private String tray_id = "";
}
