package device;

import android.os.SystemProperties;

/**
 * The pad's profile: each predicate is true when its name stands in the comma-separated list of
 * system property ro.vendor.gamepad.profile, read at each call. The paths are the folders and
 * files of the stored calibration.
 */
public class DeviceProfile {
    public static final String defaultDir = "/data/vendor/gamepad/default";
    public static final String defaultFile = defaultDir + "/calibration.txt";
    public static final String centeredDir = "/data/vendor/gamepad/centered";
    public static final String centeredFile = centeredDir + "/calibration.txt";
    public static final String secondaryDir = "/data/vendor/gamepad/secondary";
    public static final String secondaryFile = secondaryDir + "/calibration.txt";
    public static final String alternateDir = "/data/vendor/gamepad/alternate";
    public static final String alternateFile = alternateDir + "/calibration.txt";

    /** True when name stands in the comma-separated list of the given system property. */
    public static boolean listed(String property, String name) {
        return ("," + SystemProperties.get(property, "") + ",").contains("," + name + ",");
    }

    private static boolean is(String name) {
        return listed("ro.vendor.gamepad.profile", name);
    }

    public static boolean isDeepTriggerPad() { return is("deep_trigger"); }
    public static boolean isClampedTriggerPad() { return is("clamped_trigger"); }
    public static boolean isClampedTriggerPadV2() { return is("clamped_trigger_v2"); }
    public static boolean isShortTriggerPad() { return is("short_trigger"); }
    public static boolean isEvenTriggerPad() { return is("even_trigger"); }
    public static boolean isRaisedCenterPad() { return is("raised_center"); }
    public static boolean isRaisedCenterPadV2() { return is("raised_center_v2"); }
    public static boolean isCompactTriggerPad() { return is("compact_trigger"); }
    public static boolean isCompactTriggerPadV2() { return is("compact_trigger_v2"); }
    public static boolean isLongTriggerPad() { return is("long_trigger"); }
    public static boolean isLongTriggerPadV2() { return is("long_trigger_v2"); }
    public static boolean isMidTriggerPad() { return is("mid_trigger"); }
    public static boolean isLowTriggerPad() { return is("low_trigger"); }
    public static boolean isHighThresholdPad() { return is("high_threshold"); }
    public static boolean usesAlternatePath() { return is("alternate_path"); }
    public static boolean usesSensorArray() { return is("sensor_array"); }
    public static boolean supportsDeviceSelection() { return is("device_selection"); }
    public static boolean usesNonlinearTriggers() { return is("nonlinear_triggers"); }
    public static boolean hasLargeStickFrame() { return is("large_stick_frame"); }
}
