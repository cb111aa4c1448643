/*
 * Sends one form-encoded POST and returns the whole response body as a UTF-8 string, or an empty
 * string on any failure. Every caller parses the returned text as JSON, so a failure reaches them
 * as a parse error.
 */
package com.quaneno.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ServiceHandler {

    public String getData(String url, HashMap<String, String> params) {
        try {
            String base = System.getProperty("backend.url");
            // When the "backend.url" system property is set, only the path of url is kept and
            // appended to that base with its trailing slashes removed; for example, base "B//" and
            // path "/x/y.php" give "B/x/y.php". Any query string is dropped.
            if (base != null && !base.isEmpty()) {
                url = base.replaceAll("/+$", "") + new URL(url).getPath();
            }

            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Null values are sent empty, so a missing token becomes "token="; pair order
                // follows the HashMap.
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();

            // getInputStream throws for HTTP error statuses, so such replies also end in the
            // empty-string return.
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                response.write(buffer, 0, n);
            }
            is.close();
            conn.disconnect();
            return response.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
