package com.melrerel.rattletrap.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
        Path file = Paths.get(path);
        if (!Files.isRegularFile(file) || !Files.isReadable(file)) {
            throw new FileNotFoundException("path=" + path + " is nonexistent or not readable");
        }

        String fileName = URLEncoder.encode(file.getFileName().toString(), StandardCharsets.UTF_8).replace("+", "%20");
        resp.setContentType("application/octet-stream");
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"; filename*=UTF-8''" + fileName);
        resp.setContentLengthLong(Files.size(file));

        OutputStream out = resp.getOutputStream();
        Files.copy(file, out);
        out.flush();
        log.info("[FILE][DOWNLOAD]: path={}", path);
    }

    public void upload(MultipartFile file, String dir) throws Exception {
        if (null == file) {
            throw new IllegalArgumentException("upload file is null");
        }

        File folder = new File(dir).getAbsoluteFile();
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("dir=" + dir + " can not be created");
        }

        String fileName = file.getOriginalFilename();
        if (null == fileName || fileName.isBlank()) {
            fileName = file.getName();
        }
        fileName = fileName.substring(fileName.replace('\\', '/').lastIndexOf('/') + 1);
        if (fileName.isBlank()) {
            throw new IllegalArgumentException("upload file name is empty");
        }

        File target = new File(folder, fileName);
        file.transferTo(target);
        log.info("[FILE][UPLOAD]: path={} size={}", target.getPath(), file.getSize());
    }

    public String readFile(String path) {
        try {
            return Files.readString(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("[FILE][READ]: path={} read failed: {}", path, e.toString());
            return null;
        }
    }
}
