/*
 * A shared instance that answers two things: the app's channel, which is empty when the settings
 * file names none, and the device's default locale as a string such as en_US.
 */
package com.common.common.utils;

import com.common.common.LocalConfig;

import java.util.Locale;

public class AppChannelHelper {

    private static final AppChannelHelper instance = new AppChannelHelper();

    public static AppChannelHelper getInstance() {
        return instance;
    }

    /** The channel named in the local settings file. */
    public String getChannel() {
        return LocalConfig.getString("channel", "");
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }
}
