/*
 * Holds fixed MinIO names: one bucket name, directory prefixes and the JSON config file names kept
 * in them. Each prefix starts and ends with a slash, so joining a prefix and a file name gives one
 * path string, e.g. PATH_MERLIN + FILENAME_MERLIN is "/lothar/xdoc/merlin/merlin_config.json".
 */
package com.melrerel.common.middleware.minio.constants;

/**
 * @description Minio常量
 */
public class MinioConstants {
    /**
     * 存储桶
     */
    public static final String BUCKET_PLATFORM = "platform";

    /**
     * lothar存储路径
     */
    public static final String PATH_I18N = "/lothar/xdoc/i18n/puck/";
    public static final String PATH_ALARM = "/lothar/xdoc/alarm/";
    public static final String PATH_I18N_HUSKAR = "/lothar/xdoc/i18n/huskar/";

    /**
     * 微服务存储路径
     */
    public static final String PATH_MAP_IMAGE = "/lothar/xdoc/map_image/";
    public static final String PATH_MAP_SLAM = "/lothar/xdoc/map_slam/";
    public static final String PATH_MERLIN = "/lothar/xdoc/merlin/";
    public static final String PATH_PALADIN = "/lothar/xdoc/paladin/";
    public static final String PATH_RATTLETRAP = "/lothar/xdoc/rattletrap/";
    public static final String PATH_NAGA = "/lothar/xdoc/naga/";

    /**
     * 配置文件名
     */
    public static final String FILENAME_MERLIN = "merlin_config.json";
    /**
     * Paladin, rattletrap and naga all use "config-params.json", so only the directory prefix
     * tells their files apart.
     */
    public static final String FILENAME_PALADIN = "config-params.json";
    public static final String FILENAME_RATTLETRAP = "config-params.json";
    public static final String FILENAME_NAGA = "config-params.json";
    public static final String FILENAME_DEVICE_CONFIG = "device-config.json";
    public static final String FILENAME_FLOW_CONFIG = "device-chain-config.json";
}
