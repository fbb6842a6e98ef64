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

    /** True when name stands in the comma-separated list of ro.vendor.gamepad.profile. */
    public static boolean listed(String name) {
        return ("," + SystemProperties.get("ro.vendor.gamepad.profile", "") + ",").contains("," + name + ",");
    }

    public static boolean isDeepTriggerPad() { return listed("deep_trigger"); }
    public static boolean isClampedTriggerPad() { return listed("clamped_trigger"); }
    public static boolean isClampedTriggerPadV2() { return listed("clamped_trigger_v2"); }
    public static boolean isShortTriggerPad() { return listed("short_trigger"); }
    public static boolean isEvenTriggerPad() { return listed("even_trigger"); }
    public static boolean isRaisedCenterPad() { return listed("raised_center"); }
    public static boolean isRaisedCenterPadV2() { return listed("raised_center_v2"); }
    public static boolean isCompactTriggerPad() { return listed("compact_trigger"); }
    public static boolean isCompactTriggerPadV2() { return listed("compact_trigger_v2"); }
    public static boolean isLongTriggerPad() { return listed("long_trigger"); }
    public static boolean isLongTriggerPadV2() { return listed("long_trigger_v2"); }
    public static boolean isMidTriggerPad() { return listed("mid_trigger"); }
    public static boolean isLowTriggerPad() { return listed("low_trigger"); }
    public static boolean isHighThresholdPad() { return listed("high_threshold"); }
    public static boolean usesAlternatePath() { return listed("alternate_path"); }
    public static boolean usesSensorArray() { return listed("sensor_array"); }
    public static boolean supportsDeviceSelection() { return listed("device_selection"); }
    public static boolean usesNonlinearTriggers() { return listed("nonlinear_triggers"); }
    public static boolean hasLargeStickFrame() { return listed("large_stick_frame"); }
}
