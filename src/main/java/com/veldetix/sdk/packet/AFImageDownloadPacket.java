package com.veldetix.sdk.packet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

/**
 * Downloads an ad image with a GET and decodes it into a Bitmap.
 */
public class AFImageDownloadPacket extends AFHttpUrlConnectionPacket {

    /**
     * Set in onSetHeader and read in onResponse, both during the same process call.
     */
    private HttpURLConnection urlConn = null;

    private Bitmap bitmap = null;

    /**
     * isCache marks a download made for a cache-only request; the image is fetched the same way.
     */
    public AFImageDownloadPacket(String url, boolean isCache) {
        super(AFHttpMethodType.GET, url);
    }

    /**
     * Null when the download or the decoding failed.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Keeps the connection so onResponse can check the status.
     */
    @Override
    public void onSetHeader(HttpURLConnection urlConn) throws ProtocolException {
        this.urlConn = urlConn;
        setGeneralHeader(urlConn);
    }

    /**
     * Never called: a GET has no body.
     */
    @Override
    public void onSetBody(OutputStream output) throws IOException {
    }

    /**
     * Only a 200 reply is decoded; decodeStream gives null for data that is not an image.
     */
    @Override
    public void onResponse(InputStream inputStream) throws Exception {
        // Any other status leaves bitmap null, so the packet is marked failed.
        if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        }
        if (bitmap == null) {
            // A plain error, not a connection error.
            error();
        }
    }
}
