package com.melrerel.common.core.io;

import java.io.File;
import java.util.List;

public class FileUtil {

    private FileUtil() {
    }

    /**
     * Recurses into subdirectories and returns files only, not directories.
     */
    public static List<File> loopFiles(String path) {
        return cn.hutool.core.io.FileUtil.loopFiles(path);
    }

    public static String readUtf8String(File file) {
        return cn.hutool.core.io.FileUtil.readUtf8String(file);
    }
}
