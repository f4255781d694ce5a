package com.cydavex.argusmobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cydavex.argusmobile.models.LogLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP client behind APICall. Every method runs on APICall's background thread, throws
 * nothing, and reports a failure through its return value.
 */
public class RequestSender {

    private static final String TAG = "RequestSender.java";
    private static final int TIMEOUT_MS = 15000;
    /**
     * Characters that may stand in a URL as they are. The rest (raw spaces and quotes in the
     * app's search commands, text typed by the user) is percent-encoded.
     */
    private static final String URL_SAFE =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=%";

    /**
     * Asks the OAuth URL for a token with a password grant.
     *
     * @return the server's JSON answer (the token, or its error and errormessage), or null when
     * there is no JSON answer
     */
    public static JSONObject sendLoginRequest(String url, String user, String password, String db) {
        LogLevel.verbose(TAG, "#### sendLoginRequest ####");
        try {
            String form = "grant_type=password"
                    + "&username=" + URLEncoder.encode(user, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&database=" + URLEncoder.encode(db, "UTF-8");
            HttpURLConnection connection = open(url, null);
            connection.setRequestMethod("POST");
            send(connection, "application/x-www-form-urlencoded", form);
            return new JSONObject(readBody(connection));
        } catch (IOException | JSONException e) {
            LogLevel.error(TAG, "Login request failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends the JSON patch that adds a location to an object or box.
     *
     * @return the HTTP status (204 on success), or -1 when the server could not be reached
     */
    public static Integer setLocationPatchRequest(String token, String url, String locationString) {
        LogLevel.verbose(TAG, "#### setLocationPatchRequest ####");
        try {
            HttpURLConnection connection = open(url, token);
            try {
                connection.setRequestMethod("PATCH");
            } catch (ProtocolException e) {
                // The JVM's HttpURLConnection knows no PATCH: the server takes the override.
                connection.setRequestMethod("POST");
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            }
            send(connection, "application/json", locationString);
            return connection.getResponseCode();
        } catch (IOException e) {
            LogLevel.error(TAG, "Patch request failed: " + e.getMessage());
            return -1;
        }
    }

    /**
     * @return whether the URL answers without an error status
     */
    public static Boolean isURLConnectionSuccessful(String url) {
        LogLevel.verbose(TAG, "#### isURLConnectionSuccessful ####");
        try {
            return open(url, null).getResponseCode() < 400;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return the templates of the database, or null when they can't be had
     */
    public static JSONArray getTemplates(String url, String token) {
        LogLevel.verbose(TAG, "#### getTemplates ####");
        try {
            HttpURLConnection connection = open(url, token);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return new JSONArray(readBody(connection));
        } catch (IOException | JSONException e) {
            LogLevel.error(TAG, "Templates request failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * @return the search result, or an empty object (no records) when it can't be had
     */
    public static JSONObject getRecord(String url, String token) {
        LogLevel.verbose(TAG, "#### getRecord ####");
        try {
            HttpURLConnection connection = open(url, token);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return new JSONObject(readBody(connection));
            }
            LogLevel.error(TAG, "Record request answered " + connection.getResponseCode());
        } catch (IOException | JSONException e) {
            LogLevel.error(TAG, "Record request failed: " + e.getMessage());
        }
        return new JSONObject();
    }

    public static JSONObject getRecords(String url, String token) {
        return getRecord(url, token);
    }

    /**
     * @return the decoded image, or null when there is none
     */
    public static Bitmap getImage(String url, String token) {
        LogLevel.verbose(TAG, "#### getImage ####");
        try {
            HttpURLConnection connection = open(url, token);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            LogLevel.error(TAG, "Image request failed: " + e.getMessage());
            return null;
        }
    }

    private static HttpURLConnection open(String url, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(encode(url.trim())).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    private static void send(HttpURLConnection connection, String contentType, String body) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Percent-encodes what may not stand in a URL, leaving existing %XX escapes as they are.
     */
    static String encode(String url) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c < 128 && URL_SAFE.indexOf(c) >= 0) {
                encoded.append(c);
            } else {
                encoded.append(String.format("%%%02X", b & 0xff));
            }
        }
        return encoded.toString();
    }
}
