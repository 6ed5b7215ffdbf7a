/*
 * Sends a GET with URL-encoded parameters and returns the status code and the body as text. The
 * connection is closed on every path. The query is appended with ? or &, depending on whether the
 * URL already has a ?. The body is read line by line and rejoined with \n, so a trailing newline
 * and \r\n endings are not kept.
 */
package com.taobao.vipserver.client.net;

import com.taobao.vipserver.client.utils.IOUtils;
import com.taobao.vipserver.client.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpClient {

    /**
     * Used for both the connect and the read timeout, so a call can wait 3 seconds to connect and
     * up to 3 more for each blocked read.
     */
    private static final int TIMEOUT_MILLIS = 3000;

    /**
     * The body is read in the given encoding, also for an error status. Every caller passes null
     * headers, and none are sent.
     */
    public static HttpResult httpGet(String url, List<String> headers, Map<String, String> paramValues,
                                     String encoding) throws IOException {
        if (paramValues != null && !paramValues.isEmpty()) {
            List<String> params = new ArrayList<String>();
            for (Map.Entry<String, String> entry : paramValues.entrySet()) {
                params.add(URLEncoder.encode(entry.getKey(), encoding) + "="
                    + URLEncoder.encode(entry.getValue(), encoding));
            }
            url += (url.contains("?") ? "&" : "?") + StringUtils.join(params, "&");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            int code = conn.getResponseCode();
            // A status of 400 or above carries its body on the error stream, which may be null. In
            // that case the body stays "".
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String content = "";
            if (in != null) {
                // A body of "a\nb\n" comes back as "a\nb".
                content = StringUtils.join(IOUtils.readLines(new InputStreamReader(in, encoding)), "\n");
            }
            return new HttpResult(code, content);
        } finally {
            conn.disconnect();
        }
    }

    public static class HttpResult {
        public final int code;
        public final String content;

        public HttpResult(int code, String content) {
            this.code = code;
            this.content = content;
        }
    }
}
