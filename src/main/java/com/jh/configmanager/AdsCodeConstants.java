package com.jh.configmanager;

public class AdsCodeConstants {

    /** The zone code of the collapsible-banner interstitial slot. */
    public static final String ADS_CODE_INTERSTITAL5 = "INTERSTITAL5";
}
