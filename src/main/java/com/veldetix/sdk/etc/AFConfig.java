/*
 * Holds the SDK's process-wide settings in one eagerly created static instance: the API key, test
 * mode, a server-supplied config of timeouts and animation durations, user custom parameters with
 * per-day change tracking, and an in-app purchase count. Values are saved through
 * AFSharedPreference whenever AFActivityManager can supply an application context. When it cannot,
 * changes stay in memory, flagged or queued, and the restore methods merge them with the stored
 * values once a context exists. Each custom-parameter change notifies AFGlobal and starts a timer
 * that later asks AFRequestManager for a profile update.
 */
package com.veldetix.sdk.etc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.packet.AFSessionPacket;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFSharedPreference;
import com.veldetix.sdk.util.AFTimer;
import com.veldetix.sdk.view.AFActivityManager;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

@SuppressLint("UseSparseArrays")
public class AFConfig {
    /**
     * Eager singleton that every static accessor reads and writes; the private constructor
     * prevents any second instance.
     */
    static AFConfig instance = new AFConfig();

    /**
     * The seven defaults below are returned by the duration getters when no config is loaded or
     * the config's matching field is 0.
     */
    private final static long kDefaultConnectionTimeoutInterval = 11000; // 연결하는데 소요하는 시간에 대한 Timeout 값
    private final static long kDefaultMessageTimeoutInterval = 10000; // 일반 전문 하나를 보내는데 소요되는 시간에 대한 Timeout 값
    private final static long kDefaultContentTimeoutInterval = 5000; // (속도가 느린 3G 에서) 이미지를 다운받는데 소요되는 시간에 대한 Timeout 값
    private final static long kDefaultCustomParamsTimerInterval = 10000; // 커스텀파라미터가 세팅된 후, updateProfile 을 호출하는데 걸리는 시간 값
    private final static long kDefaultDelayAnimationDuration = 250;
    private final static long kDefaultShowAnimationDuration = 300;
    private final static long kDefaultCloseAnimationDuration = 300;

    /**
     * Preference keys for the config JSON, the custom parameter map, the per-day change map and
     * the restore flag; renaming one leaves data already saved under the old key unread.
     */
    private static final String CONFIG_KEY = "fresca_config";
    private static final String CUSTOM_PARAM_KEY = "custom_parameters";
    private static final String STICKINESS_CUSTOM_PARAM_KEY = "stickiness_custom_parameters";
    private static final String NEED_RESTORE_FLAG_KEY = "restore_flag";

    private static final String PURCHASE_COUNT_KEY = "purchase_count";

    private boolean isTestMode;
    private String apiKey = null;
    /**
     * Becomes true when no custom parameters were ever stored or the persisted restore flag is
     * set; restoreCustomParameters(Context) recomputes it.
     */
    private boolean needRestore = false;

    // Custom Parameters
    private Map<String, Object> customParameters = new HashMap<String, Object>();

    // Timer for custom parameters
    AFTimer customParameterTimer = new AFTimer();
    /**
     * Values set while no application context was available; restoreCustomParameters(Context)
     * applies them over the stored map and empties this queue.
     */
    private Map<String, Object> changedCustomParameters = new HashMap<String, Object>();

    // Stickiness Custom Parameters
    private Map<String, HashMap<Integer, Long>> stickinessCustomParameters = new HashMap<String, HashMap<Integer,Long>>();

    /**
     * Server config parsed by Gson; while it is null every duration getter returns its default and
     * no stickiness list exists.
     */
    private AFSessionPacket.SessionJson.Config config = null;

    // In-App Purchase count
    private int inAppPurchaseCount = 0;
    /**
     * Set when the purchase count changed without a context, so restoreInAppPurchaseCount writes
     * the memory value instead of loading the stored one.
     */
    private boolean changedInAppPurchaseCountFlag = false;

    @Deprecated
    private boolean isInAppPurchasedUser = false;

    private AFConfig() { }

    public static void setApiKey(String key) {
        instance.apiKey = key;
    }
    public static String getApiKey() { return instance.apiKey; }

    public static boolean isTestMode() {
        return instance.isTestMode;
    }

    public static void setTestMode(boolean testMode) {
        instance.isTestMode = testMode;
    }

    public static boolean needRestore() {
        return instance.needRestore;
    }

    /**
     * Updates the flag in memory and persists it when a context exists;
     * restoreCustomParameters(Context) reads the persisted flag back.
     */
    public static void setNeedRestore(boolean _value) {
        instance.needRestore = _value;

        Context context = AFActivityManager.getInstance().getApplicationContext();
        if(context != null) {
            AFSharedPreference.putBoolean(context, NEED_RESTORE_FLAG_KEY, _value);
        }
    }

    /**
     * Loads the JSON saved by updateConfig. A missing key or any parse failure leaves config null,
     * so the duration getters fall back to their defaults.
     */
    public static void restoreConfig(Context context) {
        try {
            final String saved_config = AFSharedPreference.getString(context, CONFIG_KEY);
            if (saved_config != null) {
                final Gson gson = new Gson();
                instance.config = gson.fromJson(saved_config, AFSessionPacket.SessionJson.Config.class);
            } else {
                instance.config = null;
            }
        } catch(Exception e) {
            instance.config = null;
        }
    }

    /**
     * Writes the JSON before installing the object, so restoreConfig finds the same config on a
     * later start, then prunes the per-day map against the new stickiness list. Any exception
     * clears the in-memory config, even if the JSON was already written.
     */
    public static void updateConfig(Context context, AFSessionPacket.SessionJson.Config config){
        synchronized (AFConfig.class) {
            try {
                Gson gson = new Gson();
                String saved_config = gson.toJson(config);
                AFSharedPreference.putString(context, CONFIG_KEY, saved_config);
                instance.config = config;

                // check stickiness custom parameters
                AFConfig.checkStickinessCustomParameters();
            } catch(Exception e) {
                instance.config = null;
            }
        }
    }

    /**
     * 가장 마지막으로 다른 connection timeout 시간
     * 이 값은 update 된 config 값이 없을 때만 사용된다.
     * @return Connection ConnectionTimeout Interval Value
     */
    public static long getConnectionTimeoutInterval() {
        // A value of 0 counts as unset: connection_timeout_milliseconds 0 returns 11000, while
        // 8000 returns 8000. The other duration getters follow the same rule.
        return (instance.config != null && instance.config.request_data.connection_timeout_milliseconds != 0) ?
                instance.config.request_data.connection_timeout_milliseconds : kDefaultConnectionTimeoutInterval;
    }

    /**
     * 일반 전문 하나를 보내는데 소요되는 시간
     * 이 값은 update 된 config 값이 없을 때만 사용된다.
     * @return 일반 전문 하나를 보내는데 소요되는 MessageTimeout Interval Value
     */
    public static long getMessageTimeoutInterval() {
        return (instance.config != null && instance.config.request_data.message_timeout_milliseconds != 0) ?
                instance.config.request_data.message_timeout_milliseconds : kDefaultMessageTimeoutInterval;
    }

    /**
     * 이미지 다운받는데 소요되는 시간
     * 이 값은 update 된 config 값이 없을 때만 사용된다.
     * @return 이미지 다운받는데 소요되는 ContentTimeout Interval Value
     */
    public static long getContentTimeoutInterval() {
        return (instance.config != null && instance.config.request_data.content_timeout_milliseconds != 0) ?
                instance.config.request_data.content_timeout_milliseconds : kDefaultContentTimeoutInterval;
    }

    /**
     * 커스텀파라미터가 세팅된 후, updateProfile 을 호출하는데 걸리는 시간 값
     * 이 값은 update 된 config 값이 없을 때만 사용된다.
     * @return 커스텀파라미터가 세팅된 후, updateProfile 을 호출하는데 걸리는 CustomParamsTimerInterval Value
     */
    public static long getCustomParamsTimerInterval() {
        return (instance.config != null && instance.config.request_data.custom_params_timer_milliseconds != 0) ?
                instance.config.request_data.custom_params_timer_milliseconds : kDefaultCustomParamsTimerInterval;
    }

    public static long getDelayAnimationDuration() {
        return (instance.config != null && instance.config.view_data.delay_animation_duration_milliseconds != 0) ?
                instance.config.view_data.delay_animation_duration_milliseconds : kDefaultDelayAnimationDuration;
    }

    public static long getShowAnimationDuration() {
        return (instance.config != null && instance.config.view_data.show_animation_duration_milliseconds != 0) ?
                instance.config.view_data.show_animation_duration_milliseconds : kDefaultShowAnimationDuration;
    }

    public static long getCloseAnimationDuration() {
        return (instance.config != null && instance.config.view_data.close_animation_duration_milliseconds != 0) ?
                instance.config.view_data.close_animation_duration_milliseconds : kDefaultCloseAnimationDuration;
    }

    /**
     * Null means the server sent no list; setCustomParameterObject then records daily changes for
     * every numeric key, and checkStickinessCustomParameters prunes nothing.
     */
    public static List<String> getStickinessCustomParameters() {
        return (instance.config != null && instance.config.stickiness_custom_parameters != null) ?
                instance.config.stickiness_custom_parameters : null;
    }

    public static void restoreCustomParameters(Context context) {
        synchronized (AFConfig.class) {
            // needRestore is true when nothing was ever stored under the custom parameter key or
            // the persisted restore flag is set.
            instance.needRestore = !AFSharedPreference.hasKey(context, CUSTOM_PARAM_KEY) || AFSharedPreference.getBoolean(context, NEED_RESTORE_FLAG_KEY);

            // putAll merges the stored values over any in-memory values with the same key, and the
            // queued changes below are then applied over the stored ones, so edits made before the
            // context existed win. Daily changes counted before the context existed are added to
            // the stored ones.
            instance.customParameters.putAll(AFSharedPreference.getMap(context, CUSTOM_PARAM_KEY));
            // A key absent from memory takes the stored day map as it is; otherwise stored and
            // in-memory counts for the same day are summed, e.g. stored 5 plus in-memory 2 gives
            // 7, and days present only in memory are kept.
            for (Map.Entry<String, HashMap<Integer, Long>> stored : AFSharedPreference.get2DepthMap(context, STICKINESS_CUSTOM_PARAM_KEY).entrySet()) {
                HashMap<Integer, Long> dailyMap = instance.stickinessCustomParameters.get(stored.getKey());
                if (dailyMap == null) {
                    instance.stickinessCustomParameters.put(stored.getKey(), stored.getValue());
                    continue;
                }
                for (Map.Entry<Integer, Long> day : stored.getValue().entrySet()) {
                    Long counted = dailyMap.get(day.getKey());
                    dailyMap.put(day.getKey(), day.getValue() + (counted == null ? 0 : counted));
                }
            }

            // Queued values overwrite stored ones; removing each entry through the iterator
            // empties the queue so they are not applied twice.
            if(instance.changedCustomParameters.size() > 0) {
                Iterator<Map.Entry<String, Object>> iterator = instance.changedCustomParameters.entrySet().iterator();

                while (iterator.hasNext())
                {
                    Map.Entry<String, Object> pairs = iterator.next();
                    instance.customParameters.put(pairs.getKey(), pairs.getValue());
                    AFLogger.d("recover - changedCustomParameters = " + pairs.getKey() + " : " + pairs.getValue());
                    iterator.remove();
                }
                instance.changedCustomParameters.clear();
            }

            // Writes the merged maps back so the stored and in-memory state match.
            saveCustomParameters(context);
        }
    }

    /**
     * Server values fill only keys that have no local value, so a local value always wins. Entries
     * go straight into the map, so, unlike setCustomParameterObject, no daily change is recorded
     * and no update timer starts.
     */
    public static void restoreCustomParameters(Map<String, Object> hash) {
        if(hash == null || hash.size() == 0) {
            AFLogger.d("restoreCustomParameters : nothing to restore");
            return;
        }

        synchronized (AFConfig.class) {
            Iterator<Map.Entry<String, Object>> iter = hash.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();

                String key = entry.getKey();
                Object value = entry.getValue();

                Object _value = instance.customParameters.get(key);
                if( _value == null ) {
                    instance.customParameters.put(key, value);
                    AFLogger.d("restoreCustomParameters from server : key = " + key + ", value = " + value);
                }
            }

            // Without a context the merged values stay only in memory; they are not added to the
            // pending queue.
            Context context = AFActivityManager.getInstance().getApplicationContext();
            if(context != null) {
                saveCustomParameters(context);
            }
        }
    }

    /**
     * Writes the value map and the per-day change map together, so the two stored copies stay in
     * step.
     */
    public static void saveCustomParameters(Context context) {
        AFSharedPreference.putMap(context, CUSTOM_PARAM_KEY, instance.customParameters);
        AFSharedPreference.put2DepthMap(context, STICKINESS_CUSTOM_PARAM_KEY, instance.stickinessCustomParameters);
    }

    /**
     * Reads the current value as a long, counting a missing or non-Long/Integer value as 0, adds
     * the delta and stores the sum through setCustomParameterObject so daily tracking and the
     * timer apply; e.g. 3 incremented by 2 stores 5 and records +2 for today. Static synchronized
     * locks AFConfig.class, the same monitor as the inner block, so the lock is simply re-entered.
     */
    public static synchronized void incrCustomParameter(String key, long changedValue) {
        synchronized (AFConfig.class) {
            long currentValue = 0;

            Object oldObj = instance.customParameters.get(key);
            if (oldObj != null) {
                if (oldObj instanceof Long || oldObj instanceof Integer) {
                    currentValue = ((Number) oldObj).longValue();
                }
            }

            currentValue += changedValue;

            setCustomParameterObject(key, currentValue);

            if (AFConfig.isTestMode()) {
                AFLogger.i_ex("incrCustomParameter(" + key + "," + changedValue + "), currentValue = " + currentValue);
            }
        }
    }

    public static synchronized void incrCustomParameter(int key, long changedValue) {
        incrCustomParameter(Integer.toString(key), changedValue);
    }

    /**
     * Every setCustomParameter overload delegates to setCustomParameterObject; int keys become
     * their decimal string, so 7 and "7" name the same parameter.
     */
    public static void setCustomParameter(String key, long value) {
        setCustomParameterObject(key, value);

        if (AFConfig.isTestMode()) {
            AFLogger.i_ex("setCustomParameter(" + key + "," + value + ")");
        }
    }

    public static synchronized void setCustomParameter(int key, long value) {
        setCustomParameterObject(Integer.toString(key), value);

        if (AFConfig.isTestMode()) {
            AFLogger.i_ex("setCustomParameter(" + key + "," + value + ")");
        }
    }

    public static void setCustomParameter(String key, boolean value) {
        setCustomParameterObject(key, value);

        if (AFConfig.isTestMode()) {
            AFLogger.i_ex("setCustomParameter(" + key + "," + value + ")");
        }
    }

    public static void setCustomParameter(int key, boolean value) {
        setCustomParameterObject(Integer.toString(key), value);

        if (AFConfig.isTestMode()) {
            AFLogger.i_ex("setCustomParameter(" + key + "," + value + ")");
        }
    }

    public static synchronized void setCustomParameterObject(String key, Object value) {
        synchronized (AFConfig.class) {
            Object oldValue = null;

            // The unchanged check compares references with ==, not equals, so it returns early
            // only when the identical object is stored again.
            if(instance.customParameters.get(key) != null) {
                oldValue = instance.customParameters.get(key);

                if (oldValue == value) {
                    return;
                }
            }

            instance.customParameters.put(key, value);

            // Only Long or Integer values produce a daily change: the difference from the previous
            // number, taken as 0 if absent or non-numeric. For example, 10 replaced by 7 records
            // -3, and a first value of 4 records +4. It is recorded when the server list is absent
            // or contains the key.
            if(value instanceof Long || value instanceof Integer) {
                if(oldValue == null || (!(oldValue instanceof Long) && !(oldValue instanceof Integer))) {
                    oldValue = 0L;
                }

                final long changedValue = ((Number) value).longValue() - ((Number) oldValue).longValue();

                List<String> stickinessCustomParameterList = getStickinessCustomParameters();
                if (stickinessCustomParameterList == null) {
                    putStickinessCustomParameter(key, changedValue);
                } else if(stickinessCustomParameterList.contains(key)) {
                    putStickinessCustomParameter(key, changedValue);
                }
            }

            // With no context the value is queued for restoreCustomParameters(Context) instead of
            // being saved.
            final Context context = AFActivityManager.getInstance().getApplicationContext();
            if(context != null)
            {
               saveCustomParameters(context);
            } else {
                instance.changedCustomParameters.put(key, value);
            }

            // AFGlobal is notified for every stored change, including ones that were only queued.
            AFGlobal.onLogicValueChanged();

            // A delay starts only when the timer is not already running, so changes made during
            // the interval (10000 ms unless the config sets another value) share one
            // requestUpdateProfile call.
            if(!instance.customParameterTimer.isRunning()) {
                AFLogger.d("customParameterTimer is starting :: " + AFUserProfile.getInstance().getDeviceMarketAppId());
                instance.customParameterTimer.start(AFConfig.getCustomParamsTimerInterval(), new TimerTask() {
                    @Override
                    public void run() {
                        // The request is posted to the current activity's UI thread; if there is
                        // no activity, the timer is stopped and no update is sent for these
                        // changes.
                        final Activity activity = AFActivityManager.getInstance().getActivity();
                        if (activity == null) {
                            instance.customParameterTimer.stop();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AFLogger.d("customParameterTimer is done :: " + AFUserProfile.getInstance().getDeviceMarketAppId());
                                    // Stopping before the request lets the next parameter change
                                    // start a fresh delay.
                                    instance.customParameterTimer.stop();
                                    AFRequestManager.getInstance().requestUpdateProfile();
                                }

                            });
                        }
                    }
                });
            }
            else {
                AFLogger.d("customParameterTimer is ignored :: " + AFUserProfile.getInstance().getDeviceMarketAppId());
            }
        }
    }

    /**
     * Adds the delta to today's total for the key, creating the key's day map on first use. Static
     * synchronized takes the same AFConfig.class lock as the callers' blocks.
     */
    public static synchronized void putStickinessCustomParameter(String key, long changedValue) {
        AFLogger.d("putStickinessCustomParameter: key = " + key + ", changedValue = " + changedValue);

        SimpleDateFormat df = new SimpleDateFormat("yyMMdd", new Locale("en_US"));
        Date today = new Date();
        // Today's bucket key is the yyMMdd date in the device's default time zone parsed as an
        // int, so each calendar day gets one bucket.
        Integer todayKey = Integer.parseInt(df.format(today));

        HashMap<Integer, Long> dailyMap = instance.stickinessCustomParameters.get(key);
        if(dailyMap == null) {
            dailyMap = new HashMap<Integer, Long>();
        }

        long oldValue = 0;
        if (dailyMap.containsKey(todayKey)) {
            oldValue = dailyMap.get(todayKey);
        }

        long currentValue = oldValue + changedValue;
        dailyMap.put(todayKey, currentValue);

        instance.stickinessCustomParameters.put(key, dailyMap);
    }

    /**
     * With a server list, drops keys not in it and keeps only today's bucket for listed keys. For
     * example, a listed key with buckets for yesterday and today keeps only today. It saves only
     * when something was removed and a context exists. Without a list it does nothing.
     */
    public static void checkStickinessCustomParameters() {
        synchronized (AFConfig.class) {
            List<String> stickinessCustomParameterList = getStickinessCustomParameters();
            if (stickinessCustomParameterList != null) {
                AFLogger.d("stickinessCustomParameters = " + stickinessCustomParameterList + ", size = " + stickinessCustomParameterList.size());

                boolean isChanged = false;
                SimpleDateFormat df = new SimpleDateFormat("yyMMdd", new Locale("en_US"));
                Date today = new Date();
                Integer todayKey = Integer.parseInt(df.format(today));

                AFLogger.d("checkStickinessCustomParameter Start : todayKey = " + todayKey + ", size = " + instance.stickinessCustomParameters.entrySet().size());
                // Removals go through the iterators, since removing through the map during
                // iteration would throw ConcurrentModificationException.
                Iterator<Map.Entry<String, HashMap<Integer, Long>>> iter = instance.stickinessCustomParameters.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, HashMap<Integer, Long>> entry = iter.next();
                    String key = entry.getKey();

                    if (!stickinessCustomParameterList.contains(key)) {
                        AFLogger.d("Remove key = " + key);
                        iter.remove();
                        isChanged = true;
                    } else {
                        HashMap<Integer, Long> dailyMap = instance.stickinessCustomParameters.get(key);
                        if (dailyMap != null) {
                            Iterator<Map.Entry<Integer, Long>> dayIter = dailyMap.entrySet().iterator();
                            while (dayIter.hasNext()) {
                                Map.Entry<Integer, Long> dayEntry = dayIter.next();
                                Integer dateKey = dayEntry.getKey();

                                if (!dateKey.equals(todayKey)) {
                                    AFLogger.d("Remove daily vlaue : key = " + key + " dateKey = " + dateKey);
                                    dayIter.remove();
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }

                if (isChanged) {
                    Context context = AFActivityManager.getInstance().getApplicationContext();
                    if(context != null) {
                        saveCustomParameters(context);
                    }
                }
                AFLogger.d("checkStickinessCustomParameter Done : todayKey = " + todayKey + ", size = " + instance.stickinessCustomParameters.entrySet().size());
            } else {
                AFLogger.d("checkStickinessCustomParameters skipped");
            }
        }
    }

    public static long getCustomParameter(String key) {
        return getLongCustomParameter(key);
    }

    /**
     * Returns 0 for a missing key and for any value that is not Long or Integer, so a stored
     * boolean reads as 0.
     */
    public static long getLongCustomParameter(String key) {
        return (instance.customParameters.get(key) != null && (instance.customParameters.get(key) instanceof Long || instance.customParameters.get(key) instanceof Integer)) ? ((Number) instance.customParameters.get(key)).longValue() : 0;
    }

    public static long getCustomParameter(int key) {
        return getCustomParameter(Integer.toString(key));
    }

    /**
     * Missing or non-Boolean values read as false.
     */
    public static boolean getBooleanCustomParameter(String key) {
        return (instance.customParameters.get(key) != null && instance.customParameters.get(key) instanceof Boolean) ? (Boolean) instance.customParameters.get(key) : false;
    }

    public static boolean getBooleanCustomParameter(int key) {
        return getBooleanCustomParameter(Integer.toString(key));
    }

    /**
     * True for any stored value of any type, so a key set to false or 0 still counts as present.
     */
    public static boolean hasCustomParameter(String key) {
        return instance.customParameters.get(key) != null;
    }

    public static boolean hasCustomParameter(int key) {
        return hasCustomParameter(Integer.toString(key));
    }

    /**
     * Returns the live map, not a copy; edits through it skip saving, daily tracking and the
     * update timer.
     */
    public static Map<String, Object> getCustomParameterMap() {
        return instance.customParameters;
    }

    public static Map<String, HashMap<Integer, Long>> getStickinessCustomParameterMap() {
        return instance.stickinessCustomParameters;
    }

    /**
     * Clears values and the pending queue but leaves the per-day change map and any running timer
     * untouched; the stored copy is overwritten only when a context is passed.
     */
    public static void resetCustomParameters(Context context) {
        instance.customParameters.clear();
        instance.changedCustomParameters.clear();
        if(context != null) {
            saveCustomParameters(context);
        }

        AFGlobal.onLogicValueChanged();
    }

    public static void stopCustomParameterTimer() {
        AFLogger.d("customParameterTimer is stopped :: " + AFUserProfile.getInstance().getDeviceMarketAppId());
        instance.customParameterTimer.stop();
    }

    /**
     * If the count changed while no context existed, the memory value wins and is written out;
     * otherwise the stored count replaces memory.
     */
    public static void restoreInAppPurchaseCount(Context context) {
        synchronized(AFConfig.class) {
            if(instance.changedInAppPurchaseCountFlag) {
                AFLogger.d("recover - changedInAppPurchaseCountFlag = " + instance.inAppPurchaseCount);
                AFConfig.saveInAppPurchaseCount(context);

                instance.changedInAppPurchaseCountFlag = false;
            } else {
                instance.inAppPurchaseCount = AFSharedPreference.getInt(context, PURCHASE_COUNT_KEY);
            }
        }
    }

    public static void saveInAppPurchaseCount(Context context) {
        AFSharedPreference.putInt(context, PURCHASE_COUNT_KEY, instance.inAppPurchaseCount);
    }

    /**
     * 유저가 인앱 결재를 한 횟수 지정
     * @param count 인앱 결재 하거나 유료 상품을 구매한 횟수
     */
    public static synchronized void setInAppPurchaseCount(int count) {
        // Only a real change persists and notifies; with no context the flag makes
        // restoreInAppPurchaseCount write this value later instead of loading the stored one.
        int currentCount = getInAppPurchaseCount();

        if(currentCount != count) {
            instance.inAppPurchaseCount = count;

            final Context context = AFActivityManager.getInstance().getApplicationContext();
            if(context != null)
            {
                saveInAppPurchaseCount(context);
            } else {
                instance.changedInAppPurchaseCountFlag = true;
            }

            AFGlobal.onLogicValueChanged();
        }
    }

    /**
     * 인앱 결재를 한 횟수를 리턴
     */
    public static int getInAppPurchaseCount() {
        return instance.inAppPurchaseCount;
    }

    /**
     * 인앱 결재/ 횟수 0
     */
    public static void resetInAppPurchaseCount(Context context) {
        // Because the flag is cleared, a null context means restoreInAppPurchaseCount will later
        // load the stored count over this 0.
        instance.inAppPurchaseCount = 0;
        instance.changedInAppPurchaseCountFlag = false;
        if(context != null) {
            saveInAppPurchaseCount(context);
        }

        AFGlobal.onLogicValueChanged();
    }

    /**
     * 해당 유저가 유료 상품을 구매했으면 true, 구매한 적이 없으면 false
     */
    @Deprecated
    public static void setIsInAppPurchasedUser(boolean isInAppPurchasedUser) {
        // Kept in memory only; nothing writes it to preferences.
        instance.isInAppPurchasedUser = isInAppPurchasedUser;
    }

    /**
     * 해당 유저가 유료 상품을 구매했으면 true, 구매한 적이 없으면 false
     * @deprecated
     */
    @Deprecated
    public static boolean isInAppPurchasedUser() {
        return instance.isInAppPurchasedUser;
    }
}
