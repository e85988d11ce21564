/*
 * Resolves the disk folders that hold SLAM map data, rooted under the working directory on Windows
 * and under a fixed absolute root otherwise, and creates folders when they are missing. The static
 * block runs once at class load and turns each relative suffix field into an absolute path, so
 * every accessor reads resolved values. Accessors send their paths through getFolderPath, which
 * only ensures the folder exists, or getFiles, which also lists entries and throws on an empty
 * folder. getLatestInflatingMapFilePath4Agv walks a per-floor, per-height "res" folder and picks
 * one zip by version and then by modification time.
 */
package com.melrerel.rattletrap.slam;

import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.core.util.SystemUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SlamMapHelper {
    private static final Logger log = LoggerFactory.getLogger(SlamMapHelper.class);

    /**
     * builder的地图存放路径
     */
    public static final String MAP_BUILDER_PATH = "/slmmap";
    public static final String LINUX_BASE_PATH = "/rattletrap" + MAP_BUILDER_PATH;
    /**
     * Backslashes become forward slashes so the "/" joins used everywhere else give a consistent
     * path on Windows.
     */
    public static final String WINDOW_BASE_PATH = System.getProperty("user.dir").replace("\\", "/") + MAP_BUILDER_PATH;

    /**
     * Not final: each of these holds only a suffix until the static block prefixes it with the
     * platform base, and from then on it holds an absolute path.
     */
    public static String SLM_BASE_MAP_FOLDER_PATH = "/base";
    public static String SLM_CONFIG_FOLDER_PATH = "/cfg";
    public static String SLM_LOG_FOLDER_PATH = "/log";
    public static String SLM_UPDATE_MAP_FOLDER_PATH = "/data";
    /**
     * Same "/data" suffix as the update-map folder, so both resolve to one root, e.g.
     * /rattletrap/slmmap/data off Windows.
     */
    public static String SLM_UPDATE_DATA_LIST_FOLDER_PATH = "/data";
    /**
     * Backup folder sits inside the data list folder, which is one reason getSlmUpdateDataNameList
     * skips directories.
     */
    public static String BAK_SLM_UPDATE_DATA_LIST_FOLDER_PATH = "/data/bak";


    static {
        // Example: with user.dir C:\app the log folder becomes C:/app/slmmap/log; on other systems
        // it becomes /rattletrap/slmmap/log.
        if (SystemUtil.isWindows()) {
            /** SLAM-MAP 日志目录路径*/
            SLM_LOG_FOLDER_PATH = WINDOW_BASE_PATH + SLM_LOG_FOLDER_PATH;
            /** SLAM-MAP 补充数据备份文件存放目录路径*/
            BAK_SLM_UPDATE_DATA_LIST_FOLDER_PATH = WINDOW_BASE_PATH + BAK_SLM_UPDATE_DATA_LIST_FOLDER_PATH;
            /** SLAM-MAP 补充数据文件存放目录路径*/
            SLM_UPDATE_DATA_LIST_FOLDER_PATH = WINDOW_BASE_PATH + SLM_UPDATE_DATA_LIST_FOLDER_PATH;

            /** SLAM-MAP 地图文件（包括更新地图文件） 存放目录路径*/
            SLM_UPDATE_MAP_FOLDER_PATH = WINDOW_BASE_PATH + SLM_UPDATE_MAP_FOLDER_PATH;
            SLM_BASE_MAP_FOLDER_PATH = WINDOW_BASE_PATH + SLM_BASE_MAP_FOLDER_PATH;
            /** SLAM-MAP 配置文件 目录路径*/
            SLM_CONFIG_FOLDER_PATH = WINDOW_BASE_PATH + SLM_CONFIG_FOLDER_PATH;
        } else {
            SLM_LOG_FOLDER_PATH = LINUX_BASE_PATH + SLM_LOG_FOLDER_PATH;
            BAK_SLM_UPDATE_DATA_LIST_FOLDER_PATH = LINUX_BASE_PATH + BAK_SLM_UPDATE_DATA_LIST_FOLDER_PATH;
            SLM_UPDATE_DATA_LIST_FOLDER_PATH = LINUX_BASE_PATH + SLM_UPDATE_DATA_LIST_FOLDER_PATH;
            SLM_UPDATE_MAP_FOLDER_PATH = LINUX_BASE_PATH + SLM_UPDATE_MAP_FOLDER_PATH;
            SLM_BASE_MAP_FOLDER_PATH = LINUX_BASE_PATH + SLM_BASE_MAP_FOLDER_PATH;
            SLM_CONFIG_FOLDER_PATH = LINUX_BASE_PATH + SLM_CONFIG_FOLDER_PATH;
        }
    }

    private static void createFolder(File folder, String folderPath) {
        log.warn("[SLAM_MAP][WARNING]: {} is nonexistent.", folderPath);
        // mkdirs also creates any missing parent folders, so deep paths such as data/1/2/data work
        // in one call.
        folder.mkdirs();
        log.info("{} has been created", folderPath);
    }

    /**
     * Returns its argument unchanged; the only effect is creating the folder when absent.
     */
    private static String getFolderPath(String folderPath) throws Exception {
        File folder = new File(folderPath);
        if (!folder.exists()) {
            createFolder(folder, folderPath);
        }
        return folderPath;
    }

    // ----------获取文件夹路径----------
    public static String getSlmBaseMapFolderPath() throws Exception {
        return getFolderPath(SLM_BASE_MAP_FOLDER_PATH);
    }

    /**
     * 根据地图Z和高度获取对应的补充数据列表目录路径
     */
    public static String getSlmUpdateDataListFolderPath(String mapZ, String slamHeight) throws Exception {
        // Empty segments are skipped, e.g. mapZ "1" and empty height give
        // /rattletrap/slmmap/data/1/data.
        String path = SLM_UPDATE_DATA_LIST_FOLDER_PATH;
        if (StringUtil.isNotEmpty(mapZ))
            path += "/" + mapZ;
        if (StringUtil.isNotEmpty(slamHeight))
            path += "/" + slamHeight;
        path += "/data";
        return getFolderPath(path);
    }

    /**
     * 获取补充数据列表中，所有补充数据文件名称
     *
     * @return slm 列表
     */
    public static List<String> getSlmUpdateDataNameList() throws Exception {
        List<String> filePaths = new ArrayList<>();
        // getFiles throws when the folder has no entries, so an empty folder ends in an exception
        // rather than an empty list.
        File[] files = getFiles(SLM_UPDATE_DATA_LIST_FOLDER_PATH);
        for (File file : files) {
            if (!file.isDirectory())
                filePaths.add(file.getName());
        }
        return filePaths;
    }

    public static String getLatestInflatingMapFilePath4Agv(String mapZ, String slamHeight) throws Exception {
        String path = SLM_UPDATE_MAP_FOLDER_PATH;
        if (StringUtil.isNotEmpty(mapZ))
            path += "/" + mapZ;
        if (StringUtil.isNotEmpty(slamHeight))
            path += "/" + slamHeight;
        path += "/res";
        File[] files = getFiles(path);

        File latestFile = files[0];
        // -1 means no zip seen yet, so the first zip always replaces the files[0] placeholder.
        int version = -1;
        for (File file : files) {
            int v;
            String fileName = file.getName();
            if (fileName.endsWith("zip")) {
                String[] strings = fileName.split("_");
                //文件名形如 meta_1f_const2_V0_xxx.zip，第4段以V开头时取其版本号，否则版本号按0处理
                if (strings.length > 3 && strings[3].toCharArray()[0]=='V') {
                    v = Integer.parseInt(strings[3].substring(1));
                }else{
                    v = 0;
                }
                // Lower versions are dropped here, so modification time only decides between files
                // of the same or a higher version.
                if (v < version){
                    continue;
                }
                // Example: V2 then V3 gives V3 by version; two V3 files give the one modified
                // later.
                if (version < 0 || v > version || file.lastModified() > latestFile.lastModified()) {
                    latestFile = file;
                    version = v;
                }
            }
        }
        // 校验最新地图文件格式是否正确
        if (!latestFile.getName().endsWith("zip"))
            throw new Exception("path=" + path + "/" + latestFile.getName() + " is not a zip file");

        log.info("getLatestInflatingMapFilePath4Agv: {}", path + "/" + latestFile.getName());

        // Checked after logging so the chosen path is still recorded when it turns out unreadable.
        if (!Files.isReadable(Path.of(path + "/" + latestFile.getName())))
            throw new Exception("path=" + path + "/" + latestFile.getName() + " is not readable");

        return path + "/" + latestFile.getName();
    }

    private static File[] getFiles(String folderPath) throws Exception {
        File folder = new File(folderPath);
        if (!folder.exists())
            createFolder(folder, folderPath);
        File[] files = folder.listFiles();
        // A folder that was just created above is empty too, so a missing folder also ends in this
        // exception.
        if (files.length == 0) {
            log.warn("[SLAM_MAP][WARNING]: {} file is nonexistent.", folderPath);
            throw new Exception(folderPath + " file is nonexistent");
        }
        return files;
    }

    /**
     * 根据map_z创建文件夹
     */
    public static void initSLMMAP(List<String> mapZList) throws Exception {
        // Creates one folder per floor value under the data list root, e.g.
        // /rattletrap/slmmap/data/1.
        for (String mapZ : mapZList) {
            getFolderPath(SLM_UPDATE_DATA_LIST_FOLDER_PATH + "/" + mapZ);
        }
    }


}
