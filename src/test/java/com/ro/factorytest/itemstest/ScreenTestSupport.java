/*
 * Base class for the calibration screen tests. It resets the screen's non-final static fields to
 * the values they had when the class loaded. It drives the shared pad by queueing raw samples and
 * waiting until the screen's poll loop has read them. It also sends keys and clicks and reads text
 * back. Each test runs in this order: startClean, then open, then feed, key or click, then
 * endScreen.
 */
package com.ro.factorytest.itemstest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import device.DeviceProfile;
import gamepad.GamepadDevice;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens the calibration screen with its whole lifecycle against the stand-in pad and closes it
 * after each test. The screen's static fields outlive an instance, so each test starts from their
 * first values; the calibration files that a test makes are removed.
 */
abstract class ScreenTestSupport {
    /**
     * One pad object is shared by every test and by the screen, so startClean resets its device
     * and mapping flags.
     */
    static final GamepadDevice pad = GamepadDevice.getInstance();
    /**
     * Every calibration file path the profile names; all are deleted before and after each test.
     */
    static final String[] FILES = {
            DeviceProfile.defaultFile, DeviceProfile.centeredFile, DeviceProfile.secondaryFile, DeviceProfile.alternateFile};
    /** The eight pushes of a stick run in step order, as x and y directions. */
    static final double[][] PUSHES = {{-1, 0}, {1, 0}, {0, 1}, {0, -1}, {-1, 1}, {-1, -1}, {1, 1}, {1, -1}};
    /** Taken before any screen opens, as the first test class loads. */
    private static final Map<Field, Object> FIRST_STATICS = readStatics();

    ActivityController<GamepadCalibrationActivity> controller;
    GamepadCalibrationActivity activity;

    /**
     * Reads every static, non-final field of the screen by reflection. An int[] is cloned so that
     * later writes into the live array cannot change the snapshot.
     */
    private static Map<Field, Object> readStatics() {
        Map<Field, Object> values = new HashMap<>();
        try {
            for (Field field : GamepadCalibrationActivity.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    Object value = field.get(null);
                    values.put(field, value instanceof int[] ? ((int[]) value).clone() : value);
                }
            }
        } catch (IllegalAccessException e) {
            // Runs while the static initialiser builds FIRST_STATICS, so an access failure stops
            // the class from loading rather than failing one test.
            throw new AssertionError(e);
        }
        return values;
    }

    static void restoreStatics() throws IllegalAccessException {
        for (Map.Entry<Field, Object> entry : FIRST_STATICS.entrySet()) {
            Object value = entry.getValue();
            // Clones again, so a test that writes into the restored array leaves the snapshot
            // intact for the next test.
            entry.getKey().set(null, value instanceof int[] ? ((int[]) value).clone() : value);
        }
    }

    /**
     * Reads the current value of one static field of the screen; a name that does not exist throws
     * NoSuchFieldException.
     */
    static Object staticField(String name) throws ReflectiveOperationException {
        Field field = GamepadCalibrationActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Before
    public void startClean() throws Exception {
        // Must run before open builds a new screen, so the screen starts from the first static
        // values and not from an earlier test's state.
        restoreStatics();
        // Deletes files an earlier test saved, so the new screen does not load that test's
        // calibration.
        removeFiles();
        pad.setSelectedDevice(0);
        pad.setMappingEnabled(true);
    }

    @After
    public void endScreen() throws Exception {
        // JUnit runs this after a failed test too, so the screen is stopped and its files are
        // removed whatever the outcome.
        close();
        removeFiles();
    }

    static void removeFiles() {
        // The result of delete is ignored, so a file that was never written is not an error.
        for (String file : FILES) new File(file).delete();
    }

    /** Opens the screen on a pad with the given profile list ("" for the default pad). */
    void open(String profile) {
        // Set before the activity is built, so the value is already in place during the lifecycle
        // that setup runs: create, start, resume and visible.
        ShadowSystemProperties.override("ro.vendor.gamepad.profile", profile);
        controller = Robolectric.buildActivity(GamepadCalibrationActivity.class).setup();
        activity = controller.get();
        // Runs the tasks that the lifecycle posted to the main looper.
        idle();
    }

    /** Pauses and stops the screen, so its poll loop ends before another screen reads samples. */
    void close() throws InterruptedException {
        // Does nothing when no screen is open, as when a test never called open or already closed
        // it.
        if (controller == null) return;
        controller.pause().stop();
        controller = null;
        // A fixed wait, not a handshake; it gives the loop time to finish its current read.
        Thread.sleep(30);
    }

    static void idle() {
        // Runs the main-looper tasks that are due now, which includes anything the poll loop
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Queues the samples, waits until the poll loop has handled them and lets its posts run. */
    static void feed(double[]... samples) throws InterruptedException {
        pad.addSamples(samples);
        // Waits up to 20 s; if the loop has not read the samples by then, the test fails with this
        // message.
        assertTrue("the poll loop read the samples", pad.awaitSamplesRead(20000));
        idle();
    }

    void key(int keyCode) {
        // A down event and an up event are sent as a pair, then the posts they cause are run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    void click(int id) {
        // The click listener runs at once, but anything it posts waits until the next idle.
        activity.findViewById(id).performClick();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int textColor(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    /** A sample with the given axes of one stick (0 left, 1 right); triggers at rest. */
    static double[] stick(int stickIdx, double x, double y) {
        // All 12 axes start at 0, so the other stick, both triggers and the sensor triples read as
        // rest.
        double[] sample = new double[12];
        // Stick 0 fills indices 0 and 1, and stick 1 fills indices 2 and 3.
        sample[stickIdx * 2] = x;
        sample[stickIdx * 2 + 1] = y;
        return sample;
    }

    static double[] trigger(int triggerIdx, double value) {
        double[] sample = new double[12];
        // Trigger 0 writes index 4 (L2) and trigger 1 writes index 5 (R2).
        sample[4 + triggerIdx] = value;
        return sample;
    }

    /**
     * A whole stick run: eight pushes of the given size, each followed by a hold at the centre,
     * then two circles reaching reachX and reachY from the centre, and a last sample at rest.
     */
    static double[][] stickRun(int stickIdx, double cx, double cy, double push, double reachX, double reachY) {
        List<double[]> run = new ArrayList<>();
        for (double[] direction : PUSHES) {
            // For example, centre (0, 0) with push 0.5 gives (-0.5, 0) first. Each push plus its
            // 31 holds makes 32 samples, so the pushes take 256 samples; the two circles and the
            // rest sample bring the run to 265.
            run.add(stick(stickIdx, cx + direction[0] * push, cy + direction[1] * push));
            for (int i = 0; i < 31; i++) run.add(stick(stickIdx, cx, cy));
        }
        for (int circle = 0; circle < 2; circle++) {
            // Each circle visits left, +y, right and -y, giving four samples.
            run.add(stick(stickIdx, cx - reachX, cy));
            run.add(stick(stickIdx, cx, cy + reachY));
            run.add(stick(stickIdx, cx + reachX, cy));
            run.add(stick(stickIdx, cx, cy - reachY));
        }
        run.add(stick(stickIdx, cx, cy));
        return run.toArray(new double[0][]);
    }

    /** A whole trigger run: 40 samples pressed, then 40 released. */
    static double[][] triggerRun(int triggerIdx, double pressed, double released) {
        double[][] run = new double[80][];
        // Samples 0 to 39 hold the pressed value and samples 40 to 79 hold the released value.
        for (int i = 0; i < 80; i++) run[i] = trigger(triggerIdx, i < 40 ? pressed : released);
        return run;
    }

    /** The saved calibration file as key=value lines. */
    static Map<String, String> savedFile(String path) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(new File(path).toPath())) {
            String[] pair = line.split("=");
            // When a key appears twice, the later line wins.
            values.put(pair[0], pair[1]);
        }
        return values;
    }
}
