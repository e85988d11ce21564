package com.melrerel.rattletrap.common;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public class FileUtil {

    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    private static FileUtil handler = null;

    public static synchronized FileUtil getInstance() {
        if (null == handler) {
            handler = new FileUtil();
        }
        return handler;
    }

    public void download(String path, HttpServletResponse resp) throws Exception {
        File file = new File(path);
        resp.setContentType("application/octet-stream");
        // The file name is URL-encoded as UTF-8 so non-ASCII names survive in the header;
        // URLEncoder turns spaces into '+'.
        resp.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8));
        Files.copy(file.toPath(), resp.getOutputStream());
    }

    public void upload(MultipartFile file, String dir) throws Exception {
        File folder = new File(dir);
        // The mkdirs result is ignored, so an already existing directory is fine.
        folder.mkdirs();
        // Only the last name element of the client-supplied file name is kept, so any directory
        // parts in it are dropped.
        file.transferTo(new File(folder.getAbsoluteFile(), new File(file.getOriginalFilename()).getName()));
    }

    public String readFile(String path) {
        try {
            return Files.readString(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("[FILE][READ]: path={} read failed: {}", path, e.toString());
            // Read failures are logged and turned into null, so callers must check for null.
            return null;
        }
    }
}
