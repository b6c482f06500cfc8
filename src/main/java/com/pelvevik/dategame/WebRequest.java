package com.pelvevik.dategame;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking calls to the game server. The jwt travels as an "Authorization: Bearer" header (none
 * when it is empty). Each call returns the body of a 200 reply, and "" for any other status or
 * error, so that the caller's JSON parse fails into its catch.
 */
public class WebRequest {

    static final int GET = 1;
    static final int POST = 2;

    public WebRequest() {
    }

    public String GetServiceCallSecure(String url, String jwt) {
        return makeWebServiceCall(url, GET, null, jwt);
    }

    public String makeWebServiceCall(String url, int method, Map<String, String> params, String jwt) {

        StringBuilder response = new StringBuilder();

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(19000);
            conn.setConnectTimeout(19000);
            conn.setDoInput(true);
            if (jwt != null && !jwt.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + jwt);
            }

            if (method == POST) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(formData(params));
                writer.flush();
                writer.close();
                os.close();
            } else {
                conn.setRequestMethod("GET");
            }

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return response.toString();
    }

    // k=v pairs joined with "&", URL-encoded as UTF-8; a null value is sent as "".
    private String formData(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
