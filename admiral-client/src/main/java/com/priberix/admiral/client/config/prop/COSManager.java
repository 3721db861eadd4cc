package com.priberix.admiral.client.config.prop;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * Stand-in for the remote object storage (COS) that backs up the persisted configuration files: the real
 * storage service can't be had here, so each env's objects are kept as files in ~/.admiral/cos/&lt;env&gt;/.
 * 对象名 -> 本地路径
 */
public class COSManager {

    private static final long MAX_SIZE = 128L * 1024 * 1024;

    private final Path bucket;

    private COSManager(Path bucket) {
        this.bucket = bucket;
    }

    public static COSManager getInstanceByEnv(String env) {
        return new COSManager(Paths.get(System.getProperty("user.home"), ".admiral", "cos", env));
    }

    /**
     * 下载对象到本地路径，全部成功返回true
     */
    public boolean download(Map<String, String> objects) throws Exception {
        for (Map.Entry<String, String> entry : objects.entrySet()) {
            Path object = bucket.resolve(entry.getKey());
            if (!Files.exists(object)) {
                return false;
            }
            Files.copy(object, Paths.get(entry.getValue()), StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }

    /**
     * 上传本地文件，成功返回200，文件超过128M返回-128
     */
    public int upload(Map<String, String> objects) throws Exception {
        for (String localPath : objects.values()) {
            if (new File(localPath).length() > MAX_SIZE) {
                return -128;
            }
        }
        Files.createDirectories(bucket);
        for (Map.Entry<String, String> entry : objects.entrySet()) {
            Files.copy(Paths.get(entry.getValue()), bucket.resolve(entry.getKey()), StandardCopyOption.REPLACE_EXISTING);
        }
        return 200;
    }
}
