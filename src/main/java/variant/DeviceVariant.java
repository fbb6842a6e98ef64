package variant;

import device.DeviceProfile;

/**
 * The pad's variant, named in the same list as its profile (system property
 * ro.vendor.gamepad.profile), read at each call.
 */
public class DeviceVariant {
    public static boolean isCenteredVariant() { return DeviceProfile.listed("centered"); }
    public static boolean isHighCenterVariant() { return DeviceProfile.listed("high_center"); }
    public static boolean isHighCenterVariantV2() { return DeviceProfile.listed("high_center_v2"); }
    public static boolean isMidCenterVariant() { return DeviceProfile.listed("mid_center"); }
    public static boolean isOffsetCenterVariant() { return DeviceProfile.listed("offset_center"); }
}
