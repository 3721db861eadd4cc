package com.priberix.admiral.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import stub.admiral.server.StubAdmiralServer;

/**
 * Starts the stand-in server on a copy of its data file, and waits for asynchronous results.
 */
public final class AdmiralTestSupport {

    public static final String APP = "demo-app";
    public static final String APP_KEY = "demo-app-key";
    public static final String SECRET = "demo-app-secret";

    public static File dataFile;

    public static StubAdmiralServer startStub(int pushPort) throws Exception {
        // Each call makes a new temp file under target, so edits never touch the checked-in stubs
        // file; both paths are relative to the working directory.
        dataFile = File.createTempFile("admiral-data", ".json", new File("target"));
        Files.copy(Paths.get("../stubs/admiral-data.json"), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        StubAdmiralServer stub = new StubAdmiralServer(dataFile, 0, 0, pushPort);
        stub.start();
        com.priberix.admiral.client.net.http.AdmiralHttpClient.setServerHttpAddress("127.0.0.1:" + stub.getHttpPort());
        return stub;
    }

    /** Sets the value of a dynamic item of the app in the stand-in's data file. */
    public static void editValue(String configKey, String value) throws Exception {
        // Every dynamic item whose configKey matches gets the new value. With no match, the file
        // is written back with the same data.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        for (Object item : data.getJSONObject(APP).getJSONArray("dynamicConfigItems")) {
            if (configKey.equals(((JSONObject) item).getString("configKey"))) {
                ((JSONObject) item).put("configValue", value);
            }
        }
        Files.write(dataFile.toPath(), data.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    public static AdmiralClientContext context(String secret, ClientLaunchMode mode) {
        return new AdmiralClientContext(APP, APP_KEY, secret, ClientEnvironment.DEV, "zone1", "group1", mode, false);
    }

    /** Waits up to 10 s for the condition. */
    public static boolean eventually(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Polls every 50 ms. A null or false result keeps it waiting, and an exception thrown
            // by the condition ends the wait by propagating.
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private AdmiralTestSupport() {
    }
}
