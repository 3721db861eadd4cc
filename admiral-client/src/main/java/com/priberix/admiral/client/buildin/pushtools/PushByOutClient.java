/*
 * Sends one configuration push request over HTTP and returns the server's reply as a string. The
 * event is checked first, then its push environment gives the target URL and the env value. The
 * app name, app key and secret key travel as request headers, and the config fields go in a JSON
 * body. Failures come back as plain message strings rather than exceptions, and a non-200 reply
 * returns null.
 */
package com.priberix.admiral.client.buildin.pushtools;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class PushByOutClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(PushByOutClient.class);

    public static final String APP_NAME_FLAG = "appName";

    /**
     * admiral appKey
     */
    public static final String APP_KEY_FLAG = "appKey";

    public static final String SECRET_KEY_FLAG = "secretKey";

    /**
     * A null return means the server answered with a status other than 200. Any other failure
     * returns a readable message, so callers cannot tell an error text apart from a reply body by
     * type alone.
     */
    public static String doPush(PushEvent event) {

        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        String result = null;
        // A null event is reported without opening any connection.
        if (event == null) {
            LOGGER.warn("push params is null, please check it");
            return "push param object is null,  please check it";
        }

        // Validation failures return the exception message as the result, before any network work.
        try {
            event.validate();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            return e.getMessage();
        }

        try {
            // Any exception from here on, including a bad URL or an unknown push environment, ends
            // in the catch below and returns the generic io error text.
            PushEnv pushEnv = PushEnv.parse(event.getPushEnv());
            //create connection
            String httpUrl = pushEnv.getDomain();
            URL url = new URL(httpUrl);
            connection = (HttpURLConnection) url.openConnection();

            // set connection param
            connection.setRequestMethod("POST");
            // Connecting may take up to 10 seconds and waiting for the reply up to 60 seconds
            // before the call fails.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(60 * 1000);
            // Output must be enabled before getOutputStream is called, or the POST body cannot be
            // written.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Developer-Set-Config", "developer");

            connection.setRequestProperty(APP_NAME_FLAG, event.getAppName());
            connection.setRequestProperty(APP_KEY_FLAG, event.getAppKey());
            connection.setRequestProperty(SECRET_KEY_FLAG, event.getSecretKey());

            // set post param
            os = connection.getOutputStream();
            Map<String, Object> map = new HashMap<>();
            map.put("appName", event.getAppName());
            map.put("configKey", event.getConfigKey());
            map.put("dataCenter", event.getDataCenter());
            map.put("needPush", event.isNeedPush());
            map.put("env", pushEnv.getEnv());
            // Opening the output stream already connected, so a null field here returns early
            // without writing a body. The finally block still closes the stream and disconnects.
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entry.getValue() == null) {
                    return "param " + entry.getKey() + " is null, please check it";
                }
            }
            String param = JSON.toJSONString(map);
            os.write(param.getBytes(StandardCharsets.UTF_8));

            //get the result of http
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine = null;
                    while ((responseLine = br.readLine()) != null) {
                        // Each line is trimmed and joined with no separator, so a reply of "{" and
                        // "  \"ok\": true" and "}" becomes {"ok": true}.
                        response.append(responseLine.trim());
                    }
                    result = response.toString();
                }
            } else {
                LOGGER.warn("push request failed, response code is {}", connection.getResponseCode());
            }
            os.flush();
        } catch (Exception e) {
            LOGGER.error("push has an io error {}", e);
            return "push has an io error";
        } finally {
            try {
                if (null != os) {
                    os.close();
                }
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
                LOGGER.error("close io has an error {}", e);
                // A close failure replaces whatever the method would have returned, including a
                // response body already read.
                return "close io has an error";
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

}
