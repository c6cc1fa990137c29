package consent;

import android.content.Context;

import com.common.common.utils.SharedPreferencesUtil;

/**
 * The consent answers the app's consent flow keeps in preferences; in UMP mode Google's UMP
 * keeps them instead, in the IABTCF preferences.
 */
public class ConsentChecker {

    public static boolean isUmpMode() {
        return SharedPreferencesUtil.getInstance().getBoolean("consent_ump_mode", false);
    }

    public static boolean isInEea() {
        return SharedPreferencesUtil.getInstance().getBoolean("consent_in_eea", false);
    }

    public static boolean hasConsentForDataUsage(Context ctx) {
        return SharedPreferencesUtil.getInstance().getBoolean("consent_data_usage", false);
    }

    public static boolean hasConsentForAdsPersonalization(Context ctx) {
        return SharedPreferencesUtil.getInstance().getBoolean("consent_ads_personalization", false);
    }
}
