package com.veldetix.sdk.packet;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.util.AFLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Resends a saved impression query to the queued endpoint, with the seconds it waited as
 * "delay_offset". The reply has the impression reply's shape and is parsed as a cache request, so
 * a failure is never queued again.
 */
public class AFQueuedImpressionPacket extends AFHttpUrlConnectionPacket {

    /**
     * Sent as is, so it must already be URL-encoded; writeBytes keeps only the low byte of each
     * char.
     */
    private final String query;
    private final int delayOffset;

    /**
     * Starts empty so a request that fails before parsing still returns a list.
     */
    private ArrayList<AdInfo> impressions = new ArrayList<AdInfo>();

    /**
     * Volatile because the request that reads it may run on another thread than the one that sets
     * it.
     */
    private volatile boolean done = false;

    public AFQueuedImpressionPacket(String query, int delayOffset) {
        super(AFHttpMethodType.POST, AFUrl.QUEUED.toString());

        this.query = query;
        this.delayOffset = delayOffset;
    }

    /**
     * The parsed impressions; empty when the request or the parsing failed.
     */
    public ArrayList<AdInfo> getImpressions() {
        return impressions;
    }

    /**
     * True once the server has answered, whatever it answered; false after a connection failure,
     * so the query stays queued.
     */
    public boolean isDone() {
        return done;
    }

    /**
     * The POST body: the saved query plus "&delay_offset=".
     */
    @Override
    public String getQueryString() {
        // For example, "a=1&b=2" with a delay of 5 gives "a=1&b=2&delay_offset=5".
        return query + "&delay_offset=" + delayOffset;
    }

    @Override
    public void onSetBody(OutputStream output) throws IOException {
        DataOutputStream writer = new DataOutputStream(output);

        writer.writeBytes(getQueryString());
        writer.flush();
        // Closing the DataOutputStream also closes output.
        writer.close();
    }

    /**
     * An error reply or one without usable impressions makes parseJson throw an AFException, which
     * process reports.
     */
    @Override
    public void onResponse(InputStream inputStream) throws Exception {
        byte[] responseBuffer = readBytes(inputStream);
        String responseString = new String(responseBuffer, "UTF-8");
        // Set before parsing, so a reply that fails to parse still counts as answered and is not
        // queued again.
        done = true;

        AFLogger.d(this, "[Response]\n" + responseString);

        // Used only for its parser; this packet is never sent.
        AFImpressionPacket parser = new AFImpressionPacket(AFGlobal.INVALID_EVENT_INDEX, true);
        parser.parseJson(responseString);
        impressions = parser.getImpressions();
    }
}
