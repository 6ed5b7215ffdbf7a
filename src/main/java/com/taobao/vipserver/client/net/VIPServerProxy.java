package com.taobao.vipserver.client.net;

import java.io.IOException;
import java.util.Map;

public class VIPServerProxy {

    /**
     * Asks the naming server, named by the setting com.taobao.vipserver.server (host:port), for one
     * of its APIs and returns the body of the reply.
     */
    public static String reqAPI(String api, Map<String, String> params) throws IOException {
        String server = System.getProperty("com.taobao.vipserver.server", "localhost:8080");
        HttpClient.HttpResult result = HttpClient.httpGet("http://" + server + "/vipserver/api/" + api,
            null, params, "UTF-8");
        if (200 != result.code) {
            throw new IOException("failed to req API: " + api + ", code: " + result.code + ", msg: "
                + result.content);
        }
        return result.content;
    }

    public static class Node {
    }
}
