/*
 * Holds InfluxQL text in which each ## is a slot filled in order, first the measurement name and
 * then the number of days.
 */
package com.melrerel.common.middleware.influxdb.constants;

public class InfluxConstants {

    public static final String SQL_REPLACEMENT = "##";
    public static final String SQL_SHOW_MEASUREMENTS = "SHOW MEASUREMENTS";
    public static final String SQL_DELETE_MEASUREMENTS = "DELETE FROM ## WHERE time < now() - ##d";
}
