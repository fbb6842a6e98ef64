package com.ro.factorytest;

import android.os.SystemProperties;

/**
 * Build-wide settings of the factory-test app.
 */
public class Const {
    /** Names the kind of build: stick_only and stick_only_v2 calibrate the sticks alone. */
    private static final String BUILD_PROPERTY = "ro.vendor.factorytest.build";

    public static boolean isStickOnlyBuild() {
        return "stick_only".equals(SystemProperties.get(BUILD_PROPERTY));
    }

    public static boolean isStickOnlyBuildV2() {
        return "stick_only_v2".equals(SystemProperties.get(BUILD_PROPERTY));
    }
}
