package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI device API, which no served package holds: it has only the call the
 * game makes, and there is no backlight to set here.
 */
public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
