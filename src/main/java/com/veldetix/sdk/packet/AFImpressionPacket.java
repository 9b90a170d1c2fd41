/*
 * Sends an ad request as a form-encoded POST carrying device, app, push and session values, then
 * turns the JSON reply into a list of AdInfo objects. onSetHeader builds the query string and
 * stores it. onSetBody writes that stored string, and parseJson reuses it when it queues a retry,
 * so onSetHeader must run before either. onResponse decodes the reply and passes it to parseJson,
 * which converts each ad entry on its own, drops entries that fail, and fails the whole response
 * if none are kept. The cache flag changes how failures are handled: queued retries, thrown errors
 * and global reporting are replaced by error() calls or silence.
 */
package com.veldetix.sdk.packet;

import android.content.Context;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.iap.AFTestPurchaseQueue;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.veldetix.sdk.view.AFActivityManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AFImpressionPacket extends AFHttpUrlConnectionPacket {
    /**
     * Sent as event_index and used as the key when a failed request is queued again; the
     * constructor always replaces this initial value.
     */
    private int eventIndex = AFGlobal.INVALID_EVENT_INDEX;

    /**
     * Set by geteQuery when it adds a push token. parseJson clears the stored token only after a
     * successful reply, so a failed request leaves it to be sent again.
     */
    private boolean pushTokenRequested = false;

    /**
     * Filled by parseJson in reply order with only the entries that passed every check; cleared at
     * the start of each successful parse.
     */
    private ArrayList<AdInfo> impressions = new ArrayList<AdInfo>();

    /**
     * This flag and disableCache take their values from the reply's cache block and stay false
     * when that block is absent.
     */
    private boolean isLogicUsed = false;

    private boolean disableCache = false;

    private boolean isCache = false;

    public int currentViewIndex;

    public boolean canceled;

    public boolean contentTimedout;

    /**
     * isCacheMode marks a prefetch request: such requests report failures through error() instead
     * of queuing a retry or raising to the global handler.
     */
    public AFImpressionPacket(int eventIndex, boolean isCacheMode) {
        // Every impression request goes as a POST to the request endpoint; the body is supplied
        // later by onSetBody.
        super(AFHttpMethodType.POST, AFUrl.REQUEST.toString());

        this.eventIndex = eventIndex;
        this.isCache = isCacheMode;
    }

    public int getEventIndex() {
        return eventIndex;
    }

    public boolean isCache() {
        return this.isCache;
    }

    public void setCache(boolean flag) {
        this.isCache = flag;
    }

    /**
     * Returns null when parseJson kept no entries or has not run.
     */
    public AdInfo getAdInfo() {
        return this.impressions.size() > 0 ? this.impressions.get(0) : null;
    }

    public ArrayList<AdInfo> getImpressions() {
        return this.impressions;
    }

    /**
     * Serializes the kept impression ids as a JSON array of strings, such as ["12","34"], in list
     * order; falls back to "[]" if Gson throws.
     */
    public String getJSONImpressionIds() {
        ArrayList<String> ids = new ArrayList<String>();
        for (AdInfo info : impressions) {
            ids.add(info.impression.adImpressionId);
        }

        String jsonIdString = "[]";
        try {
            jsonIdString = new Gson().toJson(ids);
        } catch (Exception e) {
        }
        return jsonIdString;
    }

    public boolean isLogicUsed() {
        return this.isLogicUsed;
    }

    public boolean isDisableCache() {
        return this.disableCache;
    }

    /**
     * Stays null until onSetHeader runs generateQueryString.
     */
    private String queryFormatString;

    @Override
    public String getQueryString() {
        return queryFormatString;
    }

    @Override
    public void onSetHeader(HttpURLConnection urlConn) throws ProtocolException {
        setGeneralHeader(urlConn);

        generateQueryString();
    }

    /**
     * Snapshots config, device, push and session values into one query. Text values pass through
     * DefaultToUtf8.encode, while numbers, booleans and the JSON parameter strings are put as they
     * are. Calling this also sets pushTokenRequested whenever a push token exists.
     */
    public QueryString geteQuery() {
        DeviceInfo devInfo = DeviceInfo.sharedDevice();
        Context context = AFActivityManager.getInstance().getApplicationContext();

        String blockedAdIds = AFRewardManager.getBlockedCampaignIds(context);

        QueryString eQuery = new QueryString();

        eQuery.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
        eQuery.put("locale", DefaultToUtf8.encode(devInfo.locale));
        eQuery.put("device_id", DefaultToUtf8.encode(devInfo.uniqueId));
        eQuery.put("push_id", DefaultToUtf8.encode(AFPushManager.getPushRegistrationId()));
        eQuery.put("network_status", devInfo.networkStatus);
        eQuery.put("timezone_name", DefaultToUtf8.encode(devInfo.timezoneName));
        eQuery.put("timezone_offset", devInfo.timezoneOffset);
        eQuery.put("local_time", DefaultToUtf8.encode(devInfo.localTime));
        eQuery.put("sdk_version", DefaultToUtf8.encode(AFGlobal.SDK_VERSION));
        eQuery.put("resolution", DefaultToUtf8.encode(devInfo.screenSize));
        eQuery.put("orientation", devInfo.orientation);
        eQuery.put("os_platform", AFGlobal.OS_TYPE.ANDROID);
        eQuery.put("os_version", DefaultToUtf8.encode(devInfo.osVersion));
        eQuery.put("device_model", DefaultToUtf8.encode(devInfo.model));
        eQuery.put("app_version", DefaultToUtf8.encode(devInfo.appVersion));
        eQuery.put("paid_flag", devInfo.isInAppPurchasedUser);
        eQuery.put("paid_count", AFConfig.getInAppPurchaseCount());
        eQuery.put("custom_parameters", devInfo.getCustomParameterJSONString());
        eQuery.put("stickiness_custom_parameters", devInfo.getStickinessCustomParameterJSONString());
        eQuery.put("event_index", eventIndex);
        eQuery.put("cached_flag", isCache());
        // True only while a promotion listener is registered.
        eQuery.put("promotion_flag", (null == AFGlobal.getPromotionListener()) ? false : true);
        eQuery.put("blocked_ad_campaign_ids", blockedAdIds);
        eQuery.put("multiple_match_flag", true);
        eQuery.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
        eQuery.put("session_device_market_app_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));

        String pushToken = AFPushManager.getPushToken();
        if (pushToken != null) {
            eQuery.put("push_token", pushToken);
            pushTokenRequested = true;
        }

        return eQuery;
    }

    /**
     * Logs the readable form, then stores the formatted form that onSetBody and the retry queue
     * use.
     */
    private void generateQueryString() {
        QueryString eQuery = geteQuery();

        AFLogger.d(this, "[QueryString]\n" + eQuery.toString());

        this.queryFormatString = eQuery.formatQuery();
    }

    @Override
    public void onSetBody(OutputStream output) throws IOException {
        DataOutputStream writer = new DataOutputStream(output);

        writer.writeBytes(getQueryString());
        writer.flush();
        writer.close();
    }

    @Override
    public void onResponse(InputStream inputStream) throws Exception {
        byte[] responseBuffer = readBytes(inputStream);
        String responseString = new String(responseBuffer, "UTF-8");

        AFLogger.d(this, "[Response]\n" + responseString);
        parseJson(responseString);
    }

    /**
     * Has three outcomes: no JSON, an error object, or impressions. Outside cache mode, no JSON
     * queues a retry and throws. An error object queues a retry only when retry_timer_milliseconds
     * is zero or more, and then throws the server's type and message. In cache mode both failures
     * call error() instead. On success, entries are converted one by one; the method throws if
     * none is kept, and this applies in cache mode too.
     */
    public void parseJson(String responseString) throws AFException {
        Gson gson = new Gson();
        ImpressionJson jsonData = null;
        try {
            // Gson returns null for an empty body, which falls into the same branch as a body that
            // cannot be parsed.
            jsonData = gson.fromJson(responseString, ImpressionJson.class);
        } catch (JsonSyntaxException e) {
            // A body that is not JSON, such as an error page, counts as no JSON.
        }

        if (jsonData == null) {
            if (isCache() == false) {
                AFRequestManager.getInstance().queueImpressionRequest(eventIndex, getQueryString());

                throw new AFException(AFExceptionCode.INVALID_ADREQEST_IMPRESSION);
            } else {
                error();
            }
        } else if (jsonData.error != null) {
            if (isCache() == false) {
                // retry_timer_milliseconds defaults to -1 in Error, so a reply whose error carries
                // no timer is not queued again.
                if (jsonData.error.retry_timer_milliseconds >= 0) {
                    AFRequestManager.getInstance().queueImpressionRequest(eventIndex, getQueryString());
                }
                throw new AFException(jsonData.error.type, jsonData.error.message);
            } else {
                error();
            }
        } else {
            // The token is known to have reached the server only on this branch, so it is cleared
            // here and not earlier.
            if (pushTokenRequested) {
                AFPushManager.setPushToken(null);
            }

            if (jsonData.cache != null) {
                this.disableCache = jsonData.cache.disable_cache_flag;
                this.isLogicUsed = jsonData.cache.logic_flag;
            }

            // Clearing first makes a second parse replace the earlier results instead of appending
            // to them.
            this.impressions.clear();
            if (jsonData.impressions != null) {
                for (ImpressionJson.Impression json : jsonData.impressions) {
                    // Each entry has its own try block. Any exception drops just that entry, is
                    // reported globally unless in cache mode, and the loop goes on to the next
                    // entry.
                    try {
                        AdInfo newAd = new AdInfo();


                        // All entries share the reply-level access token; if the auth block is
                        // missing, this line throws and the entry is dropped by the generic catch.
                        newAd.impression.accessToken = jsonData.auth.access_token;

                        newAd.impression.adImpressionId = Integer.toString(json.ad_impression.id);

                        newAd.impression.adType = json.ad_impression.ad_type;
                        newAd.impression.clickUrl = json.ad_impression.click_url;
                        newAd.impression.adImagePath = json.ad_impression.image_url;
                        newAd.impression.htmlCode = json.ad_impression.html_code;

                        newAd.impression.installIdentifier = json.ad_impression.install_identifier;

                        newAd.impression.isLogicUsed = json.ad_impression.logic_flag;

                        newAd.impression.disableCache = json.ad_impression.disable_cache_flag;

                        newAd.frame.bar.height = json.frame_data.bar_height;
                        // The colour arrives without a leading hash, so "ff0000" becomes
                        // "#ff0000".
                        newAd.frame.frameColor = ("#" + json.frame_data.frame_color);
                        newAd.frame.bar.title.visible = json.frame_data.bar_title_image_flag;

                        // An impression id of 0 marks a test ad, and a test ad skips the
                        // already-rewarded check further down.
                        newAd.setTestModeEnabled(
                                newAd.impression.adImpressionId != null &&
                                        newAd.impression.adImpressionId.equals("0"));

                        try {
                            // view_type is used as an ordinal into DEFAULT_VIEW_TYPE; an
                            // out-of-range value is ignored and leaves viewType as it was.
                            newAd.viewData.viewType = AFGlobal.DEFAULT_VIEW_TYPE.values()[json.view_data.view_type];
                        } catch (Exception e) {
                        }

                        newAd.viewData.autoCloseTimeoutInterval = json.view_data.auto_close_timer;

                        newAd.viewData.isOverridingCloseMode = json.view_data.override_close_mode_flag;

                        newAd.viewData.contentSizeTypeIndex = json.view_data.content_size_type_index;

                        // Each rectangle given is stored as a map with keys x, y, w and h under
                        // "action" or "close"; a rectangle that is absent adds no key.
                        if (json.view_data.clickable_area != null) {
                            if (json.view_data.clickable_area.action != null) {
                                ImpressionJson.Impression.Area area = json.view_data.clickable_area.action;
                                HashMap<String, Integer> map = new HashMap<String, Integer>();
                                map.put("x", area.x);
                                map.put("y", area.y);
                                map.put("w", area.w);
                                map.put("h", area.h);

                                newAd.viewData.clickableArea.put("action", map);
                            }

                            if (json.view_data.clickable_area.close != null) {
                                ImpressionJson.Impression.Area area = json.view_data.clickable_area.close;
                                HashMap<String, Integer> map = new HashMap<String, Integer>();
                                map.put("x", area.x);
                                map.put("y", area.y);
                                map.put("w", area.w);
                                map.put("h", area.h);

                                newAd.viewData.clickableArea.put("close", map);
                            }
                        }

                        if (json.view_data.close_mode != null) {
                            newAd.viewData.displayCloseButton = json.view_data.close_mode.display_close_btn_flag;

                            newAd.viewData.canCloseWhenClickedBg = json.view_data.close_mode.bg_flag;
                        }

                        // Zero or negative means no expiry. Otherwise expiry is now plus seconds
                        // times 1000, so 300 gives a date five minutes ahead.
                        long expireSeconds = json.ad_impression.expire_seconds;
                        if (expireSeconds <= 0) {
                            newAd.frame.expireDate = null;
                        } else {
                            long throughTimeMillis = expireSeconds * 1000;
                            long expireDateTime = (new Date().getTime() + throughTimeMillis);
                            newAd.frame.expireDate = new Date(expireDateTime);
                        }

                        // Only the two item-promotion action types are accepted, and each needs a
                        // purchase that AFPurchaseManager can build from the entry; otherwise the
                        // entry is dropped.
                        if (json.action_data != null) {
                            if (!json.action_data.action_type.equals("actual_item_promotion")
                                    && !json.action_data.action_type.equals("virtual_item_promotion")) {
                                throw new AFException(AFExceptionCode.NOT_SUPPORTED_IMPRESSION);
                            }

                            newAd.action.type = json.action_data.action_type;
                            newAd.action.token = json.action_data.action_token;
                            newAd.action.targetPurchase =
                                    AFPurchaseManager.getInstance().generatePromotionPurchase(json);

                            if (newAd.action.targetPurchase == null) {
                                throw new AFException(AFExceptionCode.INVALID_ADREQEST_IMPRESSION);
                            }
                        }

                        if (json.test_data != null) {
                            newAd.test.testGroupType = json.test_data.test_group_type_id;
                            newAd.test.testToken = json.test_data.test_token;

                            // Uses the same expiry rule as the impression: zero or less gives
                            // null, otherwise now plus the seconds.
                            long testExpireSeconds = json.test_data.expire_seconds;
                            if (testExpireSeconds <= 0) {
                                newAd.test.expireDate = null;
                            } else {
                                long throughTimeMillis = testExpireSeconds * 1000;
                                long expireDateTime = (new Date().getTime() + throughTimeMillis);
                                newAd.test.expireDate = new Date(expireDateTime);
                            }

                            // Group type 1 records the promotion purchase, if any, in the test
                            // purchase queue with its token and expiry. It then throws, so the
                            // entry is never added to impressions.
                            if (newAd.test.testGroupType == 1) {
                                if (newAd.action.targetPurchase != null) {
                                    AFTestPurchaseQueue.getInstance().add(newAd.action.targetPurchase.getItemId(),
                                            newAd.test.testGroupType,
                                            newAd.test.testToken,
                                            newAd.test.expireDate);
                                }

                                throw new AFException(AFExceptionCode.CONTROL_GROUP_REQUEST);
                            }
                        }

                        if (json.reward_data != null) {
                            // The default is set before the lookups, so a bad logic index leaves
                            // LOGIC_NONE. If the logic lookup succeeds but the reward-type lookup
                            // fails, reward.type keeps its earlier value.
                            newAd.reward.logicType = AdInfo.REWARD_LOGIC_TYPE.LOGIC_NONE;
                            try {
                                newAd.reward.logicType = AdInfo.REWARD_LOGIC_TYPE.values()[json.reward_data.reward_logic_type];
                                newAd.reward.type = AdInfo.REWARD_TYPE.values()[json.reward_data.reward_type];
                            } catch (Exception e) {
                            }
                            newAd.reward.token = json.reward_data.token;
                            newAd.reward.expireSeconds = json.reward_data.expire_seconds;
                            newAd.reward.rewardIdentifier = json.reward_data.reward_identifier;

                            // values()[i] already rejects indexes past the end, so this check
                            // rejects only known enum values that come after LOGIC_ACTION_CHECK or
                            // REWARD.
                            if (newAd.reward.logicType.ordinal() > AdInfo.REWARD_LOGIC_TYPE.LOGIC_ACTION_CHECK.ordinal() ||
                                    newAd.reward.type.ordinal() > AdInfo.REWARD_TYPE.REWARD.ordinal()) {
                                throw new AFException(AFExceptionCode.NOT_SUPPORTED_IMPRESSION);
                            }

                            if (newAd.reward.type == AdInfo.REWARD_TYPE.REWARD) {
                                Context context = AFActivityManager.getInstance().getApplicationContext();
                                // A reward the device has already stored for this impression
                                // rejects the entry unless it is a test ad; the id is cleared
                                // before the throw.
                                if (AFRewardManager.hasImpression(context, newAd) == true && !newAd.isTestModeEnabled()) {
                                    newAd.impression.adImpressionId = null;

                                    throw new AFException(AFExceptionCode.REWARD_ALREADY_RECEIVED);
                                }
                            }

                            if (newAd.reward.type == AdInfo.REWARD_TYPE.REWARD) {
                                // Reward ads always carry a non-null install identifier, with an
                                // empty string standing in for a missing one.
                                if (newAd.impression.installIdentifier == null) {
                                    newAd.impression.installIdentifier = "";
                                }
                            }

                            newAd.reward.items = AFRewardManager.convertJsonToRewardItem(json.reward_data.in_app_items);
                        }

                        if (newAd.viewData.viewType == AFGlobal.DEFAULT_VIEW_TYPE.WEB) {
                            // A web view ad is kept only if its HTML exists and contains
                            // "action/back"; any other view type skips this check.
                            boolean isValidHtmlCode = !(newAd.impression.htmlCode == null || newAd.impression.htmlCode.contains("action/back") == false);
                            if (isValidHtmlCode == false) {
                                throw new AFException(AFExceptionCode.INVALID_ADREQEST_IMPRESSION);
                            }
                        }

                        // Counts only kept entries, so view indexes stay contiguous: the third
                        // kept ad gets 2 even if an earlier entry was dropped.
                        newAd.content.viewIndex = this.impressions.size();
                        this.impressions.add(newAd);
                    } catch (AFException e) {
                        if (isCache() == false) {
                            AFGlobal.onExceptionCaught(e);
                        }
                    } catch (Exception e) {
                        if (isCache() == false) {
                            AFGlobal.onExceptionCaught(new AFException(e));
                        }
                    }
                }
            }

            // Covers a reply with no impressions array as well as one where every entry was
            // dropped.
            if (this.impressions.size() == 0) {
                throw new AFException(AFExceptionCode.INVALID_ADREQEST_IMPRESSION);
            }
        }
    }

    /**
     * Gson mapping of the ad reply, with field names matching the JSON keys exactly. Absent blocks
     * stay null, and the code above checks the optional ones before reading them.
     */
    public static class ImpressionJson {
        public Auth auth;

        private class Auth {
            private String access_token;
        }

        public Cache cache;

        private class Cache {
            private boolean disable_cache_flag;
            private boolean logic_flag;
        }

        private Error error;

        private static class Error {
            private int type;
            private String message;
            /**
             * -1 stands for "no timer given", because Gson leaves this initializer in place when
             * the key is missing.
             */
            private int retry_timer_milliseconds = -1;
        }

        public List<Impression> impressions;

        public class Impression {
            private AdImpression ad_impression;

            public class AdImpression {
                private int id;
                private String ad_type;
                private String click_url;
                private String image_url;
                private String html_code;
                private String install_identifier;
                private boolean logic_flag;
                private boolean disable_cache_flag;
                private long expire_seconds;
            }

            private FrameData frame_data;

            public class FrameData {
                private String frame_color;
                private int bar_height;
                private boolean bar_title_image_flag;
            }

            private class ClickableArea {
                private Area action;
                private Area close;
            }

            private class Area {
                private int x;
                private int y;
                private int w;
                private int h;
            }

            private ViewData view_data;

            public class ViewData {
                private int view_type;
                private boolean override_close_mode_flag;
                private int auto_close_timer;
                private int content_size_type_index;

                private ClickableArea clickable_area;

                private CloseMode close_mode;

                private class CloseMode {
                    private boolean display_close_btn_flag;
                    private boolean bg_flag;
                }
            }

            public ActionData action_data;

            public class ActionData {
                public String action_type;
                public String action_token;
                /**
                 * This field is not read here; the whole entry is handed to
                 * AFPurchaseManager.generatePromotionPurchase.
                 */
                public PurchaseJson action_target_purchase;
            }

            public TestData test_data;

            public class TestData {
                public int test_group_type_id;
                public String test_token;
                public long expire_seconds;
            }

            private RewardData reward_data;

            public class RewardData {
                private int reward_logic_type;
                private int reward_type;
                private String token;
                private long expire_seconds;
                private String reward_identifier;
                /**
                 * Converted to reward items by AFRewardManager.convertJsonToRewardItem once the
                 * reward checks pass.
                 */
                private List<RewardItemJson> in_app_items;
            }
        }
    }

    /**
     * Shape of an entry's action_target_purchase object.
     */
    public static class PurchaseJson {
        public int discount_type_id;
        public double discount_value;
        public String name;
        public String currency_code;
        public String unique_value;
        public String security_token;
    }

    /**
     * Shape of each element of a reward's in_app_items list.
     */
    public static class RewardItemJson {
        public String name;
        public String unique_value;
        public int quantity;
        public String security_token;
    }
}
