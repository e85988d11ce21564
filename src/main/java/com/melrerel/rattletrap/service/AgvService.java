/*
 * Declares the AGV map operations: streaming a map file into an HTTP response, uploading map files
 * for a given z and h, and reading tray templates, topological maps and map info by version or
 * mapZ.
 */
package com.melrerel.rattletrap.service;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

public interface AgvService {
    void downloadAgvMap(String currentVersion, HttpServletResponse response, String z, String h) throws Exception;

    /**
     * @return mapCurrentVersion: map，可能为null
     */
    Object downloadTopologicalMap(Integer mapZ, Long agvMapCurrentVersion) throws Exception;

    /**
     * @return trayTemplate
     */
    Object getTrayTemplate(String currentVersion) throws Exception;

    void updateAgvMap(List<MultipartFile> file, String z, String h) throws Exception;

    Map getMapInfo(Integer mapZ) throws Exception;
}
