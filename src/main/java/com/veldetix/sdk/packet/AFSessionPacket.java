package com.veldetix.sdk.packet;

import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Session start: a POST of the app and device facts; the reply holds the ids of this install,
 * the SDK config and the custom parameters the server kept.
 */
public class AFSessionPacket extends AFHttpUrlConnectionPacket {

    /**
     * Stays null until a reply passes the checks in onResponse.
     */
    private SessionJson sessionJson = null;

    public AFSessionPacket() {
        super(AFHttpMethodType.POST, AFUrl.SESSION.toString());
    }

    /**
     * The parsed reply; null when the request failed or the server answered with an error.
     */
    public SessionJson getSessionJson() {
        return sessionJson;
    }

    @Override
    public void onSetBody(OutputStream output) throws IOException {
        DeviceInfo deviceInfo = DeviceInfo.sharedDevice();

        QueryString eQuery = new QueryString();
        // QueryString writes values raw, so each one is encoded here.
        eQuery.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
        eQuery.put("device_id", DefaultToUtf8.encode(deviceInfo.uniqueId));
        eQuery.put("locale", DefaultToUtf8.encode(deviceInfo.locale));
        eQuery.put("os_platform", AFGlobal.OS_TYPE.ANDROID);
        eQuery.put("os_version", DefaultToUtf8.encode(deviceInfo.osVersion));
        eQuery.put("device_model", DefaultToUtf8.encode(deviceInfo.model));
        eQuery.put("app_version", DefaultToUtf8.encode(deviceInfo.appVersion));
        eQuery.put("sdk_version", DefaultToUtf8.encode(AFGlobal.SDK_VERSION));
        eQuery.put("referrer", DefaultToUtf8.encode(deviceInfo.referrer));

        writeQuery(output, eQuery);
    }

    /**
     * An empty reply or one with an error object throws an AFException.
     */
    @Override
    public void onResponse(InputStream inputStream) throws Exception {
        byte[] responseBuffer = readBytes(inputStream);
        String responseString = new String(responseBuffer, "UTF-8");

        AFLogger.d(this, "[Response]\n" + responseString);

        // Whole numbers in custom_parameters come back as Long, the type AFConfig counts with.
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        SessionJson jsonData = gson.fromJson(responseString, SessionJson.class);

        // Gson returns null for an empty reply.
        if (jsonData == null) {
            throw new AFException(AFExceptionCode.INVALID_SESSION_REQUEST);
        } else if (jsonData.error != null) {
            // The server's error type and message become the exception.
            throw new AFException(jsonData.error.type, jsonData.error.message);
        }

        // Assigned only after both checks, so an error reply leaves getSessionJson null.
        this.sessionJson = jsonData;
    }

    /**
     * Gson mapping of the reply; the field names must match the server JSON keys exactly.
     */
    public static class SessionJson {
        public Device device;

        public static class Device {
            public String device_id;
            public String device_market_app_id;
        }

        public Config config;

        /**
         * Null when the reply has no custom_parameters key.
         */
        public Map<String, Object> custom_parameters;

        /**
         * Read only by onResponse.
         */
        private Error error;

        private static class Error {
            private int type;
            private String message;
        }

        /**
         * Also stored by AFConfig as JSON; a 0 value means "use the default".
         */
        public static class Config {
            /**
             * Gson keeps this initial object when the key is absent, so its fields read 0 and the
             * defaults apply.
             */
            public RequestData request_data = new RequestData();
            public ViewData view_data = new ViewData();
            /**
             * Null when the key is absent.
             */
            public List<String> stickiness_custom_parameters;

            public static class RequestData {
                public long connection_timeout_milliseconds;
                public long message_timeout_milliseconds;
                public long content_timeout_milliseconds;
                public long custom_params_timer_milliseconds;
            }

            public static class ViewData {
                public long delay_animation_duration_milliseconds;
                public long show_animation_duration_milliseconds;
                public long close_animation_duration_milliseconds;
            }
        }
    }
}
