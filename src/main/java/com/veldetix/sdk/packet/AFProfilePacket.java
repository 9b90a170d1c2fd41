/*
 * Uploads the user profile as a PUT to the profile URL for the session's market app id, sending
 * device, purchase, custom-parameter, referrer and session values as a form body. There is no
 * stored query string: onSetBody builds the body and writes it straight away, so values are read
 * at send time. onResponse accepts any reply except a missing one or one with an error object,
 * both of which become an AFException. Nothing from a successful reply is kept.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class AFProfilePacket extends AFHttpUrlConnectionPacket {

    public AFProfilePacket() {
        // When there is no market app id the path ends in "0"; an id of "123" gives the profile
        // URL plus "/123".
        super(AFHttpMethodType.PUT,
                AFUrl.PROFILE.toString()
                        + "/"
                        + (AFUserProfile.getInstance().getDeviceMarketAppId() == null ? "0" : AFUserProfile.getInstance().getDeviceMarketAppId()));
    }

    @Override
    public String getQueryString() {
        // Returns null because the body is built inside onSetBody rather than from a stored query
        // string.
        return null;
    }

    @Override
    public void onSetHeader(HttpURLConnection urlConn) throws ProtocolException {
        setGeneralHeader(urlConn);
    }

    @Override
    public void onSetBody(OutputStream output) throws IOException {
        DataOutputStream writer = new DataOutputStream(output);
        DeviceInfo deviceInfo = DeviceInfo.sharedDevice();

        QueryString eQuery = new QueryString();
        // This id is sent without the "0" fallback that the URL path uses.
        eQuery.put("id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
        eQuery.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
        eQuery.put("device_id", DefaultToUtf8.encode(deviceInfo.uniqueId));
        eQuery.put("sdk_version", DefaultToUtf8.encode(AFGlobal.SDK_VERSION));
        eQuery.put("os_platform", AFGlobal.OS_TYPE.ANDROID);
        eQuery.put("paid_flag", deviceInfo.isInAppPurchasedUser);
        eQuery.put("paid_count", AFConfig.getInAppPurchaseCount());
        eQuery.put("custom_parameters", deviceInfo.getCustomParameterJSONString());
        eQuery.put("stickiness_custom_parameters", deviceInfo.getStickinessCustomParameterJSONString());
        eQuery.put("referrer", DefaultToUtf8.encode(deviceInfo.referrer));
        eQuery.put("local_time", DefaultToUtf8.encode(deviceInfo.localTime));
        eQuery.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));

        AFLogger.d(this, "[QueryString]\n" + eQuery.toString());

        // writeBytes drops the high byte of each char, so the formatted text needs to be
        // single-byte by this point; closing the writer also closes the output stream.
        writer.writeBytes(eQuery.formatQuery());
        writer.flush();
        writer.close();
    }

    @Override
    public void onResponse(InputStream inputStream) throws Exception {
        byte[] responseBuffer = readBytes(inputStream);
        String responseString = new String(responseBuffer, "UTF-8");

        AFLogger.d(this, "[Response]\n" + responseString);

        Gson gson = new Gson();
        // An empty body makes Gson return null, which becomes INVALID_SESSION_REQUEST. A body that
        // is not JSON makes Gson throw, and that exception propagates out of onResponse.
        ProfileJson jsonData = gson.fromJson(responseString, ProfileJson.class);

        if (jsonData == null) {
            throw new AFException(AFExceptionCode.INVALID_SESSION_REQUEST);
        } else if (jsonData.error != null) {
            throw new AFException(jsonData.error.type, jsonData.error.message);
        }
    }

    /**
     * Maps only the error block; every other key in the reply is ignored.
     */
    public class ProfileJson {
        private Error error;

        private class Error {
            private int type;
            private String message;
        }
    }
}
