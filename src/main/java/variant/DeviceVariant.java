package variant;

import device.DeviceProfile;

/**
 * The pad's variant, named in the same list as its profile (system property
 * ro.vendor.gamepad.profile), read at each call.
 */
public class DeviceVariant {
    private static boolean is(String name) {
        return DeviceProfile.listed("ro.vendor.gamepad.profile", name);
    }

    public static boolean isCenteredVariant() { return is("centered"); }
    public static boolean isHighCenterVariant() { return is("high_center"); }
    public static boolean isHighCenterVariantV2() { return is("high_center_v2"); }
    public static boolean isMidCenterVariant() { return is("mid_center"); }
    public static boolean isOffsetCenterVariant() { return is("offset_center"); }
}
