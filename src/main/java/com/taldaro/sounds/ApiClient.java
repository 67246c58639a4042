package com.taldaro.sounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The app's one HTTP helper: UTF-8 text over HttpURLConnection with 15 second timeouts. Bodies are
 * null when the status is not 2xx.
 */
class ApiClient {

    static String get(String url) throws IOException {
        return (String) send(url, null, null, true, null)[0];
    }

    /**
     * headers and params may be null; params are appended to the query.
     */
    static String get(String url, Map<String, String> headers, Map<String, String> params) throws IOException {
        if (params != null && !params.isEmpty()) {
            url += (url.indexOf('?') < 0 ? '?' : '&') + encode(params);
        }
        return (String) send(url, headers, null, true, null)[0];
    }

    /**
     * {body, List of the values of that response header or null}.
     */
    static Object[] getWithHeader(String url, String headerName) throws IOException {
        Object[] response = send(url, null, null, true, headerName);
        return new Object[]{response[0], response[1]};
    }

    static String getWithHeaders(String url, Map<String, String> headers) throws IOException {
        return (String) send(url, headers, null, true, null)[0];
    }

    /**
     * True when a GET answers 200. Any failure gives false.
     */
    static boolean isOk(String url) {
        try {
            return (int) send(url, null, null, true, null)[2] == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static String postForm(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        return (String) send(url, headers, params, true, null)[0];
    }

    /**
     * Posts the form without following redirects and returns the Location header, or null when
     * there is none or the request fails.
     */
    static String postForHeader(String url, Map<String, String> params, Map<String, String> headers) {
        try {
            List<String> location = (List<String>) send(url, headers, params, false, "Location")[1];
            return location == null ? null : location.get(0);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * {body, first value of the named response header or null}.
     */
    static String[] postFormWithHeader(String url, Map<String, String> params, Map<String, String> headers, String headerKey) throws IOException {
        Object[] response = send(url, headers, params, true, headerKey);
        List<String> values = (List<String>) response[1];
        return new String[]{(String) response[0], values == null ? null : values.get(0)};
    }

    /**
     * Sends one request, a POST of the url-encoded form when form is not null and a GET
     * otherwise, and returns {body or null when the status is not 2xx, the values of headerName
     * or null, the status}.
     */
    private static Object[] send(String url, Map<String, String> headers, Map<String, String> form,
                                 boolean followRedirects, String headerName) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(followRedirects);
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (form != null) {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(encode(form).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String body = null;
            if (status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_MULT_CHOICE) {
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                    body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            List<String> values = null;
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // Header names are case-insensitive; the status line has a null name.
                if (headerName != null && headerName.equalsIgnoreCase(field.getKey())) {
                    values = field.getValue();
                }
            }
            return new Object[]{body, values, status};
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8.name())).append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8.name()));
        }
        return query.toString();
    }
}
