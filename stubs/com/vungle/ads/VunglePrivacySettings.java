// Stand-in for the Vungle SDK's privacy settings: logs the GDPR status it is given.
package com.vungle.ads;

import android.util.Log;

public class VunglePrivacySettings {

    public static void setGDPRStatus(boolean optIn, String consentMessageVersion) {
        Log.i("Vungle", "gdpr " + optIn + " " + consentMessageVersion);
    }
}
