package com.dorsara.libsldp;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses an HTTP (or ICY) response head. The caller passes the whole received data each time,
 * so parse starts from byte 0 until the head is complete.
 */
class HttpParser {
    private boolean mComplete;
    private int mStatusCode;
    private String mStatusText = "";
    private Map<String, String> mHeaders = new HashMap<>();

    HttpParser() {
    }

    /**
     * @return -1 when the status line is malformed, 0 while the head is incomplete, else the
     * offset of the body
     */
    int parse(byte[] data, int length) {
        int end = -1;
        for (int i = 0; i + 3 < length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                end = i;
                break;
            }
        }
        if (end < 0) {
            return 0;
        }
        String[] lines = new String(data, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
        String[] status = lines[0].split(" ", 3);
        if (status.length < 2 || !(status[0].startsWith("HTTP/") || status[0].equals("ICY"))) {
            return -1;
        }
        try {
            mStatusCode = Integer.parseInt(status[1]);
        } catch (NumberFormatException e) {
            return -1;
        }
        mStatusText = status.length > 2 ? status[2] : "";
        mHeaders.clear();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                mHeaders.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
        }
        mComplete = true;
        return end + 4;
    }

    boolean isComplete() {
        return mComplete;
    }

    int getStatusCode() {
        return mStatusCode;
    }

    String getStatusText() {
        return mStatusText;
    }

    /**
     * Header value by case-insensitive name, "" when absent.
     */
    String getHeader(String name) {
        String value = mHeaders.get(name.toLowerCase());
        return value == null ? "" : value;
    }

    int getMetaInt() {
        try {
            return Integer.parseInt(getHeader("icy-metaint"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    String getContentType() {
        return getHeader("content-type");
    }
}
