/*
 * Sends one request with a JSON body over HttpURLConnection and keeps the outcome in public
 * fields: the status code, the reply text and an error message. Callers build it with a URL and an
 * optional socket factory, add headers, call Execute once, then read responseCode, responseData
 * and errorMessage.
 */
package com.bellato.library.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * One JSON POST over HttpURLConnection. Execute never throws: a failure leaves responseCode -1
 * and the exception text in errorMessage.
 */
public class RestClient {

    public enum RequestMethod {
        POST
    }

    private static final int TIMEOUT_MILLIS = 30000;

    public int responseCode = -1;
    public String responseData;
    public String errorMessage;

    private final String mUrl;
    private final SSLSocketFactory mSocketFactory;
    private final ArrayList<KeyValueObject> mHeaders = new ArrayList<>();

    public RestClient(String url, SSLSocketFactory socketFactory) {
        mUrl = url;
        mSocketFactory = socketFactory;
    }

    public void AddHeader(String name, String value) {
        mHeaders.add(new KeyValueObject(name, value));
    }

    public void Execute(RequestMethod method, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            // The custom factory only applies to https URLs. A plain http URL, or a null factory,
            // keeps the connection's default TLS handling.
            if (connection instanceof HttpsURLConnection && mSocketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(mSocketFactory);
            }
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            for (KeyValueObject header : mHeaders) {
                connection.setRequestProperty(header.name(), header.value());
            }
            // This is set after the caller's headers, so it replaces any Content-Type added
            // through AddHeader.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            // A null body is sent as zero bytes rather than failing.
            out.write((body != null ? body : "").getBytes("UTF-8"));
            out.close();
            // Reading the code sends the request and waits, up to the read timeout, for the status
            // line.
            int code = connection.getResponseCode();
            // 400 and above answer on the error stream
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream can return null when the server sent no body, so the reply text
            // becomes "".
            responseData = in != null ? readAll(in) : "";
            responseCode = code;
            if (code != HttpURLConnection.HTTP_OK) {
                // Every code other than 200, including 201 or 204, sets errorMessage. The reply
                // body is used if it has text, otherwise the status text, such as "Not Found" for
                // 404.
                errorMessage = responseData.length() > 0 ? responseData : connection.getResponseMessage();
            }
        } catch (Exception e) {
            responseCode = -1;
            // Some exceptions carry a null message, so toString gives at least the exception's
            // class name.
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Collects the stream in 4096-byte chunks and decodes only at the end. A UTF-8 character split
     * across two chunks still decodes correctly. It closes the stream itself.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
