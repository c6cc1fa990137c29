/*
 * Sends analytics events and user properties to Firebase Analytics, pulls Firebase Remote Config
 * values on a timed refresh loop, turns push messages into app commands, and sets Firebase consent
 * flags. firebaseInit must run first: until it creates the analytics instance, event and property
 * calls do nothing, and setDMAConsent dereferences it. fcmInit creates the list of handled message
 * ids, and both receive methods go through handleCmMessage, which drops repeats and passes CM_*
 * payloads on as a JSON intent. fireConfigInit starts a fetch cycle that reschedules itself on the
 * thread's Handler.
 */
package app.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.common.common.BaseActivityHelper;
import com.common.common.LocalConfig;
import com.common.common.UserApp;
import com.common.common.UserAppHelper;
import com.common.common.utils.AppChannelHelper;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.utils.CommonStringUtils;
import com.common.common.utils.LogHelper;
import com.common.route.statistic.firebase.FirebaseProvider;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import consent.ConsentChecker;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseProviderImp implements FirebaseProvider {

    /**
     * Ids of push messages already processed; stays null until fcmInit runs, and while null every
     * incoming message is ignored.
     */
    private List<String> handledMessageIds;
    private boolean testMode = false;
    private FirebaseAnalytics analytics;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Set from the Boolean result of a successful fetchAndActivate.
     */
    private boolean activated = false;
    /**
     * Guards against overlapping fetches; set before the request starts and cleared in its
     * completion listener.
     */
    private boolean fetching = false;
    /**
     * Minimum Remote Config fetch interval in seconds (1800 = 30 minutes), read once when
     * fireConfigInit builds the settings.
     */
    public long fetchInterval = 1800;
    /**
     * Consecutive failed fetches; a success or the eleventh failure puts it back to 0.
     */
    private int retryCount = 0;
    /**
     * Character that marks a granted purpose in a TCF purpose-consent string.
     */
    private char matchChar = '1';

    private void logDebug(String log) {
        LogHelper.debug("COM-FirebaseProvider",log);
    }

    private void logInfo(String log) {
        LogHelper.info("COM-FirebaseProvider",log);
    }

    @Override
    public void firebaseInit(Context act){
        // The instance is created only once, so repeated init calls keep the same analytics
        // object.
        if(analytics == null) {
            analytics = FirebaseAnalytics.getInstance(act);
        }
        logInfo("firebase 初始化完成");
        //用户基础属性
        this.setUserProperty("channel", AppChannelHelper.getInstance().getChannel());
        this.setUserProperty("local", AppChannelHelper.getInstance().getLocale());
        // The user id comes from the device utilities and is sent each time init runs.
        analytics.setUserId(DevicesUtils.getUserId());
    }


    @Override
    public void onEventBundle(String event_id, Bundle bundle) {
        // Calls made before firebaseInit are dropped silently rather than queued.
        if(analytics == null){
            return;
        }
        //事件上报
        analytics.logEvent(event_id,bundle);
        logDebug("firebase上报事件event_id：" + event_id + " 数据:" + bundle);
    }

    @Override
    public void onEventMap(String event_id, Map<String, Object> obj) {
        // Copies the map into a Bundle by runtime type; entries with null values are skipped, so
        // an empty or null map logs the event with no parameters.
        Bundle bundle = new Bundle();

        if (obj != null) {
            for (String key : obj.keySet()) {

                Object valueObj = obj.get(key);

                // Only the first leading underscore is removed, so "_level" is sent as "level" and
                // "__x" as "_x".
                if(key.startsWith("_")){
                    key = key.replaceFirst("_" , "" )  ;
                }

                if (valueObj != null) {
                    if (valueObj instanceof Integer) {
                        bundle.putInt(key, CommonStringUtils.toInt(valueObj));
                    } else if (valueObj instanceof Long) {
                        bundle.putLong(key, CommonStringUtils.toLong(valueObj));
                    } else if (valueObj instanceof Double) {
                        bundle.putDouble(key,CommonStringUtils.toDouble(valueObj));
                    } else if (valueObj instanceof Float) {
                        bundle.putFloat(key,CommonStringUtils.toFloat(valueObj));
                    } else if (valueObj instanceof Boolean) {
                        bundle.putBoolean(key, CommonStringUtils.toBoolean(valueObj));
                    }else if(valueObj instanceof String){
                        bundle.putString(key, CommonStringUtils.toStringOrDefault(valueObj,"unknow"));
                    }else{
                        bundle.putString(key, CommonStringUtils.toStringOrDefault(valueObj,"unknow"));
                    }
                }
            }
        }

        this.onEventBundle(event_id,bundle);
    }


    @Override
    public boolean isValidFCMBundle(Bundle bundle) {
        // A null bundle throws inside keySet(), and the catch turns that into false.
        try{
            return  bundle.keySet().contains("google.message_id");
        }catch (Exception e){

        }
        return false;
    }

    @Override
    public void receiveMessageFromBundle(Bundle bundle) {
        LogHelper.debug("COM-FirebaseProvider","receiveMessageFromBundle");
        if(!isValidFCMBundle(bundle)){
            return;
        }
        // Concatenating with "" yields the text "null" instead of failing if the id value is null.
        String message_id = "" + bundle.get("google.message_id");

        Map<String, String> data = new HashMap<>();
        data.put("google.message_id",message_id);

        String CM_TYPE = (String)bundle.get("CM_TYPE");
        String CM_ACTION = (String)bundle.get("CM_ACTION");
        String CM_DATAFEILD = (String)bundle.get("CM_DATAFEILD");

        if (CM_TYPE != null) {
            data.put("CM_TYPE",CM_TYPE);
        }

        if (CM_ACTION != null) {
            data.put("CM_ACTION",CM_ACTION);
        }

        if (CM_DATAFEILD != null) {
            data.put("CM_DATAFEILD", CM_DATAFEILD);
        }

        handleCmMessage(data);

        HashMap<String, Object> params = new HashMap<>();
        params.put("type","fcm");
        // This path is for messages delivered through a launch bundle, which is why it is reported
        // as "inactive" while the RemoteMessage path reports "active".
        params.put("appState","inactive");
        BaseActivityHelper.onNewEvent("cm_message", params, new int[]{1});
    }


    @Override
    public void receiveMessageFromRemoteMessage(Object message) {
        LogHelper.debug("COM-FirebaseProvider","receiveMessageFromRemoteMessage");
        RemoteMessage remoteMessage = (RemoteMessage) message;
        String message_id = remoteMessage.getMessageId();
        // Without a message id there is no key for de-duplication, so the message is dropped.
        if(message_id == null){
            return;
        }
        Map<String, String> remoteData = remoteMessage.getData();
        Map<String, String> data = new HashMap<>();
        data.put("google.message_id",message_id);

        String CM_TYPE = remoteData.get("CM_TYPE");
        String CM_ACTION = remoteData.get("CM_ACTION");
        String CM_DATAFEILD = remoteData.get("CM_DATAFEILD");

        if (CM_TYPE != null) {
            data.put("CM_TYPE",CM_TYPE);
        }

        if (CM_ACTION != null) {
            data.put("CM_ACTION",CM_ACTION);
        }

        if (CM_DATAFEILD != null) {
            data.put("CM_DATAFEILD", CM_DATAFEILD);
        }

        handleCmMessage(data);

        HashMap<String, Object> params = new HashMap<>();
        params.put("type","fcm");
        params.put("appState","active");
        BaseActivityHelper.onNewEvent("cm_message", params, new int[]{1});

    }

    @Override
    public void fcmInit() {
        // Each call starts a new empty list, which forgets every id handled so far.
        handledMessageIds = new ArrayList<>();
        String disable_fcm = BaseActivityHelper.getOnlineConfigParams("disable_fcm");
        // FCM auto-init is turned on unless the online parameter disable_fcm is exactly 1; a
        // missing or non-numeric value counts as 0.
        if(CommonStringUtils.toIntOrDefault(disable_fcm,0) != 1){
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        }
    }

    private void handleCmMessage(Map<String, String> data){

        String message_id = data.get("google.message_id");

        // The id is recorded before the payload is checked, so a message that has no CM_TYPE still
        // blocks any later copy with the same id.
        if (handledMessageIds == null || handledMessageIds.contains(message_id)) {
            return;
        } else {
            handledMessageIds.add(message_id);
        }
        // Only payloads that carry CM_TYPE become commands; action and data are optional.
        if (data.containsKey("CM_TYPE")) {
            CmMessage msg = new CmMessage();
            msg.setType(data.get("CM_TYPE"));
            if (data.containsKey("CM_ACTION")) {
                msg.setAction(data.get("CM_ACTION"));
            }
            if (data.containsKey("CM_DATAFEILD")) {
                msg.setData(data.get("CM_DATAFEILD"));
            }
            sendCmMessage(msg);
        }
    }

    @Override
    public void fireConfigInit() {
        LogHelper.debug("Fireconfig", "init begin");
        // Only the first call sets up Remote Config and starts the fetch loop; later calls just
        // log.
        if (remoteConfig == null) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            // The settings are built from fetchInterval at this point, before the test-mode branch
            // changes the field.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(fetchInterval).build();
            if (testMode) {
                LogHelper.debug("Fireconfig", "测试模式生效");
                fetchInterval = 0;
            }
            remoteConfig.setConfigSettingsAsync(configSettings);
            this.tryFetchConfig();
        }
        LogHelper.debug("Fireconfig", "init end");
    }

    @Override
    public String getFireConfigValue(String key) {
        LogHelper.debug("Fireconfig", "getFireConfigValue key:" + key);
        try {
            if (remoteConfig == null) {
                return "";
            }
            // Keys with no value give an empty string; a leading "#" is removed, so "#0012" is
            // returned as "0012".
            String stringValue = remoteConfig.getString(key);
            if (TextUtils.isEmpty(stringValue)) {
                return "";
            } else if (stringValue.startsWith("#")) {
                return stringValue.substring(1);
            } else {
                return stringValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Exceptions thrown while starting a fetch are logged and swallowed, so a scheduled retry
     * cannot crash its Handler.
     */
    private void tryFetchConfig() {
        try {
            fetchConfig();
        } catch (Exception e) {
            LogHelper.debug("Fireconfig", "获取参数异常");
        }
    }


    private void fetchConfig() throws Exception {
        // A call made while a request is in flight returns at once, which stops scheduled and
        // manual calls from stacking requests.
        if (fetching) {
            LogHelper.debug("Fireconfig", "正在请求中莫急");
            return;
        }
        fetching = true;
        LogHelper.debug("Fireconfig", "开始请求");
        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {

            public void onComplete(@NonNull Task<Boolean> task) {
                // Cleared first so that the fetch scheduled below is not rejected by the guard.
                fetching = false;

                if (task.isSuccessful()) {
                    LogHelper.debug("Fireconfig", "获取谷歌在线参数成功");
                    retryCount = 0;
                    activated = task.getResult();
                    // The Handler is bound to the looper of the thread running this listener, and
                    // it schedules the next refresh 1800000 ms (30 minutes) later.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            LogHelper.debug("Fireconfig", "30分钟再同步");
                            tryFetchConfig();
                        }
                    }, 1800000);

                    LogHelper.debug("Fireconfig", "30分钟再同步");
                } else {
                    // Failures 1 to 10 retry after 5 s; the eleventh schedules a 30-minute retry
                    // and resets the count, so the next 5-second retry burst starts after that.
                    retryCount++;
                    if (retryCount <= 10) {
                        LogHelper.debug("Fireconfig", "同步失败5秒后重试，重试次数：" + retryCount);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                tryFetchConfig();
                            }
                        }, 5000);
                    } else {
                        LogHelper.debug("Fireconfig", "失败重试次数大于10次，重试次数：" + retryCount);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                tryFetchConfig();
                            }
                        }, 1800000);
                        LogHelper.debug("Fireconfig", "30分钟再同步");
                        retryCount = 0;
                    }

                    LogHelper.debug("Fireconfig", "获取谷歌在线参数 failed. exception:" + task.getException().toString());
                }

            }
        });
    }

    @Override
    public void setDMAConsent() {
        // The online parameter dma_config_switch takes precedence, and the local dmaConfigSwitch
        // (default 0) is used when it is absent; only the value 1 enables consent handling.
        boolean isOpen = CommonStringUtils.toIntOrDefault(
                BaseActivityHelper.getOnlineConfigParams(UserAppHelper.getInstance().getMainAct(), "dma_config_switch"),
                LocalConfig.getInt("dmaConfigSwitch", 0)) == 1;
        logInfo("setDMAConsent dmaConfigSwitch " + isOpen);
        if(!isOpen){
            return;
        }

        // Every flag starts as granted, so users outside the EEA, or with gdprApplies at 0, end up
        // with all four consent types GRANTED.
        boolean analytics_storage = true;
        boolean ad_storage = true;
        boolean ad_user_data = true;
        boolean ad_personalization = true;

        if (ConsentChecker.isUmpMode()) {
            // In UMP mode the IAB TCF values are read from the default SharedPreferences, where
            // the consent SDK stores them.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(UserApp.curApp());
            int gdprApplies = 0;

            try {
                gdprApplies = sharedPreferences.getInt(
                        "IABTCF_gdprApplies",
                        0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (gdprApplies != 0) {
                String purposeConsents = "";

                try {
                    purposeConsents = sharedPreferences.getString(
                            "IABTCF_PurposeConsents",
                            "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Character i of the string is purpose i+1: "1100000000" grants analytics and ad
                // storage but denies user data and personalization, while ten '1's grant all four.
                analytics_storage = isFirstConsentGranted(purposeConsents);
                ad_storage = hasFirstTwoConsent(purposeConsents);
                ad_user_data = hasDataConsent(purposeConsents);
                ad_personalization = isFullConsent(purposeConsents);

                logDebug("UMP in eea consent result = " + purposeConsents);
            } else {
                logDebug("UMP not In eea ");
            }
        } else if (ConsentChecker.isInEea()) {
            // Without UMP, data-usage consent sets analytics, ad storage and ad user data
            // together, and personalization is set on its own.
            analytics_storage = ConsentChecker.hasConsentForDataUsage(UserApp.curApp());
            ad_user_data = analytics_storage;
            ad_storage = analytics_storage;

            ad_personalization = ConsentChecker.hasConsentForAdsPersonalization(UserApp.curApp());

            logDebug("GDPR In eea " +
                    "hasConsentForDataUsage = " + analytics_storage +
                    ", hasConsentForAdsPersonalization = " + ad_personalization
            );
        } else {
            logDebug("GDPR Not in eea " +
                    "hasConsentForDataUsage ");
        }

        logDebug(
                "firebase switch " +
                        "analytics_storage = " + analytics_storage +
                        " ad_storage = " + ad_storage +
                        " ad_user_data = " + ad_user_data +
                        " ad_personalization = " + ad_personalization);
        EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        consentSettings.put(
                FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
                analytics_storage ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        consentSettings.put(
                FirebaseAnalytics.ConsentType.AD_STORAGE,
                ad_storage ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        consentSettings.put(
                FirebaseAnalytics.ConsentType.AD_USER_DATA,
                ad_user_data ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        consentSettings.put(
                FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,
                ad_personalization ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        // Relies on firebaseInit having created analytics; collection is switched on after consent
        // is applied.
        analytics.setConsent(consentSettings);
        analytics.setAnalyticsCollectionEnabled(true);
    }

    @Override
    public void setUserProperty(String key,String value){
        if(analytics == null){
            return;
        }
        //首次赋值时同时保存到本地
        if(TextUtils.isEmpty(SharedPreferencesUtil.getInstance().getString(key,""))){
            analytics.setUserProperty(key, value);

            SharedPreferencesUtil.getInstance().setString(key,value);
            logDebug("firebase设置用户属性：" + key + " 数据:" + value);
        }else{
            //预发布临时上报
            analytics.setUserProperty(key, value);
            logDebug("firebase设置用户属性之前本地不存在，预发布临时开放上报" + key + " 数据:" + value);
        }
    }

    private boolean hasFirstTwoConsent(String purposes) {
        return matchesPattern(purposes, new int[]{0, 1}, 2);
    }

    private boolean isFirstConsentGranted(String purposes) {
        return matchesPattern(purposes, new int[]{0}, 1);
    }

    /**
     * Empty or too-short strings fail, and so does any listed index that is not matchChar;
     * minLength must be larger than the highest index.
     */
    private boolean matchesPattern(String purposes, int[] indexes, int minLength) {
        if (TextUtils.isEmpty(purposes)) {
            return false;
        }

        if (purposes.length() < minLength) {
            return false;
        }

        for (int i : indexes) {
            if (purposes.charAt(i) != matchChar) {
                return false;
            }
        }
        return true;
    }

    private boolean hasDataConsent(String purposes) {
        // Needs purposes 1, 2, 7, 9 and 10 and at least ten characters.
        return matchesPattern(purposes, new int[]{0, 1, 6, 8, 9}, 10);
    }

    private boolean isFullConsent(String purposes) {
        // Needs purposes 1, 2, 3, 4, 7, 9 and 10, which is the strictest check and drives ad
        // personalization.
        return matchesPattern(purposes, new int[]{0, 1, 2, 3, 6, 8, 9}, 10);
    }

    /**
     * Holds the CM_* fields of one push message between handleCmMessage and sendCmMessage.
     */
    static class CmMessage {
        private String type;
        private String data;
        private String action;

        public CmMessage() {
        }

        public String getType() {
            return this.type;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setData(String data) {
            this.data = data;
        }

        public String getData() {
            return this.data;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getAction() {
            return this.action;
        }

    }

    private void sendCmMessage(CmMessage msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            // On Android, putting a null value removes the key, so an absent action or data field
            // is left out of the JSON.
            jsonObject.put("CM_TYPE", msg.getType());
            jsonObject.put("CM_ACTION", msg.getAction());
            jsonObject.put("CM_DATAFEILD", msg.getData());

            String jsonmessage = jsonObject.toString();
            LogHelper.debug("COM-FirebaseProvider","==jsonmessage=="+jsonmessage);

            // The JSON string is handed to the app as its global intent payload for the command to
            // be handled.
            BaseActivityHelper.setGlobeIntent(jsonmessage);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
