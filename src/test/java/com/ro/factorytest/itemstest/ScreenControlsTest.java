package com.ro.factorytest.itemstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ro.factorytest.R;
import com.ro.mapping.base.protocol.InputEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenControlsTest extends ScreenTestSupport {
    private static final int GREEN_FILL = 0xFF00C000;
    private static final int STICK_DOT = 0xFF1565C0;

    private ProgressBar bar(int id) {
        return activity.findViewById(id);
    }

    /** True when the bar shows the green drawable. */
    private boolean green(int id) {
        LayerDrawable layers = (LayerDrawable) bar(id).getProgressDrawable();
        if (!(layers.findDrawableByLayerId(android.R.id.progress) instanceof ClipDrawable)) return false;
        ClipDrawable fill = (ClipDrawable) layers.findDrawableByLayerId(android.R.id.progress);
        return fill.getDrawable() instanceof GradientDrawable shape
                && shape.getColor() != null && shape.getColor().getDefaultColor() == GREEN_FILL;
    }

    private static double[] sample(double lx, double ly, double rx, double ry, double l2, double r2) {
        return new double[]{lx, ly, rx, ry, l2, r2, 0, 0, 0, 0, 0, 0};
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void liveReadoutShowsRawValuesBarsAndSticks() throws Exception {
        open("");
        feed(sample(100, 200, 300, 400, 900000, 800000));

        assertEquals("Left raw: X 100, Y 200", text(R.id.txt_left_center_values));
        assertEquals("Right raw: X 300, Y 400", text(R.id.txt_right_center_values));
        assertEquals(80, bar(R.id.progress_l2).getProgress());
        assertFalse(green(R.id.progress_l2));
        assertEquals(100, bar(R.id.progress_r2).getProgress());
        assertTrue(green(R.id.progress_r2));

        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
        axes.setAxisValue(MotionEvent.AXIS_X, 1f);
        axes.setAxisValue(MotionEvent.AXIS_RZ, -1f);
        long now = SystemClock.uptimeMillis();
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{axes},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));

        // Left dot pushed right, right dot pushed up, both off the centre.
        assertDot(R.id.widget_left_stick, 1, 0);
        assertDot(R.id.widget_right_stick, 0, -1);
    }

    private void assertDot(int id, int x, int y) {
        View widget = activity.findViewById(id);
        Bitmap picture = Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(picture));
        float cx = widget.getWidth() / 2f;
        float cy = widget.getHeight() / 2f;
        float travel = (Math.min(cx, cy) - 4) * 0.8f;
        assertEquals(STICK_DOT, picture.getPixel((int) (cx + x * travel), (int) (cy + y * travel)));
        assertNotEquals(STICK_DOT, picture.getPixel((int) cx, (int) cy));
    }

    @Test
    public void barFormulaFollowsProfileAndTurnsGreenAbove80() throws Exception {
        // profile, L2 sample, R2 sample, L2 percent, R2 percent
        Object[][] table = {
                {"", 900000.0, 895000.0, 80, 82},
                {"compact_trigger", 420.0, 500.0, 80, 83},
                {"high_threshold", 1025.0, 1000.0, 50, 46},
                {"nonlinear_triggers", 1000.0, 1000.0, 26, 69},
        };
        for (Object[] row : table) {
            restoreStatics();
            open((String) row[0]);
            feed(sample(0, 0, 0, 0, (Double) row[1], (Double) row[2]));
            assertEquals(row[0] + " L2", row[3], bar(R.id.progress_l2).getProgress());
            assertEquals(row[0] + " R2", row[4], bar(R.id.progress_r2).getProgress());
            assertEquals(row[0] + " L2 green", (Integer) row[3] > 80, green(R.id.progress_l2));
            assertEquals(row[0] + " R2 green", (Integer) row[4] > 80, green(R.id.progress_r2));
            close();
        }
    }

    @Test
    public void holdingL2OrR2LightsItsKeyHint() {
        open("");
        View l2 = activity.findViewById(R.id.tv_key_a);
        View r2 = activity.findViewById(R.id.tv_key_b);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2));
        assertTrue(l2.isPressed());
        assertFalse(r2.isPressed());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2));
        assertTrue(r2.isPressed());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L2));
        assertFalse(l2.isPressed());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R2));
        assertFalse(r2.isPressed());
    }

    @Test
    public void helpLinksOpenThatSticksHelpWhileNoRunIsActive() {
        open("");
        click(R.id.txt_left_help);
        AlertDialog left = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(left.isShowing());
        assertEquals(activity.getString(R.string.help_left), shadowOf(left).getMessage().toString());
        left.dismiss();

        click(R.id.txt_right_help);
        AlertDialog right = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.help_right), shadowOf(right).getMessage().toString());
        right.dismiss();

        click(R.id.btn_left_start);
        click(R.id.txt_left_help);
        assertEquals(right, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Touch-downs at the given times after start. */
    private void taps(long start, long... times) {
        for (long time : times) {
            MotionEvent down = MotionEvent.obtain(start, start + time, MotionEvent.ACTION_DOWN, 10, 10, 0);
            activity.dispatchTouchEvent(down);
            MotionEvent up = MotionEvent.obtain(start, start + time + 1, MotionEvent.ACTION_UP, 10, 10, 0);
            activity.dispatchTouchEvent(up);
        }
        idle();
    }

    @Test
    public void sixQuickTapsOpenTheDeviceDialogOnDeviceSelectionPads() {
        open("device_selection");
        long start = SystemClock.uptimeMillis();
        taps(start, 0, 700, 1400, 2100, 2800, 3500);
        assertNull("taps over more than 2 s open nothing", ShadowAlertDialog.getLatestAlertDialog());

        taps(start, 6000, 6100, 6200, 6300, 6400);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        taps(start, 6500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        RadioGroup devices = dialog.findViewById(R.id.group_devices);
        assertTrue("the pad's current device is checked", ((RadioButton) devices.getChildAt(0)).isChecked());

        devices.getChildAt(1).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, pad.getSelectedDevice());
        assertFalse(dialog.isShowing());

        // Closing the dialog starts the count again.
        taps(start, 6600, 6700, 6800, 6900, 7000);
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        taps(start, 7100);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(((RadioButton) ((RadioGroup) again.findViewById(R.id.group_devices)).getChildAt(1)).isChecked());
        again.dismiss();
    }

    @Test
    public void tapsOpenNothingOnOtherPads() {
        open("");
        taps(SystemClock.uptimeMillis(), 0, 100, 200, 300, 400, 500, 600);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void screenTakesPadKeysUntilPauseAndEndsOnStop() throws Exception {
        open("");
        for (String key : new String[]{"HOME", "M1", "M2"}) assertTrue(key, pad.dispatchInputEvent(new InputEvent(key)));
        assertTrue("key A is swallowed", activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));

        int sent = pad.getSentCalibrationData().size();
        controller.pause();
        assertFalse(pad.dispatchInputEvent(new InputEvent("HOME")));
        assertFalse(pad.isMappingEnabled());
        assertEquals(sent + 1, pad.getSentCalibrationData().size());
        assertEquals(0, pad.getSentCalibrationData().get(sent).code);

        controller.stop();
        controller = null;
        assertTrue(activity.isFinishing());
        Thread.sleep(30);
        assertFalse("the poll loop has ended", pad.awaitSamplesRead(100));
    }
}
