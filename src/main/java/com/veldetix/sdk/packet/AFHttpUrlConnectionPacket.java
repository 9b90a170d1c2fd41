package com.veldetix.sdk.packet;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * One HTTP exchange over HttpURLConnection. Subclasses supply the query, headers and body and read
 * the response; process runs the exchange on the calling thread and then hands the packet to its
 * handler, if any, on the main looper.
 */
public abstract class AFHttpUrlConnectionPacket {

    private final AFHttpMethodType method;
    private final String url;

    private AFHttpPacketHandler<?> handler = null;

    /** Used for both the connect and the read timeout. */
    private long timeout = AFConfig.getMessageTimeoutInterval();

    /**
     * These flags are volatile because they are set on the pool thread and read on the main
     * thread.
     */
    private volatile boolean initiated = false;
    private volatile boolean canceled = false;
    private volatile boolean error = false;
    private volatile boolean connectionError = false;
    private long processTime = 0;

    public AFHttpUrlConnectionPacket(AFHttpMethodType method, String url) {
        this.method = method;
        this.url = url;
    }

    /**
     * For GET it is appended to the URL after '?' when non-null; null unless a subclass has one.
     */
    public String getQueryString() {
        return null;
    }

    /**
     * Sets the general header; a subclass may add its own.
     */
    public void onSetHeader(HttpURLConnection urlConn) throws ProtocolException {
        setGeneralHeader(urlConn);
    }

    /**
     * Called only for POST and PUT.
     */
    public abstract void onSetBody(OutputStream output) throws IOException;

    /**
     * Gets the body of any status: the error stream when the status is 400 or above.
     */
    public abstract void onResponse(InputStream inputStream) throws Exception;

    public void setGeneralHeader(HttpURLConnection urlConn) {
        urlConn.setRequestProperty("User-Agent", AFGlobal.USER_AGENT);
        urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    }

    public byte[] readBytes(InputStream inputStream) throws IOException {
        // Reads to the end of the stream without closing it.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
        return output.toByteArray();
    }

    /**
     * Logs the query and writes it as the form body (values must already be encoded).
     */
    public void writeQuery(OutputStream output, QueryString query) throws IOException {
        AFLogger.d(this, "[QueryString]\n" + query.toString());

        // writeBytes keeps only the low byte of each char, so every value must already be encoded
        // to ASCII.
        DataOutputStream writer = new DataOutputStream(output);
        writer.writeBytes(query.formatQuery());
        writer.flush();
        // Closing the writer closes the connection's output stream, which ends the body.
        writer.close();
    }

    /**
     * The fields every request of a device with a session starts with: api_key,
     * device_market_app_id and device_id.
     */
    public static QueryString deviceQuery() {
        QueryString eQuery = new QueryString();
        eQuery.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
        eQuery.put("device_market_app_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
        eQuery.put("device_id", DefaultToUtf8.encode(DeviceInfo.sharedDevice().uniqueId));
        return eQuery;
    }

    /**
     * Reads and logs a reply of which only the error object counts: its exception, whenEmpty's
     * for an empty reply, or null when there is no error.
     */
    public AFException errorReply(InputStream inputStream, AFExceptionCode whenEmpty) throws IOException {
        // The whole reply is buffered and decoded as UTF-8.
        String responseString = new String(readBytes(inputStream), "UTF-8");
        AFLogger.d(this, "[Response]\n" + responseString);

        // Gson gives null for an empty reply, which maps to whenEmpty. Malformed JSON throws, and
        // process marks the packet failed.
        ErrorJson jsonData = new Gson().fromJson(responseString, ErrorJson.class);
        if (jsonData == null) {
            return new AFException(whenEmpty);
        }
        return (jsonData.error != null) ? new AFException(jsonData.error.type, jsonData.error.message) : null;
    }

    private static class ErrorJson {
        Error error;

        static class Error {
            /**
             * Is 0 when the reply has no type.
             */
            int type;
            String message;
        }
    }

    /**
     * Marks the packet failed.
     */
    public void error() {
        error = true;
    }

    public void setHttpPacketHandler(AFHttpPacketHandler<?> handler) {
        this.handler = handler;
    }

    public void setTimeout(long timeoutMillis) {
        this.timeout = timeoutMillis;
    }

    public boolean isInitiated() {
        return initiated;
    }

    /**
     * A canceled packet never reaches its handler.
     */
    public void cancel() {
        // Does not stop a running exchange. It only suppresses the handler call, both in process
        // and when a queued message is handled.
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isError() {
        return error;
    }

    /**
     * True when the exchange failed with an IOException (no connection, timeout, broken stream).
     */
    public boolean isConnectionError() {
        return connectionError;
    }

    /**
     * Milliseconds the last process call took.
     */
    public long getProcessTime() {
        return processTime;
    }

    /**
     * Runs the exchange synchronously on the calling thread. An IOException marks an error and a
     * connection error; an AFException thrown by onResponse marks an error and goes to
     * AFGlobal.onExceptionCaught; any other exception marks an error.
     */
    public void process() {
        // Set before any work, so isInitiated is true while the exchange is still running.
        initiated = true;
        long startTime = System.currentTimeMillis();
        HttpURLConnection urlConn = null;

        try {
            String urlString = url;
            // getQueryString is called twice, so an override must return the same value each time.
            if (method == AFHttpMethodType.GET && getQueryString() != null) {
                urlString = url + "?" + getQueryString();
            }

            urlConn = (HttpURLConnection) new URL(urlString).openConnection();
            // Zero means no timeout. A value above Integer.MAX_VALUE wraps when cast to int.
            urlConn.setConnectTimeout((int) timeout);
            urlConn.setReadTimeout((int) timeout);
            urlConn.setUseCaches(false);
            urlConn.setRequestMethod(method.name());

            onSetHeader(urlConn);

            if (method == AFHttpMethodType.POST || method == AFHttpMethodType.PUT) {
                // Output must be enabled before getOutputStream, which opens the connection.
                urlConn.setDoOutput(true);
                onSetBody(urlConn.getOutputStream());
            }

            // Sends the request if needed and waits for the status line.
            int status = urlConn.getResponseCode();
            // getInputStream throws for a status of 400 or above, so error replies are read from
            // the error stream.
            InputStream inputStream = (status >= 400) ? urlConn.getErrorStream() : urlConn.getInputStream();
            // HttpURLConnection gives no error stream when an error reply has no body.
            if (inputStream == null) {
                inputStream = new ByteArrayInputStream(new byte[0]);
            }
            try {
                onResponse(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            error();
            connectionError = true;
        } catch (AFException e) {
            error();
            AFGlobal.onExceptionCaught(e);
        } catch (Exception e) {
            error();
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
            // Covers connecting, sending and reading, whether the exchange succeeded or failed.
            processTime = System.currentTimeMillis() - startTime;
        }

        // The handler is told after cleanup, so every flag is final by the time it reads them.
        if (handler != null && !canceled) {
            handler.sendMessage(handler.obtainMessage(0, this));
        }
    }
}
