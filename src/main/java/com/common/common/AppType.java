/*
 * The two kinds of app the local settings file may name.
 */
package com.common.common;

public enum AppType {
    SDK,
    GAME
}
