package com.ro.factorytest.itemstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.ro.factorytest.R;

import device.DeviceProfile;
import gamepad.GamepadDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CalibrationRunsTest extends ScreenTestSupport {

    @Test
    public void leftStickRunOnDefaultPad() throws Exception {
        open("");
        click(R.id.btn_left_start);
        double[][] run = stickRun(0, 850000, 850000, 300000, 320000, 310000);

        feed(run[0]);
        assertEquals("Let go and leave it at rest", text(R.id.txt_step_hint));
        feed(Arrays.copyOfRange(run, 1, 32));
        assertEquals("Push the stick fully left, then let go", text(R.id.txt_step_hint));
        feed(Arrays.copyOfRange(run, 32, run.length));

        assertEquals(-1, activity.calibrationMode);
        assertEquals("Left stick: X max 1170000, X min 530000, Y max 1160000, Y min 540000, centre 850000 / 850000",
                text(R.id.txt_left_stick_values));
        assertEquals("Left range: X 320000, Y 310000", text(R.id.txt_left_max_values));
        assertEquals(Color.GREEN, textColor(R.id.txt_left_max_values));
    }

    @Test
    public void rightStickRunByR3OnZeroCentredPad() throws Exception {
        open("deep_trigger");
        key(KeyEvent.KEYCODE_BUTTON_THUMBR);
        assertEquals(1, activity.calibrationMode);

        feed(stickRun(1, 0, 0, 700, 1200, 1100));

        assertEquals(-1, activity.calibrationMode);
        assertEquals("Right stick: X max 1200, X min -1200, Y max 1100, Y min -1100, centre 0 / 0",
                text(R.id.txt_right_stick_values));
        assertEquals("Right range: X 1200, Y 1100", text(R.id.txt_right_max_values));
        assertEquals(Color.GREEN, textColor(R.id.txt_right_max_values));
    }

    @Test
    public void rangeCheckDefaultFailsOnlyWhenBothShortStrictOnEither() throws Exception {
        // high_center keeps the default check: one short range still passes.
        open("high_center");
        click(R.id.btn_left_start);
        feed(stickRun(0, 1930, 1900, 700, 800, 1200));
        assertEquals("Left range: X 800, Y 1200", text(R.id.txt_left_max_values));
        assertEquals(Color.GREEN, textColor(R.id.txt_left_max_values));

        click(R.id.btn_left_start);
        feed(stickRun(0, 1930, 1900, 700, 800, 900));
        assertEquals(Color.RED, textColor(R.id.txt_left_max_values));
        assertEquals(Color.RED, saveColour());
        close();

        // deep_trigger checks strictly: one short range fails.
        restoreStatics();
        open("deep_trigger");
        click(R.id.btn_left_start);
        feed(stickRun(0, 0, 0, 700, 800, 1200));
        assertEquals(Color.RED, textColor(R.id.txt_left_max_values));
        assertEquals(Color.RED, saveColour());
    }

    private int saveColour() {
        return ((ColorDrawable) activity.findViewById(R.id.btn_save).getBackground()).getColor();
    }

    @Test
    public void l2RunByButtonStoresExtremesThresholdAndSpan() throws Exception {
        ShadowSystemProperties.override("persist.vendor.debug.calibration", "debug");
        open("compact_trigger");
        feed(trigger(0, 1000));
        assertEquals(27, ((ProgressBar) activity.findViewById(R.id.progress_l2)).getProgress());

        click(R.id.btn_l2_start);
        feed(triggerRun(0, 300, 1700));
        assertEquals(-1, activity.calibrationMode);
        feed(trigger(0, 1000));
        // threshold 1700 x 0.95 and span (1700 - 300) x 0.9 now shape the bar
        assertEquals(48, ((ProgressBar) activity.findViewById(R.id.progress_l2)).getProgress());

        click(R.id.btn_save);
        Map<String, String> saved = savedFile(DeviceProfile.centeredFile);
        assertEquals("1700.0", saved.get("l2_max"));
        assertEquals("300.0", saved.get("l2_min"));
    }

    @Test
    public void nonlinearPadCountsThePressByTheBarPercent() throws Exception {
        open("nonlinear_triggers");
        click(R.id.btn_l2_start);
        // The press step reads the percent that the bar's update on the UI thread leaves, so each
        // sample's update lands before the next sample.
        for (double[] sample : triggerRun(0, 100, 1200)) feed(sample);
        assertEquals(2, activity.calibrationMode);
        feed(trigger(0, 1200));
        assertEquals(-1, activity.calibrationMode);
    }

    @Test
    public void r2RunByR1StoresExtremes() throws Exception {
        ShadowSystemProperties.override("persist.vendor.debug.calibration", "debug");
        open("deep_trigger");
        key(KeyEvent.KEYCODE_BUTTON_R1);
        assertEquals(3, activity.calibrationMode);
        feed(triggerRun(1, 300, 1600));
        assertEquals(-1, activity.calibrationMode);

        click(R.id.btn_save);
        Map<String, String> saved = savedFile(DeviceProfile.centeredFile);
        assertEquals("1600.0", saved.get("r2_max"));
        assertEquals("300.0", saved.get("r2_min"));
    }

    @Test
    public void triggerRunByButtonAfterAnotherKeepsOnlyItsOwnExtremes() throws Exception {
        ShadowSystemProperties.override("persist.vendor.debug.calibration", "debug");
        open("deep_trigger");
        click(R.id.btn_l2_start);
        feed(triggerRun(0, 100, 1700));
        click(R.id.btn_r2_start);
        feed(triggerRun(1, 300, 1600));

        click(R.id.btn_save);
        Map<String, String> saved = savedFile(DeviceProfile.centeredFile);
        assertEquals("100.0", saved.get("l2_min"));
        assertEquals("1700.0", saved.get("l2_max"));
        assertEquals("300.0", saved.get("r2_min"));
        assertEquals("1600.0", saved.get("r2_max"));
    }

    /** A sample of one stick with its sensor triple (a, b, c). */
    private static double[] sensorSample(int stickIdx, double x, double y, double a, double b, double c) {
        double[] sample = stick(stickIdx, x, y);
        sample[6 + 3 * stickIdx] = a;
        sample[7 + 3 * stickIdx] = b;
        sample[8 + 3 * stickIdx] = c;
        return sample;
    }

    /**
     * Eight pushes with holds whose sensor centre is 33000 / 32900, then two circles through the
     * eight directions; direction i reads (33768, 32768, 34768 + 100 i), so the largest scale is
     * 1000 / 2000.
     */
    private static double[][] sensorRun(int stickIdx) {
        int[] angles = {180, 135, 90, 45, 0, 315, 270, 225};
        List<double[]> run = new ArrayList<>();
        for (double[] direction : PUSHES) {
            run.add(sensorSample(stickIdx, direction[0] * 1200, direction[1] * 1200, 32768, 32768, 32768));
            for (int i = 0; i < 31; i++) run.add(sensorSample(stickIdx, 0, 0, 33000, 32900, 32768));
        }
        for (int circle = 0; circle < 2; circle++) {
            for (int i = 0; i < 8; i++) {
                double angle = Math.toRadians(angles[i]);
                run.add(sensorSample(stickIdx, 1250 * Math.cos(angle), 1250 * Math.sin(angle), 33768, 32768, 34768 + 100 * i));
            }
        }
        run.add(sensorSample(stickIdx, 0, 0, 33000, 32900, 32768));
        return run.toArray(new double[0][]);
    }

    @Test
    public void sensorArrayRunsSendClearCentreAndDerivedValues() throws Exception {
        open("high_threshold,sensor_array");
        int before = pad.getSentCalibrationData().size();
        click(R.id.btn_left_start);
        feed(sensorRun(0));
        key(KeyEvent.KEYCODE_BUTTON_THUMBR);
        feed(sensorRun(1));

        List<GamepadDevice.Sent> sent = pad.getSentCalibrationData();
        sent = sent.subList(before, sent.size());
        int[][] codeAndCount = {{1, 0}, {2, 2}, {3, 29}, {5, 0}, {6, 2}, {7, 29}};
        assertEquals(codeAndCount.length, sent.size());
        int[] derived = {272, 5952, 8574, 15892, 39757};
        for (int i = 0; i < sent.size(); i++) {
            GamepadDevice.Sent call = sent.get(i);
            assertEquals(codeAndCount[i][0], call.code);
            assertEquals(codeAndCount[i][1], call.count);
            if (call.count > 0) {
                assertEquals(33000, call.data[0]);
                assertEquals(32900, call.data[1]);
            }
            if (call.count == 29) {
                assertTrue(Arrays.toString(call.data), Arrays.equals(derived, Arrays.copyOfRange(call.data, 26, 31)));
            }
        }
        assertEquals(-1, activity.calibrationMode);

        // Neither high threshold nor device selection: the left stick fills its slots in the right
        // stick's order (90°, read as 34968, in 2..4) and its run ends.
        close();
        open("deep_trigger,sensor_array");
        click(R.id.btn_left_start);
        feed(sensorRun(0));
        assertEquals(-1, activity.calibrationMode);
        sent = pad.getSentCalibrationData();
        assertEquals(3, sent.get(sent.size() - 1).code);
        assertEquals(34968, sent.get(sent.size() - 1).data[4]);
    }

    @Test
    public void passAfterEveryRunThenSaveAndReadBack() throws Exception {
        open("");
        View save = activity.findViewById(R.id.btn_save);
        click(R.id.btn_left_start);
        feed(stickRun(0, 850000, 850000, 300000, 320000, 310000));
        key(KeyEvent.KEYCODE_BUTTON_THUMBR);
        feed(stickRun(1, 850000, 850000, 300000, 300000, 330000));
        click(R.id.btn_l2_start);
        feed(triggerRun(0, 850000, 1100000));
        assertEquals(View.GONE, save.getVisibility());
        key(KeyEvent.KEYCODE_BUTTON_R1);
        feed(triggerRun(1, 880000, 1099000));
        assertEquals(View.VISIBLE, save.getVisibility());

        pad.setMappingEnabled(false);
        key(KeyEvent.KEYCODE_BUTTON_SELECT);
        assertTrue(activity.isFinishing());
        assertTrue(pad.isMappingEnabled());
        List<String> lines = Files.readAllLines(new File(DeviceProfile.defaultFile).toPath());
        assertEquals(16, lines.size());
        Map<String, String> saved = savedFile(DeviceProfile.defaultFile);
        assertEquals("1170000.0", saved.get("left_x_max"));
        assertEquals("1180000.0", saved.get("right_y_max"));
        assertEquals("1099000.0", saved.get("r2_max"));
        close();

        open("");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_save).getVisibility());
        assertEquals("Left stick: X max 1170000, X min 530000, Y max 1160000, Y min 540000, centre 850000 / 850000",
                text(R.id.txt_left_stick_values));
        assertEquals("Right stick: X max 1150000, X min 550000, Y max 1180000, Y min 520000, centre 850000 / 850000",
                text(R.id.txt_right_stick_values));
    }

    @Test
    public void passRuleOnStickOnlyBuildWithStoredFileAndInDebug() throws Exception {
        // A stick-only build needs the two stick runs alone.
        ShadowSystemProperties.override("ro.vendor.factorytest.build", "stick_only");
        open("deep_trigger");
        View save = activity.findViewById(R.id.btn_save);
        assertEquals(View.GONE, activity.findViewById(R.id.trigger_threshold).getVisibility());
        click(R.id.btn_left_start);
        feed(stickRun(0, 0, 0, 700, 1200, 1200));
        assertEquals(View.GONE, save.getVisibility());
        click(R.id.btn_right_start);
        feed(stickRun(1, 0, 0, 700, 1200, 1200));
        assertEquals(View.VISIBLE, save.getVisibility());
        close();

        // With a stored file Save shows at once, and again after any one run.
        ShadowSystemProperties.override("ro.vendor.factorytest.build", "");
        restoreStatics();
        new File(DeviceProfile.defaultDir).mkdirs();
        Files.write(new File(DeviceProfile.defaultFile).toPath(), new byte[0]);
        open("");
        save = activity.findViewById(R.id.btn_save);
        assertEquals(View.VISIBLE, save.getVisibility());
        click(R.id.btn_l2_start);
        idle();
        assertEquals(View.GONE, save.getVisibility());
        feed(triggerRun(0, 850000, 1100000));
        assertEquals(View.VISIBLE, save.getVisibility());
        close();

        // With no file, the debug property passes from the start.
        removeFiles();
        ShadowSystemProperties.override("persist.vendor.debug.calibration", "debug");
        open("");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_save).getVisibility());
    }

    @Test
    public void eachProfilePicksItsValuesAndFile() throws Exception {
        String c = DeviceProfile.centeredFile, d = DeviceProfile.defaultFile;
        String sec = DeviceProfile.secondaryFile, alt = DeviceProfile.alternateFile;
        // profile: centerX, centerY, pushThreshold, triggerFullValue, triggerRange, passMinX, passMaxX, file
        Object[][] table = {
                {"", 850000, 850000, 300000, 1100000, 250000, 1050, 1450, d},
                {"high_center", 1930, 1900, 700, 1100000, 250000, 1050, 1450, d},
                {"high_center_v2", 1930, 1900, 700, 1100000, 250000, 1050, 1450, d},
                {"mid_center", 1200, 1200, 600, 1600, 1000, 750, 1450, d},
                {"long_trigger", 0, 0, 700, 1550, 1500, 1050, 1350, c},
                {"long_trigger_v2", 0, 0, 700, 1550, 1500, 1050, 1350, c},
                {"mid_trigger", 0, 0, 700, 1550, 1300, 1050, 1350, c},
                {"compact_trigger", 0, 0, 700, 1250, 1100, 1050, 1350, c},
                {"compact_trigger_v2", 0, 0, 700, 1250, 1100, 1050, 1350, c},
                {"nonlinear_triggers", 0, 0, 700, 1250, 1150, 1050, 1450, c},
                {"high_threshold", 0, 0, 1200, 1750, 1650, 900, 1050, c},
                {"device_selection", 0, 0, 1200, 1750, 1650, 900, 1050, sec},
                {"deep_trigger", 0, 0, 700, 1750, 1650, 1050, 1350, c},
                {"short_trigger", 0, 0, 700, 1700, 900, 1050, 1350, sec},
                {"low_trigger", 0, 0, 700, 1200, 700, 900, 1350, sec},
                {"low_trigger,alternate_path", 0, 0, 700, 1200, 700, 900, 1350, alt},
                {"even_trigger", 0, 0, 700, 1400, 1400, 1050, 1350, sec},
                {"clamped_trigger", 0, 0, 700, 1700, 900, 1050, 1350, alt},
                {"clamped_trigger_v2", 0, 0, 700, 1700, 900, 1050, 1350, alt},
                {"offset_center", 2000, 2100, 700, 1100000, 250000, 1050, 1450, d},
                {"raised_center", 1500, 1500, 600, 1600, 1000, 1100, 1450, d},
                // the first matching branch wins
                {"deep_trigger,high_center", 1930, 1900, 700, 1100000, 250000, 1050, 1450, d},
        };
        String[] fields = {"centerX", "centerY", "pushThreshold", "triggerFullValue", "triggerRange", "passMinX", "passMaxX"};
        for (Object[] row : table) {
            restoreStatics();
            open((String) row[0]);
            for (int i = 0; i < fields.length; i++) {
                assertEquals(row[0] + " " + fields[i], ((Integer) row[i + 1]).doubleValue(), (Double) staticField(fields[i]), 0);
            }
            assertEquals(row[0] + " file", row[8], staticField("calibrationFilePath"));
            close();
        }

        // getCalibrationFilePath() names the file by the pad's flags, the centred variant first.
        String[][] paths = {{"", d}, {"deep_trigger,centered", c}, {"short_trigger", sec}, {"even_trigger", sec},
                {"clamped_trigger", alt}, {"clamped_trigger_v2", alt}, {"low_trigger,alternate_path", alt}};
        for (String[] pair : paths) {
            ShadowSystemProperties.override("ro.vendor.gamepad.profile", pair[0]);
            assertEquals(pair[0], pair[1], GamepadCalibrationActivity.getCalibrationFilePath());
        }
    }
}
