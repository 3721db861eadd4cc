/*
 * Static helpers send GET requests to the Admiral server's HTTP endpoints for a health check, the
 * node list and the client's initial configuration. The host comes from a mutable static address:
 * it is read from ClientConfig at class load and can be replaced through setServerHttpAddress,
 * unless a value under a second config key takes precedence. Every request uses the same connect
 * and read timeouts and reads the body line by line into one string. Each closes its reader and
 * disconnects in a finally block. requestNodesList supplies the JSON that
 * AdmiralServerNodeList.load parses.
 */
package com.priberix.admiral.client.net.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.priberix.admiral.client.ClientConfig;
import com.priberix.admiral.client.transport.protocol.AdmiralMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdmiralHttpClient {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AdmiralHttpClient.class);
    
    /**
     * 服务节点HTTP域名
     */
    private static String SERVER_NODES_DNS_HTTP_ADDRESS =
            ClientConfig.getString(ClientConfig.ADMIRAL_SERVER_NODES_DNS_DOMAIN);
    
    /**
     * DNS端口号
     */
    private static final int HTTP_PORT = ClientConfig.getInt(ClientConfig.ADMIRAL_SERVER_PORT_DNS, 8527);
    
    /**
     * 连接超时
     */
    private static final int HTTP_CONNECT_TIME_OUT = ClientConfig.getInt(ClientConfig.HTTP_CONNECT_TIME_OUT, 5000);
    
    /**
     * 读取超时
     */
    private static final int HTTP_READ_TIME_OUT = ClientConfig.getInt(ClientConfig.HTTP_READ_TIME_OUT, 5000);
    
    /**
     * Admiral服务端的心跳检测URL地址
     * Health的地址格式
     */
    private static final String ADMIRAL_SERVER_HEALTH_HTTP_URL_FORMAT = "http://%s/health";
    
    /**
     * Admiral服务端获取管理的服务端节点地址URL
     */
    private static final String ADMIRAL_SERVER_NODES_ADDRESS_HTTP_URL_FORMAT = "http://%s/get_server_nodes";
    
    /**
     * 获取客户端配置文件信息的URL
     */
    private static final String ADMIRAL_SERVER_GET_INIT_CONFIGS_HTTP_URL_FORMAT = "http://%s/get_config";
    
    /**
     * URL转码字符集
     */
    private static final String HTTP_DEFAULT_CHARSET = "UTF-8";
    
    /**
     * HTTP请求方式
     */
    private static final String HTTP_METHOD = "GET";
    
    /**
     * 只有在Admiral服务端"表明自己的HTTP状态健康检测无误"的情况下--->返回true
     */
    public static boolean serverHealthCheck() {
        
        // Only IOException is caught here, so runtime errors from parsing or casting the body
        // reach the caller.
        HttpURLConnection conn = null;//HttpURLConnection通过HttpMessage通信
        
        BufferedReader responseReader = null;
        StringBuffer result = null;
        
        try {
            
            URL url = new URL(String.format(ADMIRAL_SERVER_HEALTH_HTTP_URL_FORMAT, SERVER_NODES_DNS_HTTP_ADDRESS));
            
            conn = (HttpURLConnection) url.openConnection();//返回一个HttpURLConnection对象
            
            conn.setRequestMethod(HTTP_METHOD);//底层协议的方法
            
            conn.setConnectTimeout(HTTP_CONNECT_TIME_OUT);//建立socket连接超时值(以毫秒为单位)
            conn.setReadTimeout(HTTP_READ_TIME_OUT);//通过套接字连接读取输入流时的超时值(以毫秒为单位)
            
            conn.connect();
            
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {// HTTP Status-Code 200: OK.
                
                result = new StringBuffer();
                
                // 具有缓冲器、能够解析、读取文本内容的设备对象
                responseReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), HTTP_DEFAULT_CHARSET));
                
                String readLine;
                // readLine strips line endings, so the lines are joined without separators.
                while ((readLine = responseReader.readLine()) != null) {
                    result.append(readLine);
                }
                String jsonStr = result.toString();
                // An empty 200 body counts as unhealthy.
                if (jsonStr.length() == 0) {
                    return false;
                }
                AdmiralMessage resultMsg = JSON.parseObject(jsonStr, AdmiralMessage.class);
                // Any body that parses counts as healthy; its contents are only logged and never
                // checked.
                JSONObject body = (JSONObject) resultMsg.getBody();
                LOGGER.info("Admiral Server Health check, ResponseMessage:{}", body.toJSONString());
                return true;
            } else {
                // A non-200 code is logged, and control falls through to the final return false.
                LOGGER.warn("Admiral Server Health check ResponseCode:{}, ResponseMessage:{}", conn.getResponseCode(),
                    conn.getResponseMessage());
            }
        } catch (IOException ignore) {
            
            LOGGER.warn("Admiral server address may be wrong");
            return false;
            
        } finally {
            // The finally block runs on every return path, including the early false returns, and
            // closes the reader before it disconnects.
            if (responseReader != null) {
                try {
                    responseReader.close();
                } catch (IOException e) {
                    LOGGER.error("Closing file has an error", e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }
    
    /**
     * 去Admiral服务端获取管理的N个服务端节点地址[IP:端口]列表
     */
    public static String requestNodesList() throws Exception {
        
        // Unlike the health check, failures propagate: a non-200 code throws IllegalStateException
        // and I/O errors are thrown as they are. load catches both and returns false.
        URL url = new URL(String.format(ADMIRAL_SERVER_NODES_ADDRESS_HTTP_URL_FORMAT, SERVER_NODES_DNS_HTTP_ADDRESS));
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("##### The URL for getting server nodes : {}", url.toExternalForm());
        }
        
        HttpURLConnection conn = null;
        BufferedReader responseReader = null;
        StringBuffer result = null;
        try {
            
            conn = (HttpURLConnection) url.openConnection();
            
            conn.setRequestMethod(HTTP_METHOD);
            conn.setConnectTimeout(HTTP_CONNECT_TIME_OUT);
            conn.setReadTimeout(HTTP_READ_TIME_OUT);
            
            conn.connect();
            
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {// HTTP Status-Code 200: OK.
                
                LOGGER.error("ResponseCode:{}, ResponseMessage:{}", conn.getResponseCode(), conn.getResponseMessage());
                
                throw new IllegalStateException(
                        "Error http response code " + conn.getResponseCode() + ", " + conn.getResponseMessage());
            }
            
            result = new StringBuffer();
            
            // 具有缓冲器、能够解析、读取文本内容的设备对象
            responseReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), HTTP_DEFAULT_CHARSET));
            
            String readLine;
            while ((readLine = responseReader.readLine()) != null) {
                result.append(readLine);
            }
            
            // Re-parsing the body for pretty printing happens only with debug logging on. The
            // returned string is always the raw, joined body.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Fetched admiral server list: \n{}",
                    JSON.toJSONString(JSON.parseObject(result.toString()), true));
            }
            
            return result.toString();
            
        } finally {
            
            if (responseReader != null) {
                
                try {
                    responseReader.close();
                } catch (IOException e) {
                    LOGGER.error("Closing file has an error", e);
                }
            }
            
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    
    /**
     * 去Admiral服务端获取客户端配置文件信息
     */
    public static String requestInitConfigs(InetSocketAddress addr, Map<String, String> params) throws Exception {
        
        // A null addr falls back to the configured address. Otherwise getHostString and the port
        // build host:port, and getHostString does not do a reverse lookup.
        URL url = new URL(String.format(ADMIRAL_SERVER_GET_INIT_CONFIGS_HTTP_URL_FORMAT,
                addr == null ? SERVER_NODES_DNS_HTTP_ADDRESS : addr.getHostString() + ":" + addr.getPort()));
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("##### URL for getting initialized configuration : {}", url.toExternalForm());
        }
        
        HttpURLConnection conn = null;
        BufferedReader responseReader = null;
        StringBuffer result = null;
        try {
            
            conn = (HttpURLConnection) url.openConnection();
            
            conn.setRequestMethod(HTTP_METHOD);
            conn.setConnectTimeout(HTTP_CONNECT_TIME_OUT);
            conn.setReadTimeout(HTTP_READ_TIME_OUT);
            conn.setRequestProperty("Content-type", "application/json");
            
            // 添加参数
            for (Map.Entry<String, String> param : params.entrySet()) {
                conn.addRequestProperty(param.getKey(), param.getValue());
                
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Add parameters {} : {}", param.getKey(), param.getValue());
                }
            }
            conn.connect();
            
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {// HTTP Status-Code 200: OK.
                
                StringBuffer errorResult = new StringBuffer();
                // On error the body is read from the error stream only for logging. It is assigned
                // to responseReader so that the finally block closes it.
                responseReader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), HTTP_DEFAULT_CHARSET));
                String readLine;
                while ((readLine = responseReader.readLine()) != null) {
                    errorResult.append(readLine);
                }
                String errorResultStr = errorResult.toString();
                LOGGER.error("ResponseCode:{}, ResponseMessage:{}, ResponseBodyMessage:{}", conn.getResponseCode(),
                    conn.getResponseMessage(), errorResultStr);
                
                // The exception message carries only the code and status text; the error body
                // appears only in the log.
                throw new IllegalStateException(
                        "Error http response code " + conn.getResponseCode() + ", " + conn.getResponseMessage());
            }
            
            result = new StringBuffer();
            
            // 具有缓冲器、能够解析、读取文本内容的设备对象
            responseReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), HTTP_DEFAULT_CHARSET));
            String readLine;
            while ((readLine = responseReader.readLine()) != null) {
                result.append(readLine);
            }
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Retrieve initialized configuration from admiral server: \n{}",
                    JSON.toJSONString(JSON.parseObject(result.toString()), true));
            }
            
            return result.toString();
            
        } finally {
            
            if (responseReader != null) {
                
                try {
                    responseReader.close();
                } catch (IOException e) {
                    LOGGER.error("Closing file has an error.", e);
                }
            }
            
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    
    public static String getServerHttpAddress() {
        return SERVER_NODES_DNS_HTTP_ADDRESS;
    }
    
    public static void setServerHttpAddress(String serverHttpAddress) {
        // A value set under the second config key wins: it is stored and the argument is ignored.
        if (ClientConfig.getString(ClientConfig.PRIBERIX_ADMIRAL_SERVERHTTPADDRESS) != null) {
            SERVER_NODES_DNS_HTTP_ADDRESS = ClientConfig.getString(ClientConfig.PRIBERIX_ADMIRAL_SERVERHTTPADDRESS);
            LOGGER.info("Current server HTTP address {} is already set in system.", SERVER_NODES_DNS_HTTP_ADDRESS);
            return;
        }
        // Since URLs are built per call, the new address applies to every later request.
        SERVER_NODES_DNS_HTTP_ADDRESS = serverHttpAddress;
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("##### Set the server HTTP address as {}", SERVER_NODES_DNS_HTTP_ADDRESS);
        }
    }
}
