/*
 * Runs a factory calibration screen for a gamepad's two sticks and two analog triggers, then
 * writes the measured limits to a key=value file. onStart launches a background thread running
 * runPollLoop, which reads sample arrays from GamepadDevice and hands each one to
 * routeStickSample. routeStickSample dispatches on calibrationMode either to the stick step
 * machine (processSample with detectRangeStep and recordCenterSample) or to recordTriggerSample. A
 * start button or gamepad key sets calibrationMode, and checkCalibrationComplete sets it back to
 * -1 and decides whether saving is offered. The poll thread and the UI thread share the volatile
 * step fields and the calibration maps, and view updates made from the poll thread are posted to
 * the UI thread.
 */
package com.ro.factorytest.itemstest;

import gamepad.GamepadDevice;

import input.InputEventCallback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ro.factorytest.Const;
import com.ro.factorytest.R;
import com.ro.factorytest.VTApplication;
import com.ro.factorytest.view.JoystickButton;
import com.ro.mapping.base.protocol.InputEvent;

import variant.DeviceVariant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import device.DeviceProfile;
import device.ShellCommand;

import help.HelpDialog;

/**
 * Implements View.OnClickListener so that a single onClick handles the start, save and help views
 * registered in bindClickListeners.
 */
public class GamepadCalibrationActivity extends Activity implements View.OnClickListener {
    /**
     * Directory and file used for reading and saving the calibration. They are static, so the
     * values initCalibrationConfig picks for the detected profile persist for later instances in
     * the same process.
     */
    private static String configDir = DeviceProfile.defaultDir;
    private static String calibrationFilePath = DeviceProfile.defaultFile;
    /**
     * Registered with GamepadDevice in onResume and removed in onPause; built once in the
     * constructor.
     */
    private final InputEventCallback inputCallback;
    private JoystickButton leftStick;

    private JoystickButton rightStick;

    private Button btnSave;
    private Button btnLeftStart;
    private Button btnRightStart;
    private Button btnL2Start;
    private Button btnR2Start;

    private TextView leftStickText;
    private TextView rightStickText;
    /**
     * Values being measured in this session, keyed by names such as left_x_max or l2_min.
     * loadWorkingCalibration seeds them from centerX and the saved file, the step machine updates
     * them, and saveCalibration writes them out.
     */
    private final Map<String,Double> workingCalibration = new HashMap<>();
    /**
     * Values read from the file at startup and shown unchanged by refreshLeftStickInfo and
     * refreshRightStickInfo; the calibration steps do not write to this map.
     */
    private final Map<String,Double> loadedCalibration = new HashMap<>();

    /**
     * Maps a key code to the id of the view that shows that key pressed. It is filled in the
     * static block and read by dispatchPadKey, where an unmapped key yields 0.
     */
    private static final SparseIntArray keyViewMap = new SparseIntArray();
    /**
     * Body of the background thread started in each onStart; the constructor sets it to
     * runPollLoop.
     */
    private final Runnable pollTask;
    private TextView stepHint;
    /**
     * Prompt per stick and step: row 0 for the left stick, row 1 for the right, each with ten
     * entries indexed by calibrationStep 0 to 9.
     */
    private String[][] keyLabels;
    /**
     * Text shown by updateStepText while holdPhase is set, and by resetStepPrompt.
     */
    private String stepPrompt;
    /**
     * Trigger-step texts, indexed through stepIndex; showStepLabel clamps larger indexes to the
     * last entry.
     */
    String[] stepLabels;
    /**
     * Stick centre and thresholds in raw sample units. These defaults stay only when no branch of
     * initCalibrationConfig matches, and many branches set the centre to 0. A push counts once an
     * axis is pushThreshold beyond centre, a diagonal once both axes are cornerRadius beyond it,
     * and a return once both axes are within centerTolerance.
     */
    private static double centerX   = 850000;
    private static double centerY   = 850000;
    private static double centerTolerance = 40000;
    private static double pushThreshold = 300000;
    private static double cornerRadius  = 30000;
    /**
     * Trigger reading at rest and the distance a full press moves it. Pressing lowers the raw
     * value: with 1600 and 1000, applyLeftTriggerRatio turns a sample of 800 into (1600 - 800) /
     * 1000 * 100 = 80 percent.
     */
    private static double triggerFullValue = 1100000;
    private static double triggerRange    = 250000;
    /**
     * Set by checkCalibrationComplete; the SELECT key in dispatchKeyEvent saves only while it is
     * true.
     */
    private static boolean calibrationPassed = false;
    /**
     * Linear trigger mapping used by applyLeftTriggerLinear and applyRightTriggerLinear: percent =
     * (threshold - sample) / span * 100. Profiles set starting values, and a finished trigger
     * calibration or a parsed file replaces them with 95 percent of the max and 90 percent of the
     * max-minus-min spread.
     */
    private static double l2Threshold = 1800;
    private static double r2Threshold = 1800;
    private static double l2Span = 1800;
    private static double r2Span = 1800;

    private ProgressBar leftTriggerBar;

    private ProgressBar rightTriggerBar;
    private TextView keyHintLeft;
    private TextView keyHintRight;
    private TextView leftHelpLink;
    private TextView rightHelpLink;
    private TextView leftRangeText;
    private TextView rightRangeText;
    private TextView leftRawText;
    private TextView rightRawText;

    /**
     * Pass window for the stick range checks in verifyLeftStick and verifyRightStick, plus the
     * largest allowed centre offset. Strict profiles test all of these; the others test only the
     * minimums.
     */
    private static double passMinX    = 1050;
    private static double passMaxX    = 1450;
    private static double centerLimitX  = 200;
    private static double passMinY    = 1050;
    private static double passMaxY    = 1450;
    private static double centerLimitY  = 200;

    /**
     * Per-stick buffers for sensor-array pads. Slots 0 and 1 hold the averaged centre, slots 2 to
     * 25 hold eight triples captured at eight directions during the circle step, and slots 26 to
     * 30 hold the values derived at step 9. Being public static, they keep a previous instance's
     * data until a start action zeroes them.
     */
    public static int[] leftRawData = new int[31];
    public static int[] rightRawData = new int[31];

    /**
     * Start buttons that must all be selected before a file that did not exist can be replaced. L2
     * and R2 are added only in some builds (see initViews).
     */
    private List<Button> calibrationButtons = new ArrayList<>();
    /**
     * Created with the activity on the main thread, so runnables posted here from the poll thread
     * touch views on that thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * -1 when idle, 0 for the left stick, 1 for the right stick, 2 for L2 and 3 for R2.
     * routeStickSample switches on it, and start actions are refused unless it is -1.
     */
    public volatile int calibrationMode = -1;

    /**
     * Current step: 0 to 9 for a stick and 0 to 2 for a trigger; checkCalibrationComplete puts it
     * back to 0.
     */
    volatile int calibrationStep = 0;
    /**
     * Starts at 1 and becomes 0 when loadWorkingCalibration finds that the directory or the file
     * does not exist. checkCalibrationComplete offers saving at once while it is 1.
     */
    volatile int fileState = 1;
    /**
     * Whether the current step waits for the second half of its motion. For a stick that is the
     * return to centre, and for a trigger it is the release back toward rest. It is also true for
     * the one extra sample that moves step 8 to 9.
     */
    volatile boolean holdPhase = false;
    /**
     * Cleared by a completed write in saveCalibration; checkCalibrationComplete sets it back to
     * true.
     */
    volatile boolean unsaved = true;

    /**
     * Per stick, six slots starting at stickIdx * 6: centre x, centre y, x max, x min, y max, y
     * min.
     */
    public double[] stickExtremes = new double[14];
    /**
     * Centre positions recorded at the end of each of the eight push steps 0 to 7, averaged after
     * step 7.
     */
    public double[] centerSamplesX = new double[8];
    public double[] centerSamplesY = new double[8];
    /**
     * Lowest and highest raw readings of the trigger under calibration. Each trigger start resets
     * them to 1800 and 0, so the first reading between those bounds replaces both.
     */
    public double triggerMin = 1800.0f;
    public double triggerMax = 0.0f;


    /**
     * Counts qualifying samples for the current step. Samples that miss the condition do not reset
     * it, so qualifying samples need not be consecutive. detectRangeStep zeroes it on every sample
     * it handles.
     */
    int holdCounter = 0;
    /**
     * Quarter of the current circle in step 8. Stage 0 waits for x at or below centre minus push,
     * 1 for y at or above centre plus push, 2 for x at or above centre plus push, and 3 for y at
     * or below centre minus push. Completing stage 3 adds one to circlesDone.
     */
    int circleStage = 0;
    int circlesDone = 0;
    /**
     * Last trigger percentages computed on the UI thread by the apply methods. recordTriggerSample
     * reads them for nonlinear pads, and updateProgressDrawables reads them to pick a colour.
     */
    int leftTriggerPercent = 0;
    int rightTriggerPercent = 0;
    /**
     * Stick checks failed during this activity's life; the value only goes to the log.
     */
    public int failCount = 0;



    /**
     * Ends runPollLoop's loop. onStart clears it, and onStop and saveCalibration set it.
     */
    volatile boolean stopRequested = false;

    /**
     * Copies the tag of the newly checked radio button onto its group, where applySelectedDevice
     * reads it as the device index.
     */
    private static void syncRadioTag(RadioGroup target, RadioGroup source, int checkedId) {
        target.setTag(source.findViewById(checkedId).getTag());
    }

    /**
     * Shows the six working values for the left stick, each truncated to int, in the order x max,
     * x min, y max, y min, x centre, y centre.
     */
    private void showLeftStickLive() {
        leftStickText.setText(getString(R.string.current_value, workingCalibration.get("left_x_max").intValue(), workingCalibration.get("left_x_min").intValue(),
                workingCalibration.get("left_y_max").intValue(), workingCalibration.get("left_y_min").intValue(),
                workingCalibration.get("left_x_center").intValue(), workingCalibration.get("left_y_center").intValue()));
    }

    private void showRightStickLive() {
        rightStickText.setText(getString(R.string.gyro_values, workingCalibration.get("right_x_max").intValue(), workingCalibration.get("right_x_min").intValue(),
                workingCalibration.get("right_y_max").intValue(), workingCalibration.get("right_y_min").intValue(),
                workingCalibration.get("right_x_center").intValue(), workingCalibration.get("right_y_center").intValue()));
    }

    /**
     * Runs on the UI thread after step 9. The two arguments are the smaller half-range per axis. A
     * failure colours the texts red, adds to failCount and turns the save button red, but
     * checkCalibrationComplete still offers the save.
     */
    private void verifyLeftStick(int actualXRange, int actualYRange) {
        leftRangeText.setText(getString(R.string.hall_mark, actualXRange, actualYRange));
        // Profiles outside this list use a loose test that fails only when both axes fall below
        // their minimum. Profiles in the list also check the maximums and require both centres to
        // stay within centerLimitX and centerLimitY of 0.
        if(!DeviceProfile.isDeepTriggerPad() && !DeviceProfile.isClampedTriggerPad() && !DeviceProfile.isClampedTriggerPadV2() &&
                !DeviceProfile.isShortTriggerPad() && !DeviceProfile.isEvenTriggerPad() && !DeviceProfile.usesAlternatePath()) {
            if (actualXRange < passMinX && actualYRange < passMinY) {
                leftRangeText.setTextColor(Color.RED);
                leftStickText.setTextColor(Color.RED);
                failCount++;
                uiHandler.post(this::markLeftStepFailed);
            } else {
                leftRangeText.setTextColor(Color.GREEN);
                leftStickText.setTextColor(Color.GREEN);
            }
        } else {
            // Example with the window 1050 to 1350 and a limit of 200: ranges of 1200 and 1380
            // fail on y, and good ranges with an x centre of 250 fail on the centre.
            if (actualXRange < passMinX || actualYRange < passMinY ||
                    actualXRange > passMaxX || actualYRange > passMaxY ||
                    Math.abs(workingCalibration.get("left_x_center").intValue()) > centerLimitX ||
                    Math.abs(workingCalibration.get("left_y_center").intValue()) > centerLimitY) {
                leftRangeText.setTextColor(Color.RED);
                leftStickText.setTextColor(Color.RED);
                failCount++;
                uiHandler.post(this::markLeftStrictCheckFailed);
                Log.i("GamepadTestActivity", "calibration_success" + failCount);
            } else {
                leftRangeText.setTextColor(Color.GREEN);
                leftStickText.setTextColor(Color.GREEN);
            }
        }
    }

    private void markLeftStrictCheckFailed() {
        btnSave.setBackgroundColor(Color.RED);
    }

    private void markLeftStepFailed() {
        btnSave.setBackgroundColor(Color.RED);
    }

    /**
     * Twin of verifyLeftStick for the right stick, reading the right_ centre entries and writing
     * to the right-side texts.
     */
    private void verifyRightStick(int actualXRange, int actualYRange) {
        rightRangeText.setText(getString(R.string.center_adjust, actualXRange, actualYRange));
        if(!DeviceProfile.isDeepTriggerPad() && !DeviceProfile.isClampedTriggerPad() && !DeviceProfile.isClampedTriggerPadV2() &&
                !DeviceProfile.isShortTriggerPad() && !DeviceProfile.isEvenTriggerPad() && !DeviceProfile.usesAlternatePath()) {
            if (actualXRange < passMinX && actualYRange < passMinY) {
                rightRangeText.setTextColor(Color.RED);
                rightStickText.setTextColor(Color.RED);
                failCount++;
                uiHandler.post(this::markRightStepFailed);
            } else {
                rightRangeText.setTextColor(Color.GREEN);
                rightStickText.setTextColor(Color.GREEN);
            }
        } else {
            if (actualXRange < passMinX || actualYRange < passMinY ||
                    actualXRange > passMaxX || actualYRange > passMaxY ||
                    Math.abs(workingCalibration.get("right_x_center").intValue()) > centerLimitX ||
                    Math.abs(workingCalibration.get("right_y_center").intValue()) > centerLimitY) {
                rightRangeText.setTextColor(Color.RED);
                rightStickText.setTextColor(Color.RED);
                uiHandler.post(this::markRightStrictCheckFailed);
                failCount++;
            } else {
                rightRangeText.setTextColor(Color.GREEN);
                rightStickText.setTextColor(Color.GREEN);
            }
        }
    }

    private void markRightStrictCheckFailed() {
        btnSave.setBackgroundColor(Color.RED);
    }

    private void markRightStepFailed() {
        btnSave.setBackgroundColor(Color.RED);
    }

    /**
     * Posted when a trigger calibration ends. showStepLabel, posted later in the same
     * recordTriggerSample call, then overwrites this text.
     */
    private void resetStepPrompt() {
        if (calibrationStep >= 0) {
            stepHint.setText(stepPrompt);
        }
    }

    private void showSaveButton() {
        btnSave.setVisibility(View.VISIBLE);
    }

    /**
     * Shows only the averaged centre from stickExtremes, with zeros for the limits that step 8 has
     * not measured yet.
     */
    private void showLeftStickCenter(int stickIdx) {
        leftStickText.setText(getString(R.string.current_value, 0, 0, 0, 0, (int)(this.stickExtremes[6 * stickIdx]), (int)this.stickExtremes[6 * stickIdx + 1]));
    }

    /**
     * Sensor-array variant: shows the averaged centre minus 32768 on each axis.
     */
    private void showLeftStickCenterOffset(int stickIdx) {
        leftStickText.setText(getString(R.string.current_value, 0, 0, 0, 0, (int)(this.stickExtremes[6 * stickIdx]) - 32768, (int)this.stickExtremes[6 * stickIdx + 1] - 32768));
    }

    private void showRightStickCenter(int stickIdx) {
        rightStickText.setText(getString(R.string.gyro_values, 0, 0, 0, 0, (int)(this.stickExtremes[6 * stickIdx]), (int)this.stickExtremes[6 * stickIdx + 1]));
    }

    private void showRightStickCenterOffset(int stickIdx) {
        rightStickText.setText(getString(R.string.gyro_values, 0, 0, 0, 0, (int)(this.stickExtremes[6 * stickIdx]) - 32768, (int)this.stickExtremes[6 * stickIdx + 1] - 32768));
    }

    /**
     * Called on the poll thread for every sample. Modes 0 and 1 go to the stick step machine,
     * modes 2 and 3 go to trigger calibration, and -1 drops the sample.
     */
    public void routeStickSample(double[] deviceData)
    {
        switch(this.calibrationMode)
        {
            case 0:
                processSample(0, deviceData);
                break;
            case 1:
                processSample(1, deviceData);
                break;
            case 2:
                recordTriggerSample(0, deviceData);
                break;
            case 3:
                recordTriggerSample(1, deviceData);
                break;
        }
    }

    /**
     * Advances one stick's calibration by one sample. Steps 0 to 7 are each a push in one
     * direction (detectRangeStep) followed by a return to centre (recordCenterSample), and step 8
     * is circling. Reaching step 9 computes and checks the ranges, sends sensor data when used,
     * and ends the mode.
     */
    public void processSample(int stickIdx, double[] rawData)
    {
        if ( holdPhase ) {
            recordCenterSample(stickIdx, rawData);
        } else {
            detectRangeStep(stickIdx, rawData);
        }

        // The step is copied before posting, so the label shown matches this sample even if the
        // poll thread has advanced by the time the UI runs.
        int step = calibrationStep;
        uiHandler.post(() -> updateStepText(stickIdx, step));

        // Only recordCenterSample's case 8 reaches step 9, so this block runs once per stick
        // calibration, and checkCalibrationComplete then resets the step to 0.
        if (calibrationStep == 9) {
            if (stickIdx == 0) {
                leftStickText.post(this::showLeftStickLive);
                // Half-range per side, keeping the smaller one: max 1300, centre 0 and min -1200
                // give an x range of min(1300, 1200) = 1200. In sensor-array mode the limits are
                // fixed at ±1000 with a centre of 0, so both ranges come out as 1000.
                int xRange = Math.min(
                        workingCalibration.get("left_x_max").intValue() - workingCalibration.get("left_x_center").intValue(),
                        workingCalibration.get("left_x_center").intValue() - workingCalibration.get("left_x_min").intValue());
                int yRange = Math.min(
                        workingCalibration.get("left_y_max").intValue() - workingCalibration.get("left_y_center").intValue(),
                        workingCalibration.get("left_y_center").intValue() - workingCalibration.get("left_y_min").intValue());
                leftRangeText.post(() -> verifyLeftStick(xRange, yRange));

                // For sensor-array pads, derives five values from the eight captured triples and
                // sends the buffer with command 3 and 29 as the last argument.
                if (DeviceProfile.usesSensorArray()) {
                    // For each triple (a, b, c) the ratio sqrt((a - 32768)^2 + (b - 32768)^2) / (c
                    // - 32768) is taken; Kmax is the largest of the eight.
                    double[] scales = new double[8];
                    for (int i = 0; i < 8; i++) {
                        scales[i] = Math.sqrt(
                                Math.pow(leftRawData[i * 3 + 2] - 32768, 2) +
                                        Math.pow(leftRawData[i * 3 + 3] - 32768, 2)
                        ) / (leftRawData[i * 3 + 4] - 32768);
                        Log.i("GamepadTestActivity", "kbz " + i + " " + scales[i]);
                    }
                    double Kmax = scales[0];
                    for (int i = 0; i < 8; i++) {
                        if (scales[i] > Kmax) Kmax = scales[i];
                    }
                    // Ktemp = 2 / Kmax, capped at 15. Example: Kmax 0.5 gives Ktemp 4, so the
                    // first value is 1023 * 4 / 15 = 272.8 and the second is (1.09 / 4) * 65535 /
                    // 3 = 5952.76, stored as 272 and 5952. Kmax 0.1 hits the cap and makes the
                    // first value 1023.
                    double Ktemp = 2.0 / Kmax;
                    if (Ktemp > 15.0) Ktemp = 15.0;
                    double[] pressData = new double[]{
                            1023.0 * Ktemp / 15.0,
                            (1.09 / Ktemp) * 65535.0 / 3.0,
                            (1.57 / Ktemp) * 65535.0 / 3.0,
                            (2.91 / Ktemp) * 65535.0 / 3.0,
                            (7.28 / Ktemp) * 65535.0 / 3.0
                    };
                    // Fills slots 26 to 30, truncating each value to int.
                    for (int i = 0; i < 5; i++) {
                        leftRawData[i + 26] = (int) pressData[i];
                    }
                    Log.i("GamepadTestActivity", "left arrays : " + Arrays.toString(leftRawData));
                    GamepadDevice.getInstance().sendCalibrationData(3, leftRawData, 29);
                }
            } else {
                rightStickText.post(this::showRightStickLive);
                int xRange = Math.min(
                        workingCalibration.get("right_x_max").intValue() - workingCalibration.get("right_x_center").intValue(),
                        workingCalibration.get("right_x_center").intValue() - workingCalibration.get("right_x_min").intValue());
                int yRange = Math.min(
                        workingCalibration.get("right_y_max").intValue() - workingCalibration.get("right_y_center").intValue(),
                        workingCalibration.get("right_y_center").intValue() - workingCalibration.get("right_y_min").intValue());
                rightRangeText.post(() -> verifyRightStick(xRange, yRange));

                // Same derivation for the right stick, sent with command 7.
                if (DeviceProfile.usesSensorArray()) {
                    double[] scales = new double[8];
                    for (int i = 0; i < 8; i++) {
                        scales[i] = Math.sqrt(
                                Math.pow(rightRawData[i * 3 + 2] - 32768, 2) +
                                        Math.pow(rightRawData[i * 3 + 3] - 32768, 2)
                        ) / (rightRawData[i * 3 + 4] - 32768);
                        Log.i("GamepadTestActivity", "kbz " + i + " " + scales[i]);
                    }
                    double Kmax = scales[0];
                    for (int i = 0; i < 8; i++) {
                        if (scales[i] > Kmax) Kmax = scales[i];
                    }
                    Log.i("GamepadTestActivity", "kbz max " + Kmax);
                    double Ktemp = 2.0 / Kmax;
                    if (Ktemp > 15.0) Ktemp = 15.0;
                    double[] pressData = new double[]{
                            1023.0 * Ktemp / 15.0,
                            (1.09 / Ktemp) * 65535.0 / 3.0,
                            (1.57 / Ktemp) * 65535.0 / 3.0,
                            (2.91 / Ktemp) * 65535.0 / 3.0,
                            (7.28 / Ktemp) * 65535.0 / 3.0
                    };

                    for(int i = 0; i < 5; i++) {
                        rightRawData[i + 26] = (int) pressData[i];
                        Log.i("GamepadTestActivity", "Ktemp " + Ktemp + " press data " + i + " " + pressData[i]);
                    }
                    Log.i("GamepadTestActivity", "right arrays : " + Arrays.toString(rightRawData));
                    GamepadDevice.getInstance().sendCalibrationData(7, rightRawData, 29);
                }
            }
            // Resets mode and all step state, so routeStickSample drops the samples that follow.
            checkCalibrationComplete();
        }
    }

    /**
     * Handles samples while holdPhase is clear. Steps 0 to 3 wait for a push along one axis past
     * pushThreshold, and steps 4 to 7 wait for a diagonal past cornerRadius on both axes. Each of
     * these sets holdPhase so that recordCenterSample waits for the return. Step 8 counts circles
     * and collects range data.
     */
    public void detectRangeStep(int stickIdx, double[] rawData)
    {
        // The left stick's axes are samples 0 and 1, the right stick's are 2 and 3.
        int base = stickIdx * 2;
        // Zeroed on every sample here, so recordCenterSample counts its centre samples from 0.
        holdCounter = 0;

        switch ( calibrationStep ) {
            case 0:
                // Example with the default centre 850000 and push 300000: step 0 triggers at x ≤
                // 550000, and step 1 triggers at x ≥ 1150000.
                if ( rawData[base] <= centerX - pushThreshold) holdPhase = true;
                break;
            case 1:
                if ( rawData[base] >= centerX + pushThreshold) holdPhase = true;
                break;
            case 2:
                if ( rawData[base + 1] >= centerY + pushThreshold) holdPhase = true;
                break;
            case 3:
                if ( rawData[base + 1] <= centerY - pushThreshold) holdPhase = true;
                break;
            case 4:
                // The corners go in this order: step 4 is x low and y high, 5 is both low, 6 is
                // both high, and 7 is x high and y low.
                if ( rawData[base] <= centerX - cornerRadius &&
                        rawData[base + 1] >= centerY + cornerRadius) holdPhase = true;
                break;
            case 5:
                if ( rawData[base] <= centerX - cornerRadius &&
                        rawData[base + 1] <= centerY - cornerRadius) holdPhase = true;
                break;
            case 6:
                if ( rawData[base] >= centerX + cornerRadius &&
                        rawData[base + 1] >= centerY + cornerRadius) holdPhase = true;
                break;
            case 7:
                if ( rawData[base] >= centerX + cornerRadius &&
                        rawData[base + 1] <= centerY - cornerRadius) holdPhase = true;
                break;
            case 8:
                // Quarters must be passed in order; the fourth completes a circle and returns the
                // stage to 0.
                if ( circleStage == 0 && rawData[base] <= centerX - pushThreshold ) circleStage++;
                if ( circleStage == 1 && rawData[base + 1] >= centerY + pushThreshold ) circleStage++;
                if ( circleStage == 2 && rawData[base] >= centerX + pushThreshold ) circleStage++;
                if ( circleStage == 3 && rawData[base + 1] <= centerY - pushThreshold ) {
                    circleStage = 0;
                    circlesDone++;
                }

                // For pads without the sensor array, holdPhase is set after two circles, and every
                // sample widens the running min and max per axis in both workingCalibration and
                // stickExtremes. The start action seeds all four limits with centerX, so the first
                // samples push them outward.
                if ( !DeviceProfile.usesSensorArray() ) {
                    if (circlesDone == 2) holdPhase = true;
                    if(stickIdx == 0) {
                        if (workingCalibration.get("left_x_max") <= rawData[base]) {
                            workingCalibration.put("left_x_max", rawData[base]);
                            stickExtremes[stickIdx * 6 + 2] = rawData[base];
                        }
                        if (workingCalibration.get("left_x_min") >= rawData[base]) {
                            workingCalibration.put("left_x_min", rawData[base]);
                            stickExtremes[stickIdx * 6 + 3] = rawData[base];
                        }
                        if (workingCalibration.get("left_y_max") <= rawData[base + 1]) {
                            workingCalibration.put("left_y_max", rawData[base + 1]);
                            stickExtremes[stickIdx * 6 + 4] = rawData[base + 1];
                        }
                        if (workingCalibration.get("left_y_min") >= rawData[base + 1]) {
                            workingCalibration.put("left_y_min", rawData[base + 1]);
                            stickExtremes[stickIdx * 6 + 5] = rawData[base + 1];
                        }
                    }
                    else if(stickIdx == 1) {
                        if (workingCalibration.get("right_x_max") <= rawData[base]) {
                            workingCalibration.put("right_x_max", rawData[base]);
                            stickExtremes[stickIdx * 6 + 2] = rawData[base];
                        }
                        if (workingCalibration.get("right_x_min") >= rawData[base]) {
                            workingCalibration.put("right_x_min", rawData[base]);
                            stickExtremes[stickIdx * 6 + 3] = rawData[base];
                        }
                        if (workingCalibration.get("right_y_max") <= rawData[base + 1]) {
                            workingCalibration.put("right_y_max", rawData[base + 1]);
                            stickExtremes[stickIdx * 6 + 4] = rawData[base + 1];
                        }
                        if (workingCalibration.get("right_y_min") >= rawData[base + 1]) {
                            workingCalibration.put("right_y_min", rawData[base + 1]);
                            stickExtremes[stickIdx * 6 + 5] = rawData[base + 1];
                        }
                    }
                } else {
                    // For sensor-array pads, the step ends only once all 24 triple slots are
                    // non-zero and at least two circles are done.
                    boolean allCaptured = false;
                    if (stickIdx == 0) {
                        allCaptured = true;
                        for (int i = 0; i < 24; i++) {
                            if (leftRawData[i + 2] == 0)
                                allCaptured = false;
                        }
                    } else if(stickIdx == 1) {
                        allCaptured = true;
                        for (int i = 0; i < 24; i++) {
                            if (rightRawData[i + 2] == 0)
                                allCaptured = false;
                        }
                    }

                    if (allCaptured && circlesDone >= 2) {
                        holdPhase = allCaptured;

                        if (stickIdx == 0) {
                            Log.i("GamepadTestActivity", "left arrays : " + Arrays.toString(leftRawData));
                        } else if (stickIdx == 1) {
                            Log.i("GamepadTestActivity", "right arrays : " + Arrays.toString(rightRawData));
                        }
                    }

                    double dx = rawData[base];
                    double dy = rawData[base + 1];

                    // Direction of the stick in degrees from 0 to 360, taken from atan2 of the raw
                    // y and x. This treats 0 as the centre.
                    double angleDeg = Math.atan2(dy, dx) * 180.0 / Math.PI;
                    if (angleDeg < 0) {
                        angleDeg = angleDeg + 360.0;
                    }

                    // Deflection as a percent of 1200 raw units; a triple is captured only above
                    // 95. Example: x 0 and y 1200 give an angle of 90 and 100 percent, which in
                    // the default layout fills slots 2 to 4 from samples 6 to 8.
                    double dxy_scale = Math.sqrt(Math.pow(dx / 1200, 2) + Math.pow(dy / 1200, 2)) * 100.0;
                    if(stickIdx == 0) {
                        // Sensor-array pads keep fixed ±1000 limits, rewritten on every sample, so
                        // the range check at step 9 sees 1000 per axis.
                        workingCalibration.put("left_x_max", 1000.0);
                        workingCalibration.put("left_x_min", -1000.0);
                        workingCalibration.put("left_y_max", 1000.0);
                        workingCalibration.put("left_y_min", -1000.0);

                        // Two layouts map the eight directions to slot triples. High-threshold and
                        // device-selection pads use the second one, where, for example, 90 degrees
                        // fills slots 8 to 10 instead of 2 to 4.
                        if(!DeviceProfile.isHighThresholdPad() && !DeviceProfile.supportsDeviceSelection()) {
                            if (dxy_scale > 95 && (int)angleDeg >= 88 && (int)angleDeg <= 92) {
                                leftRawData[2] = (int) rawData[6];
                                leftRawData[3] = (int) rawData[7];
                                leftRawData[4] = (int) rawData[8];
                            } else if (dxy_scale > 95 && (int)angleDeg >= 179 && (int)angleDeg <= 181) {
                                leftRawData[5] = (int) rawData[6];
                                leftRawData[6] = (int) rawData[7];
                                leftRawData[7] = (int) rawData[8];
                            } else if (dxy_scale > 95 && (int)angleDeg >= 269 && (int)angleDeg <= 271) {
                                leftRawData[8] = (int) rawData[6];
                                leftRawData[9] = (int) rawData[7];
                                leftRawData[10] = (int) rawData[8];
                            } else if (dxy_scale > 95 && ((int)angleDeg >= 0 && (int)angleDeg <= 1 || (int)angleDeg >= 359 && (int)angleDeg <= 360)) {
                                leftRawData[11] = (int) rawData[6];
                                leftRawData[12] = (int) rawData[7];
                                leftRawData[13] = (int) rawData[8];
                            } else if (dxy_scale > 95 && (int)angleDeg >= 44 && (int)angleDeg <= 46) {
                                leftRawData[14] = (int) rawData[6];
                                leftRawData[15] = (int) rawData[7];
                                leftRawData[16] = (int) rawData[8];
                            } else if (dxy_scale > 95 && (int)angleDeg >= 134 && (int)angleDeg <= 136) {
                                leftRawData[17] = (int) rawData[6];
                                leftRawData[18] = (int) rawData[7];
                                leftRawData[19] = (int) rawData[8];
                            } else if (dxy_scale > 95 && (int)angleDeg >= 224 && (int)angleDeg <= 226) {
                                leftRawData[20] = (int) rawData[6];
                                leftRawData[21] = (int) rawData[7];
                                leftRawData[22] = (int) rawData[8];
                            } else if (dxy_scale > 95 && (int)angleDeg >= 314 && (int)angleDeg <= 316) {
                                leftRawData[23] = (int) rawData[6];
                                leftRawData[24] = (int) rawData[7];
                                leftRawData[25] = (int) rawData[8];
                            }
                        } else {
                            if (dxy_scale > 95 && (int)angleDeg >= 88 && (int)angleDeg <= 92) {
                                leftRawData[8] = (int) rawData[6];
                                leftRawData[9] = (int) rawData[7];
                                leftRawData[10] = (int) rawData[8];
                            } else if (dxy_scale > 95 && (int)angleDeg >= 179 && (int)angleDeg <= 181) {
                                leftRawData[11] = (int) rawData[6];
                                leftRawData[12] = (int) rawData[7];
                                leftRawData[13] = (int) rawData[8];
                            } else if (dxy_scale > 95 && (int)angleDeg >= 269 && (int)angleDeg <= 271) {
                                leftRawData[2] = (int) rawData[6];
                                leftRawData[3] = (int) rawData[7];
                                leftRawData[4] = (int) rawData[8];
                            } else if (dxy_scale > 95 && ((int)angleDeg >= 0 && (int)angleDeg <= 1 || (int)angleDeg >= 359 && (int)angleDeg <= 360)) {
                                leftRawData[5] = (int) rawData[6];
                                leftRawData[6] = (int) rawData[7];
                                leftRawData[7] = (int) rawData[8];
                            } else if (dxy_scale > 95 && (int)angleDeg >= 44 && (int)angleDeg <= 46) {
                                leftRawData[20] = (int) rawData[6];
                                leftRawData[21] = (int) rawData[7];
                                leftRawData[22] = (int) rawData[8];
                            } else if (dxy_scale > 95 && (int)angleDeg >= 134 && (int)angleDeg <= 136) {
                                leftRawData[23] = (int) rawData[6];
                                leftRawData[24] = (int) rawData[7];
                                leftRawData[25] = (int) rawData[8];
                            } else if (dxy_scale > 95 && (int)angleDeg >= 224 && (int)angleDeg <= 226) {
                                leftRawData[14] = (int) rawData[6];
                                leftRawData[15] = (int) rawData[7];
                                leftRawData[16] = (int) rawData[8];
                            } else if (dxy_scale > 95 && (int)angleDeg >= 314 && (int)angleDeg <= 316) {
                                leftRawData[17] = (int) rawData[6];
                                leftRawData[18] = (int) rawData[7];
                                leftRawData[19] = (int) rawData[8];
                            }
                        }
                    } else if(stickIdx == 1) {
                        // Right stick: same test, copying samples 9 to 11 and always using the
                        // first layout.
                        workingCalibration.put("right_x_max", 1000.0);
                        workingCalibration.put("right_x_min", -1000.0);
                        workingCalibration.put("right_y_max", 1000.0);
                        workingCalibration.put("right_y_min", -1000.0);

                        if (dxy_scale > 95 && (int)angleDeg >= 88 && (int)angleDeg <= 92) {
                            rightRawData[2] = (int) rawData[9];
                            rightRawData[3] = (int) rawData[10];
                            rightRawData[4] = (int) rawData[11];
                        } else if (dxy_scale > 95 && (int)angleDeg >= 179 && (int)angleDeg <= 181) {
                            rightRawData[5] = (int) rawData[9];
                            rightRawData[6] = (int) rawData[10];
                            rightRawData[7] = (int) rawData[11];
                        } else if (dxy_scale > 95 && (int)angleDeg >= 269 && (int)angleDeg <= 271) {
                            rightRawData[8] = (int) rawData[9];
                            rightRawData[9] = (int) rawData[10];
                            rightRawData[10] = (int) rawData[11];
                        } else if (dxy_scale > 95 && ((int)angleDeg >= 0 && (int)angleDeg <= 1 || (int)angleDeg >= 359 && (int)angleDeg <= 360)) {
                            rightRawData[11] = (int) rawData[9];
                            rightRawData[12] = (int) rawData[10];
                            rightRawData[13] = (int) rawData[11];
                        } else if (dxy_scale > 95 && (int)angleDeg >= 44 && (int)angleDeg <= 46) {
                            rightRawData[14] = (int) rawData[9];
                            rightRawData[15] = (int) rawData[10];
                            rightRawData[16] = (int) rawData[11];
                        } else if (dxy_scale > 95 && (int)angleDeg >= 134 && (int)angleDeg <= 136) {
                            rightRawData[17] = (int) rawData[9];
                            rightRawData[18] = (int) rawData[10];
                            rightRawData[19] = (int) rawData[11];
                        } else if (dxy_scale > 95 && (int)angleDeg >= 224 && (int)angleDeg <= 226) {
                            rightRawData[20] = (int) rawData[9];
                            rightRawData[21] = (int) rawData[10];
                            rightRawData[22] = (int) rawData[11];
                        } else if (dxy_scale > 95 && (int)angleDeg >= 314 && (int)angleDeg <= 316) {
                            rightRawData[23] = (int) rawData[9];
                            rightRawData[24] = (int) rawData[10];
                            rightRawData[25] = (int) rawData[11];
                        }
                    }
                }
                break;
        }
    }

    /**
     * Handles samples while holdPhase is set. For steps 0 to 7 it waits for the stick to sit
     * within centerTolerance of the centre on both axes, then records that position and advances
     * the step. Step 8 only clears holdPhase and moves to 9.
     */
    public void recordCenterSample(int stickIdx, double[] data) {
        int base = stickIdx * 2;

        switch ( calibrationStep ) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                // Example with centre 0 and tolerance 400: a sample at (350, -390) counts, and
                // (410, 0) does not.
                if ( data[base] >= centerX - centerTolerance &&
                        data[base + 1] >= centerY - centerTolerance &&
                        data[base] <= centerX + centerTolerance &&
                        data[base + 1] <= centerY + centerTolerance) {

                    holdCounter++;

                    // The 31st in-window sample ends the wait, because the counter starts at 0.
                    if (holdCounter > 30) {
                        holdPhase = false;
                        // Stick pads record the axis values. Sensor-array pads record the first
                        // two values of the stick's triple: samples 6 and 7 for the left stick, 9
                        // and 10 for the right.
                        if (!DeviceProfile.usesSensorArray()) {
                            centerSamplesX[calibrationStep] = data[base];
                            centerSamplesY[calibrationStep] = data[base + 1];
                        } else {
                            centerSamplesX[calibrationStep] = data[6 + stickIdx * 3];
                            centerSamplesY[calibrationStep] = data[6 + stickIdx * 3 + 1];
                        }
                        // After step 7 all eight centre samples exist. They are summed in int
                        // variables and divided as integers, so the stored centre is a whole
                        // number: sums of 8000 and 8007 both give 1000.
                        if (calibrationStep == 7) {
                            int sumCenterX = 0;
                            for (int i = 0; i < 8; i++) {
                                sumCenterX += centerSamplesX[i];
                            }
                            stickExtremes[stickIdx * 6] = sumCenterX / 8;

                            int sumCenterY = 0;
                            for (int i = 0; i < 8; i++) {
                                sumCenterY += centerSamplesY[i];
                            }
                            stickExtremes[stickIdx * 6 + 1] = sumCenterY / 8;

                            if (stickIdx == 0) {
                                // Stick pads store the averaged centre in the working map.
                                // Sensor-array pads store 0 there, put the raw centre in buffer
                                // slots 0 and 1, and send those two slots with command 2 (6 for
                                // the right stick).
                                if (!DeviceProfile.usesSensorArray()) {
                                    workingCalibration.put("left_x_center", stickExtremes[stickIdx * 6]);
                                    workingCalibration.put("left_y_center", stickExtremes[stickIdx * 6 + 1]);
                                    leftStickText.post(() -> showLeftStickCenter(stickIdx));
                                } else {
                                    workingCalibration.put("left_x_center", 0.0);
                                    workingCalibration.put("left_y_center", 0.0);

                                    for(int i = 0; i < 2; i++){
                                        leftRawData[i] = (int) stickExtremes[6 * stickIdx + i];
                                    }

                                    GamepadDevice.getInstance().sendCalibrationData(2, leftRawData, 2);
                                    Log.i("GamepadTestActivity", "left arrays : " + Arrays.toString(leftRawData));
                                    leftStickText.post(() -> showLeftStickCenterOffset(stickIdx));
                                }
                            } else {
                                if (!DeviceProfile.usesSensorArray()) {
                                    workingCalibration.put("right_x_center", stickExtremes[stickIdx * 6]);
                                    workingCalibration.put("right_y_center", stickExtremes[stickIdx * 6 + 1]);
                                    rightStickText.post(() -> showRightStickCenter(stickIdx));
                                } else {
                                    workingCalibration.put("right_x_center", 0.0);
                                    workingCalibration.put("right_y_center", 0.0);

                                    for(int i = 0; i < 2; i++){
                                        rightRawData[i] = (int) stickExtremes[6 * stickIdx + i];
                                    }

                                    GamepadDevice.getInstance().sendCalibrationData(6, rightRawData, 2);
                                    Log.i("GamepadTestActivity", "right arrays : " + Arrays.toString(rightRawData));
                                    rightStickText.post(() -> showRightStickCenterOffset(stickIdx));
                                }
                            }
                        }
                        // Advances only after the 31st sample; step 7 moves on to 8, the circle
                        // step.
                        calibrationStep++;
                    }
                }
                break;
            }
            // Reached on the sample after step 8 set holdPhase. Moving to 9 here lets
            // processSample run the range checks on this same sample.
            case 8:
                holdPhase = false;
                calibrationStep++;
                break;
            default:
                break;
        }
    }


    /**
     * Two-phase trigger calibration on sample 4 (L2) or 5 (R2). A press must hold for 40
     * qualifying samples, then a release back near triggerFullValue must hold for 40 more. The
     * release stores the min and max seen and recomputes the linear mapping.
     */
    public void recordTriggerSample(int triggerIdx, double[] rawData) {
        // Maps trigger index 0 to sample 4 and index 1 to sample 5.
        int axisIdx = triggerIdx + 4;
        // stepIndex feeds showStepLabel, which is posted at the end of this call.
        stepIndex = calibrationStep;

        // Every sample widens the recorded range, in both phases.
        triggerMin = rawData[axisIdx] < triggerMin ? rawData[axisIdx] : triggerMin;
        triggerMax = rawData[axisIdx] > triggerMax ? rawData[axisIdx] : triggerMax;

        double fullVal;
        double threshold;
        if (holdPhase) {
            // The listed profiles accept a release within 200 of triggerFullValue and the others
            // within 5000. Example: with 1600 and the narrow margin, a reading of 1400 or more
            // counts.
            if (DeviceProfile.isRaisedCenterPad() || DeviceProfile.isRaisedCenterPadV2() || DeviceProfile.isClampedTriggerPadV2() || DeviceProfile.isClampedTriggerPad()
                    || DeviceProfile.isDeepTriggerPad() || DeviceProfile.isShortTriggerPad() || DeviceProfile.isEvenTriggerPad() || DeviceProfile.usesAlternatePath()) {
                fullVal = triggerFullValue;
                threshold = 200;
            } else {
                fullVal = triggerFullValue;
                threshold = 5000;
            }

            if (rawData[axisIdx] >= fullVal - threshold) {
                // Needs 40 qualifying samples; misses do not reset the count.
                if (++holdCounter >= 40) {
                    holdCounter = 0;
                    holdPhase = false;
                    calibrationStep++;
                    stepIndex = calibrationStep;
                    if (triggerIdx == 0) {
                        workingCalibration.put("l2_max", triggerMax);
                        workingCalibration.put("l2_min", triggerMin);
                        // Example: a max of 1700 and a min of 300 give a threshold of about 1615
                        // and a span of about 1260, so a later sample of 985 shows as about 50
                        // percent.
                        l2Threshold = workingCalibration.get("l2_max") * 0.95f;
                        l2Span = (workingCalibration.get("l2_max") - workingCalibration.get("l2_min")) * 0.9f;
                    } else {
                        workingCalibration.put("r2_max", triggerMax);
                        workingCalibration.put("r2_min", triggerMin);
                        r2Threshold = workingCalibration.get("r2_max") * 0.95f;
                        r2Span = (workingCalibration.get("r2_max") - workingCalibration.get("r2_min")) * 0.9f;
                    }
                    // Ends the mode: resets step and mode, and may show the save button.
                    checkCalibrationComplete();
                    uiHandler.post(this::resetStepPrompt);
                }
            }
        } else {
            // Nonlinear pads judge the press by the percentage the UI thread last computed, which
            // must be above 80. Other pads judge it by the raw value dropping to triggerFullValue
            // - 0.8 * triggerRange or below.
            if (DeviceProfile.usesNonlinearTriggers()) {
                if (triggerIdx == 0 ? leftTriggerPercent > 80 : rightTriggerPercent > 80) {
                    if (++holdCounter >= 40) {
                        holdCounter = 0;
                        holdPhase = true;
                        calibrationStep++;
                        stepIndex = calibrationStep;
                    }
                }
            } else {
                fullVal = triggerFullValue;
                threshold = triggerRange * 0.8;
                // Example: the defaults 1100000 and 250000 need 900000 or less, and a 1600 / 1000
                // profile needs 800 or less.
                if (rawData[axisIdx] <= fullVal - threshold) {
                    if (++holdCounter >= 40) {
                        holdCounter = 0;
                        holdPhase = true;
                        calibrationStep++;
                        stepIndex = calibrationStep;
                    }
                }
            }
        }
        // Posted after the step change, so the label shown reflects the step this sample produced.
        uiHandler.post(this::showStepLabel);
    }


    /**
     * Written on the poll thread and read by showStepLabel on the UI thread.
     */
    int stepIndex;
    /**
     * Index 2 and above show the last label. After a finished trigger, stepIndex stays at 2 even
     * though calibrationStep was reset to 0, so the last label remains shown.
     */
    private void showStepLabel() {
        if (stepIndex >= 0) {
            stepHint.setText(stepLabels[stepIndex >= stepLabels.length ? stepLabels.length - 1 : stepIndex]);
        }
    }

    /**
     * Hides the save button when a calibration starts; there is one copy per start path.
     */
    private void hideSaveOnKeyLeft() {
        btnSave.setVisibility(View.GONE);
    }
    private void hideSaveOnLeftStart() {
        btnSave.setVisibility(View.GONE);
    }
    private void hideSaveOnKeyRight() {
        btnSave.setVisibility(View.GONE);
    }
    private void hideSaveOnRightStart() {
        btnSave.setVisibility(View.GONE);
    }
    private void hideSaveOnKeyL2() {
        btnSave.setVisibility(View.GONE);
    }
    private void hideSaveOnL2Start() {
        btnSave.setVisibility(View.GONE);
    }
    private void hideSaveOnKeyR2() {
        btnSave.setVisibility(View.GONE);
    }
    private void hideSaveOnR2Start() {
        btnSave.setVisibility(View.GONE);
    }

    /**
     * Ends any running calibration by resetting mode, step and counters. It then sets
     * calibrationPassed and shows the save button in three cases: every start button is selected
     * and the file did not exist, the file existed (fileState 1), or the debug property is set.
     * Because onCreate also calls it, a screen opened with an existing file offers saving before
     * any calibration.
     */
    private void checkCalibrationComplete() {
        calibrationMode = -1;
        calibrationStep   = 0;
        holdCounter   = 0;
        circleStage   = 0;
        circlesDone   = 0;
        holdPhase     = false;

        unsaved = true;
        calibrationPassed = false;
        if ( unsaved ) {
            // allDone ends up false if any button is unselected, and true when all are selected.
            boolean allDone = true;
            for ( Button btn : calibrationButtons ) {
                if (!(allDone = btn.isSelected())) break;
            }
            // When the property is unset, the default "unknown" is returned, which does not match
            // "debug".
            boolean isDebug = TextUtils.equals(
                    "debug", SystemProperties.get("persist.vendor.debug.calibration", "unknown"));
            // The outcome of the stick range checks plays no part in this test.
            if ( (allDone && fileState == 0) || fileState == 1 || isDebug ) {
                calibrationPassed = true;
                Log.i("GamepadTestActivity", "calibration_success: " + failCount);
                uiHandler.post(this::showSaveButton);
            }
        }
    }

    /**
     * Positive button of the device dialog: parses the group's tag, set by syncRadioTag, as the
     * device index.
     */
    private static void applySelectedDevice(DialogInterface dialog, int which) {
        RadioGroup groupView = ((Dialog) dialog).findViewById(R.id.group_devices);
        String selectedTag = (String)groupView.getTag();
        GamepadDevice.getInstance().setSelectedDevice(Integer.valueOf(selectedTag));
    }



    /**
     * Dismiss listener: clears the tap record so that the tap count starts over.
     */
    private void clearEventTag(DialogInterface dialog) {
        setEventTag(-1, -1);
    }

    /**
     * Checks the radio button at the given child index, which fires the group's change listener.
     */
    private static void checkRadioAt(RadioGroup group, int index) {
        RadioButton button = (RadioButton) group.getChildAt(index);
        button.setChecked(true);
    }

    /**
     * Runs on the UI thread with the step that processSample copied. It moves the stick widget's
     * step marker and shows that step's prompt, or shows stepPrompt while waiting for the return
     * to centre.
     */
    private void updateStepText(int stickIdx, int step) {
        if ( calibrationStep >= 0 ) {
            // holdPhase is read now rather than when the sample was taken, so it may already have
            // changed.
            if ( !holdPhase) {
                if (stickIdx ==0) {
                    leftStick.showStep(stickIdx, step);
                } else {
                    rightStick.showStep(stickIdx, step);
                }
                stepHint.setText(keyLabels[stickIdx][step]);
            } else {
                if (stickIdx ==0) {
                    leftStick.showStep(stickIdx, step);
                } else {
                    rightStick.showStep(stickIdx, step);
                }
                stepHint.setText(stepPrompt);
            }
        }
    }

    /**
     * Applies the application's chosen locale before the base context is attached, so every
     * getString in this activity resolves in that locale. It also sets the process-wide default
     * LocaleList.
     */
    @Override
    protected void attachBaseContext(Context base) {
        VTApplication application = (VTApplication) base.getApplicationContext();
        Configuration configuration = base.getResources().getConfiguration();
        configuration.setLocale(application.getAppLocale());
        LocaleList localeList = new LocaleList(application.getAppLocale());
        LocaleList.setDefault(localeList);
        configuration.setLocales(localeList);
        Context newContext = base.createConfigurationContext(configuration);
        super.attachBaseContext(newContext);
        System.out.println(application.getAppLocale().toLanguageTag() + "...");
    }

    /**
     * Gamepad shortcuts. The thumb buttons start stick calibration and are consumed. L1 and R1
     * start L2 and R2 calibration, and SELECT saves once calibrationPassed is set; these keys
     * still go on to super. Every start is ignored unless calibrationMode is -1.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // KEYCODE_BUTTON_A is consumed here and never reaches the views.
        if (KeyEvent.KEYCODE_BUTTON_A == event.getKeyCode()) return true;

        // Same start sequence as the left start button in onClick.
        if ( KeyEvent.KEYCODE_BUTTON_THUMBL == event.getKeyCode() ) {
            if ( calibrationMode == -1 ) {
                uiHandler.post(this::hideSaveOnKeyLeft);
                btnLeftStart.setBackgroundColor(Color.GREEN);
                btnLeftStart.setSelected(true);
                calibrationMode = 0; // left

                // All four limits start at centerX, so the circle step's min and max tracking
                // widens them from there.
                workingCalibration.put("left_x_max", GamepadCalibrationActivity.centerX);
                workingCalibration.put("left_x_min", GamepadCalibrationActivity.centerX);
                workingCalibration.put("left_y_max", GamepadCalibrationActivity.centerX);
                workingCalibration.put("left_y_min", GamepadCalibrationActivity.centerX);
                // clear current calibration
                Arrays.fill(leftRawData, 0);
                // Command 1 with the zeroed buffer and length 0 for the left stick; the right
                // stick uses command 5.
                GamepadDevice.getInstance().sendCalibrationData(1, leftRawData, 0);
            }
            return true;
        }
        if ( KeyEvent.KEYCODE_BUTTON_THUMBR == event.getKeyCode() ) {
            if ( calibrationMode == -1 ) {
                uiHandler.post(this::hideSaveOnKeyRight);
                btnRightStart.setBackgroundColor(Color.GREEN);
                btnRightStart.setSelected(true);
                calibrationMode  =  1; // right

                workingCalibration.put("right_x_max", GamepadCalibrationActivity.centerX);
                workingCalibration.put("right_x_min", GamepadCalibrationActivity.centerX);
                workingCalibration.put("right_y_max", GamepadCalibrationActivity.centerX);
                workingCalibration.put("right_y_min", GamepadCalibrationActivity.centerX);
                // clear current calibration
                Arrays.fill(rightRawData, 0);
                GamepadDevice.getInstance().sendCalibrationData(5, rightRawData, 0);
            }
            return true;
        }
        if ( KeyEvent.KEYCODE_BUTTON_L1 == event.getKeyCode() ) {
            if ( calibrationMode == -1 ) {
                uiHandler.post(this::hideSaveOnKeyL2);
                btnL2Start.setBackgroundColor(Color.GREEN);
                btnL2Start.setSelected(true);
                calibrationMode  =  2; // l2

                // Reset so that recordTriggerSample's min and max start afresh.
                triggerMin = 1800.0f;
                triggerMax = 0.0f;
            }
        }
        else if ( KeyEvent.KEYCODE_BUTTON_R1 == event.getKeyCode() ) {
            if ( calibrationMode == -1 ) {
                uiHandler.post(this::hideSaveOnKeyR2);
                btnR2Start.setBackgroundColor(Color.GREEN);
                btnR2Start.setSelected(true);
                calibrationMode  =  3; // r2

                triggerMin = 1800.0f;
                triggerMax = 0.0f;
            }
        }
        // Saving also finishes the activity, so this has effect at most once.
        if ( KeyEvent.KEYCODE_BUTTON_SELECT == event.getKeyCode() ) {
            if ( calibrationPassed ) {
                saveCalibration();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Hidden gesture on device-selection pads: six taps, each within 2000 ms of the first, open a
     * dialog for choosing the input device. The tap record lives in the decor view's tag as (first
     * tap time, count).
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches reach the views first, and their result is what this method returns.
        boolean consumed = super.dispatchTouchEvent(event);
        if ( DeviceProfile.supportsDeviceSelection() && event.getAction() == MotionEvent.ACTION_DOWN) {
            Pair<Long, Integer> tapInfo = (Pair<Long, Integer>) getWindow().getDecorView().getTag(R.id.dev_tag);

            // Example: taps at 0, 300, 600, 900 and 1200 ms raise the count to 5, and a sixth tap
            // by 2000 ms opens the dialog. A tap after 2000 ms starts a new record with a count of
            // 1.
            if ( tapInfo != null && event.getEventTime() - tapInfo.first <= 2000) {
                if ( tapInfo.second >= 5) {
                    AlertDialog deviceDialog = new AlertDialog.Builder(this, R.style.Dialog_noTitle)
                            .setView(R.layout.dialog_select_input_device)
                            .setNegativeButton(R.string.i_understand, null)
                            .setPositiveButton(R.string.make_active,
                                    (dialogInterface, which) -> applySelectedDevice(dialogInterface, which))
                            .show();
                    // Clearing the record on dismiss means the dialog needs six new taps to
                    // reopen.
                    deviceDialog.setOnDismissListener(dialogInterface -> clearEventTag(dialogInterface));
                    deviceDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    RadioGroup groupDevices = deviceDialog.findViewById(R.id.group_devices);

                    int selectedDevice = GamepadDevice.getInstance().getSelectedDevice();
                    // Pre-selects the current device when it is 0 or 1. The check is posted so
                    // that it runs after the listener below is attached, which then copies that
                    // button's tag to the group.
                    if (selectedDevice >= 0 && selectedDevice <= 1) {
                        groupDevices.post(() -> checkRadioAt(groupDevices, selectedDevice));
                    }

                    groupDevices.setOnCheckedChangeListener(
                            (group, checkedId) -> syncRadioTag(groupDevices, group, checkedId));

                } else {
                    setEventTag(tapInfo.first, tapInfo.second + 1);
                }
            } else {
                setEventTag(event.getEventTime(), 1);
            }
        }
        return consumed;
    }

    /**
     * (-1, -1) clears the record to null; any other pair is stored as (time, count).
     */
    private void setEventTag(long eventTime, int tapCount) {
        Pair<Long, Integer> tagData =
                (eventTime == -1 && tapCount == -1) ? null : Pair.create(eventTime, tapCount);
        getWindow().getDecorView().setTag(R.id.dev_tag, tagData);
    }

    /**
     * Static path chooser. The centred variant comes first. Otherwise clamped or alternate-path
     * pads get the alternate file, short or even trigger pads get the secondary file, and
     * everything else gets the default file.
     */
    public static String getCalibrationFilePath() {
        if (DeviceVariant.isCenteredVariant()) {
            return DeviceProfile.centeredFile;
        }
        if (!DeviceProfile.isClampedTriggerPad() && !DeviceProfile.isClampedTriggerPadV2() && !DeviceProfile.usesAlternatePath()) {
            if (!DeviceProfile.isShortTriggerPad() && !DeviceProfile.isEvenTriggerPad()) {
                return DeviceProfile.defaultFile;
            }
            return DeviceProfile.secondaryFile;
        }
        return DeviceProfile.alternateFile;
    }

    /**
     * Hides the navigation bar; with the sticky immersive flag the bar hides again after a swipe
     * reveals it.
     */
    public void hideBottomUIMenu(View rootView) {
        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Handles the start, save and help views. The stick widgets are registered too but fall
     * through to the default case.
     */
    @Override
    public void onClick(View v) {
        // Clicks are ignored while any calibration runs, so a second start or a save cannot
        // interrupt it.
        if (calibrationMode != -1) return;

        switch (v.getId()) {
            case R.id.btn_save:
                saveCalibration();
                break;

            case R.id.btn_left_start:
                uiHandler.post(this::hideSaveOnLeftStart);
                btnLeftStart.setBackgroundColor(Color.GREEN);
                btnLeftStart.setSelected(true);
                calibrationMode = 0; // left

                workingCalibration.put("left_x_max", GamepadCalibrationActivity.centerX);
                workingCalibration.put("left_x_min", GamepadCalibrationActivity.centerX);
                workingCalibration.put("left_y_max", GamepadCalibrationActivity.centerX);
                workingCalibration.put("left_y_min", GamepadCalibrationActivity.centerX);
                // clear current calibration
                Arrays.fill(leftRawData, 0);
                GamepadDevice.getInstance().sendCalibrationData(1, leftRawData, 0);
                break;

            case R.id.btn_right_start:
                uiHandler.post(this::hideSaveOnRightStart);
                btnRightStart.setBackgroundColor(Color.GREEN);
                btnRightStart.setSelected(true);
                calibrationMode = 1; // right

                workingCalibration.put("right_x_max", GamepadCalibrationActivity.centerX);
                workingCalibration.put("right_x_min", GamepadCalibrationActivity.centerX);
                workingCalibration.put("right_y_max", GamepadCalibrationActivity.centerX);
                workingCalibration.put("right_y_min", GamepadCalibrationActivity.centerX);
                // clear current calibration
                Arrays.fill(rightRawData, 0);
                GamepadDevice.getInstance().sendCalibrationData(5, rightRawData, 0);
                break;

            case R.id.btn_l2_start:
                uiHandler.post(this::hideSaveOnL2Start);
                btnL2Start.setBackgroundColor(Color.GREEN);
                btnL2Start.setSelected(true);
                calibrationMode = 2; // l2

                triggerMin = 1800.0f;
                triggerMax = 0.0f;
                break;

            case R.id.btn_r2_start:
                uiHandler.post(this::hideSaveOnR2Start);
                btnR2Start.setBackgroundColor(Color.GREEN);
                btnR2Start.setSelected(true);
                calibrationMode = 3; // r2

                triggerMin = 1800.0f;
                triggerMax = 0.0f;
                break;

            case R.id.txt_left_help:
                new HelpDialog(GamepadCalibrationActivity.this, 0).showHelp();
                break;

            case R.id.txt_right_help:
                new HelpDialog(GamepadCalibrationActivity.this, 1).showHelp();
                break;

            default:
                break;
        }
    }

    /**
     * The order matters. initCalibrationConfig sets the profile's paths and creates the views
     * before loadWorkingCalibration reads the file and sets fileState, and
     * checkCalibrationComplete needs both the views and fileState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamepad_test);
        // These defaults must be in place before initViews, called inside initCalibrationConfig,
        // overwrites them from the file.
        resetLoadedCalibration();
        initCalibrationConfig();
        loadWorkingCalibration();
        checkCalibrationComplete();

        Log.i("GamepadTestActivity", "I'm onCreate");
    }

    /**
     * Moves both stick widgets on every move event, the left from X and Y and the right from Z and
     * RZ. Every generic motion event is consumed.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            leftStick.setPosition(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y));
            rightStick.setPosition(event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ));
        }
        return true;
    }

    /**
     * Mapped keys (L2 and R2) light their hint view and are consumed; other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return dispatchPadKey(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return dispatchPadKey(event) || super.onKeyUp(keyCode, event);
    }

    /**
     * Stops input callbacks and mapping and sends command 0; the poll thread keeps running until
     * onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();

        GamepadDevice instance = GamepadDevice.getInstance();
        instance.unregisterCallback(inputCallback);

        instance.setMappingEnabled(false);
        instance.sendCalibrationData(0, leftRawData, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("GamepadTestActivity", "I'm onResume");

        // The callback is registered with the names HOME, M1 and M2 each time the screen resumes.
        GamepadDevice.getInstance().registerCallback(inputCallback, new String[]{"HOME", "M1", "M2"});
    }

    /**
     * A new poll thread starts on each onStart. The flag is cleared first so that the thread does
     * not exit at once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        stopRequested = false;
        new Thread(pollTask).start();

        Log.i("GamepadTestActivity", "I'm onstart");
    }

    /**
     * Stops the poll loop at its next check and finishes, so the screen does not come back from
     * the background.
     */
    @Override
    protected void onStop() {
        super.onStop();

        Log.i("GamepadTestActivity", "I'm stop");

        stopRequested = true;

        GamepadDevice instance = GamepadDevice.getInstance();
        instance.setMappingEnabled(false);
        instance.sendCalibrationData(0, leftRawData, 0);
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideBottomUIMenu(getWindow().getDecorView());
        }
    }

    /**
     * Background loop: reads a sample array, feeds calibration, posts the raw-value texts and
     * trigger bar updates, then pauses about 5 ms. Sample layout: 0 and 1 are the left stick, 2
     * and 3 the right stick, 4 is L2 and 5 is R2, and sensor-array pads add triples at 6 to 8 and
     * 9 to 11.
     */
    private void runPollLoop() {
        // Two green drawables and the bars' own drawables are captured once, so
        // updateProgressDrawables can swap between them.
        Drawable leftFull = getDrawable(R.drawable.progress_green);
        Drawable rightFull = getDrawable(R.drawable.progress_green);
        Drawable leftDefault = leftTriggerBar.getProgressDrawable();
        Drawable rightDefault = rightTriggerBar.getProgressDrawable();

        Runnable drawableUpdate = () -> updateProgressDrawables(leftFull, leftDefault, rightFull, rightDefault);
        while (!stopRequested) {
            double[] samples = GamepadDevice.getInstance().readSamples();

            if (samples != null) {
                // Clamped pads have their trigger readings floored at 700 before any use.
                if (DeviceProfile.isClampedTriggerPad() || DeviceProfile.isClampedTriggerPadV2()) {
                    if (samples[4] < 700) samples[4] = 700;
                    if (samples[5] < 700) samples[5] = 700;
                }
                // Calibration runs on this thread; everything below posts to the UI thread.
                routeStickSample(samples);

                leftRawText.post(() -> refreshLeftRawText(samples));
                rightRawText.post(() -> refreshRightRawText(samples));
                // Picks the trigger-percent formula. Nonlinear pads other than compact and
                // high-threshold ones use the curves. Compact, high-threshold and device-selection
                // pads use the calibrated linear mapping. All others use the fixed ratio.
                if (DeviceProfile.usesNonlinearTriggers() && !DeviceProfile.isCompactTriggerPad() && !DeviceProfile.isHighThresholdPad()) {
                    leftTriggerBar.post(() -> applyLeftTriggerLog(samples));
                    rightTriggerBar.post(() -> applyRightTriggerCurve(samples));
                } else if (DeviceProfile.isCompactTriggerPad() || DeviceProfile.isHighThresholdPad() || DeviceProfile.supportsDeviceSelection()) {
                    leftTriggerBar.post(() -> applyLeftTriggerLinear(samples));
                    rightTriggerBar.post(() -> applyRightTriggerLinear(samples));
                } else {
                    leftTriggerBar.post(() -> applyLeftTriggerRatio(samples));
                    rightTriggerBar.post(() -> applyRightTriggerRatio(samples));
                }
                uiHandler.post(drawableUpdate);

                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the values loaded from the file. Sensor-array pads hide the text, but it is still
     * filled.
     */
    private void refreshLeftStickInfo() {
        if (DeviceProfile.usesSensorArray()) {
            leftStickText.setVisibility(View.GONE);
        }
        leftStickText.setText(getString(R.string.current_value, loadedCalibration.get("left_x_max").intValue(),
                loadedCalibration.get("left_x_min").intValue(),
                loadedCalibration.get("left_y_max").intValue(),
                loadedCalibration.get("left_y_min").intValue(),
                loadedCalibration.get("left_x_center").intValue(),
                loadedCalibration.get("left_y_center").intValue()));
    }

    private void refreshRightStickInfo() {
        if (DeviceProfile.usesSensorArray()) {
            rightStickText.setVisibility(View.GONE);
        }
        rightStickText.setText(getString(R.string.gyro_values, loadedCalibration.get("right_x_max").intValue(),
                loadedCalibration.get("right_x_min").intValue(),
                loadedCalibration.get("right_y_max").intValue(),
                loadedCalibration.get("right_y_min").intValue(),
                loadedCalibration.get("right_x_center").intValue(),
                loadedCalibration.get("right_y_center").intValue()));
    }

    private void refreshLeftRangeText() {
        if (DeviceProfile.usesSensorArray()) {
            leftRangeText.setVisibility(View.GONE);
        }
        leftRangeText.setText(getString(R.string.hall_mark, 0, 0));
    }

    private void refreshRightRangeText() {
        if (DeviceProfile.usesSensorArray()) {
            rightRangeText.setVisibility(View.GONE);
        }
        rightRangeText.setText(getString(R.string.center_adjust, 0, 0));
    }

    /**
     * Shows the left stick's raw x and y as ints, refreshed after every sample.
     */
    private void refreshLeftRawText(double[] samples) {
        leftRawText.setText(getString(R.string.axis_values, (int) samples[0], (int) samples[1]));
    }

    private void refreshRightRawText(double[] samples) {
        rightRawText.setText(getString(R.string.button_values, (int) samples[2], (int) samples[3]));
    }

    /**
     * Log curve; dividing by the log of a float close to e keeps the result close to the natural
     * log. Example: a sample of 1000 gives ln 6.908, and -2.97 * 6.908 + 23.1 = 2.584, which times
     * 16.67 minus 16.67 is about 26 percent.
     */
    private void applyLeftTriggerLog(double[] samples) {
        leftTriggerPercent = (int) ((Math.log(samples[4]) / Math.log(2.718282f) * -2.97f + 23.1f) * 10.0 * 1.667f - 16.67f);
        this.leftTriggerBar.setProgress(leftTriggerPercent);
    }

    /**
     * Cubic in the sample. Example: 1000 gives 9.255 - 5.733 + 6.026 - 3.089 = 6.459, and times
     * 15.525 minus 31.25 that is 69 percent. A sample of 0 gives 112; the field keeps that value
     * for the above-80 tests even though the bar cannot show more than full.
     */
    private void applyRightTriggerCurve(double[] samples) {
        rightTriggerPercent = (int) ((9.25485f - samples[5] * 0.00573262672127126 + samples[5] * 6.025760740158148e-06 * samples[5] - samples[5] * 3.08912809002593e-09 * samples[5] * samples[5]) * 10.0 * 1.5525f - 31.25);
        this.rightTriggerBar.setProgress(rightTriggerPercent);
    }

    /**
     * Example with the compact profile's 1300 and 1100: a sample of 750 gives (1300 - 750) / 1100
     * * 100 = 50 percent.
     */
    private void applyLeftTriggerLinear(double[] samples) {
        leftTriggerPercent = (int) ((l2Threshold - samples[4]) / l2Span * 100.0f);
        this.leftTriggerBar.setProgress(leftTriggerPercent);
    }

    private void applyRightTriggerLinear(double[] samples) {
        rightTriggerPercent = (int) ((r2Threshold - samples[5]) / r2Span * 100.0f);
        this.rightTriggerBar.setProgress(rightTriggerPercent);
    }

    /**
     * Example with 1600 and 1000: 800 gives 80 percent, and a reading of 1600 or more gives 0 or
     * less.
     */
    private void applyLeftTriggerRatio(double[] samples) {
        leftTriggerPercent = (int) ((triggerFullValue - samples[4]) / triggerRange * 100.0f);
        this.leftTriggerBar.setProgress(leftTriggerPercent);
    }

    private void applyRightTriggerRatio(double[] samples) {
        rightTriggerPercent = (int) ((triggerFullValue - samples[5]) / triggerRange * 100.0f);
        this.rightTriggerBar.setProgress(rightTriggerPercent);
    }

    /**
     * Green above 80 percent and the bar's own drawable at 80 or below; it runs after every
     * sample.
     */
    private void updateProgressDrawables(Drawable leftFull, Drawable leftDefault, Drawable rightFull, Drawable rightDefault) {
        this.leftTriggerBar.setProgressDrawable(
                leftTriggerPercent <= 80 ? leftDefault : leftFull);
        this.rightTriggerBar.setProgressDrawable(
                rightTriggerPercent <= 80 ? rightDefault : rightFull);
    }

    /**
     * Used for both key down and key up, so the view's pressed state follows the action.
     */
    private boolean dispatchPadKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

        int viewId = keyViewMap.get(keyCode);

        if ( viewId != 0 ) findViewById(viewId).setPressed(down);

        return viewId != 0;
    }

    /**
     * Seeds all sixteen keys, including the y and trigger entries, with centerX.
     * initCalibrationConfig has not run yet at this point, so this is whatever centerX currently
     * holds.
     */
    private void resetLoadedCalibration() {
        loadedCalibration.put("left_x_center", centerX);
        loadedCalibration.put("left_y_center", GamepadCalibrationActivity.centerX);
        loadedCalibration.put("left_x_max", GamepadCalibrationActivity.centerX);
        loadedCalibration.put("left_x_min", GamepadCalibrationActivity.centerX);
        loadedCalibration.put("left_y_max", GamepadCalibrationActivity.centerX);
        loadedCalibration.put("left_y_min", GamepadCalibrationActivity.centerX);
        loadedCalibration.put("right_x_center", GamepadCalibrationActivity.centerX);
        loadedCalibration.put("right_y_center", GamepadCalibrationActivity.centerX);
        loadedCalibration.put("right_x_max", GamepadCalibrationActivity.centerX);
        loadedCalibration.put("right_x_min", GamepadCalibrationActivity.centerX);
        loadedCalibration.put("right_y_max", GamepadCalibrationActivity.centerX);
        loadedCalibration.put("right_y_min", GamepadCalibrationActivity.centerX);
        loadedCalibration.put("r2_max", GamepadCalibrationActivity.centerX);
        loadedCalibration.put("r2_min", GamepadCalibrationActivity.centerX);
        loadedCalibration.put("l2_max", GamepadCalibrationActivity.centerX);
        loadedCalibration.put("l2_min", GamepadCalibrationActivity.centerX);
    }

    /**
     * Seeds the same sixteen keys with centerX, which now holds the profile's value, then
     * overwrites them from the file and recomputes the linear trigger mapping. If the directory or
     * the file does not exist, fileState becomes 0 and the seeds stay.
     */
    private void loadWorkingCalibration() {
        workingCalibration.put("left_x_center", centerX);
        workingCalibration.put("left_y_center", GamepadCalibrationActivity.centerX);
        workingCalibration.put("left_x_max", GamepadCalibrationActivity.centerX);
        workingCalibration.put("left_x_min", GamepadCalibrationActivity.centerX);
        workingCalibration.put("left_y_max", GamepadCalibrationActivity.centerX);
        workingCalibration.put("left_y_min", GamepadCalibrationActivity.centerX);
        workingCalibration.put("right_x_center", GamepadCalibrationActivity.centerX);
        workingCalibration.put("right_y_center", GamepadCalibrationActivity.centerX);
        workingCalibration.put("right_x_max", GamepadCalibrationActivity.centerX);
        workingCalibration.put("right_x_min", GamepadCalibrationActivity.centerX);
        workingCalibration.put("right_y_max", GamepadCalibrationActivity.centerX);
        workingCalibration.put("right_y_min", GamepadCalibrationActivity.centerX);
        workingCalibration.put("r2_max", GamepadCalibrationActivity.centerX);
        workingCalibration.put("r2_min", GamepadCalibrationActivity.centerX);
        workingCalibration.put("l2_max", GamepadCalibrationActivity.centerX);
        workingCalibration.put("l2_min", GamepadCalibrationActivity.centerX);

        // fileState is set to 0 before the directory is created, so a directory made here still
        // counts as a fresh start.
        File configDirFile = new File(configDir);
        if (!configDirFile.exists()) {
            fileState = 0;
            try {
                configDirFile.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File calibrationFile = new File(calibrationFilePath);
        if (!calibrationFile.exists()) {
            fileState = 0;
        } else {
            try {
                FileInputStream stream = new FileInputStream(calibrationFile);
                try (Scanner scanner = new Scanner(stream)) {
                    // Lines are paired with entries by the map's iteration order, the same order
                    // saveCalibration writes them in. The text after '=' minus its last two
                    // characters is parsed, so 'l2_max=1700.0' yields 1700. If the file is short
                    // or a number is malformed, the catch below logs the error and the entries
                    // already read keep their parsed values.
                    for (Map.Entry<String, Double> entry : workingCalibration.entrySet()) {
                        String line = scanner.nextLine();
                        int eqIndex = line.indexOf('=');
                        String valueStr = line.substring(eqIndex + 1, line.length() - 2);
                        entry.setValue(Double.parseDouble(valueStr));
                        Log.d("GamepadTestActivity", "calibration key: " + entry.getKey() + " value " + entry.getValue());
                    }
                    // These replace the profile's linear defaults only when every line parsed.
                    l2Threshold = workingCalibration.get("l2_max") * 0.95f;
                    l2Span = (workingCalibration.get("l2_max") - workingCalibration.get("l2_min")) * 0.9f;
                    r2Threshold = workingCalibration.get("r2_max") * 0.95f;
                    r2Span = (workingCalibration.get("r2_max") - workingCalibration.get("r2_min")) * 0.9f;
                } catch (Exception e) {
                    Log.d("GamepadTestActivity", "" + e.getLocalizedMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the first matching profile and sets the static thresholds, pass limits, trigger values
     * and file paths from it, then builds the views and listeners, which read those paths.
     * Profiles that set only some fields leave the rest at their defaults or at values from an
     * earlier instance.
     */
    private void initCalibrationConfig() {
        keyLabels = new String[][]{
                {getString(R.string.cal_key_a), getString(R.string.cal_key_lx_left),  getString(R.string.cal_key_lx_right),
                        getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_down),  getString(R.string.cal_key_ly_right),
                        getString(R.string.cal_key_ly_left), getString(R.string.cal_key_lx_up), getString(R.string.cal_key_lx_down),
                        getString(R.string.cal_key_generic_1)
                },
                {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                        getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                        getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                        getString(R.string.cal_key_generic_1)
                }
        };
        stepPrompt  = getString(R.string.stepLabel2);
        stepLabels  = new String[]{
                getString(R.string.stepLabel1),
                getString(R.string.stepLabel2),
                getString(R.string.cal_key_generic_1)
        };

        // The branches are tested in order, so a pad matching several of them gets the first one.
        if ( DeviceVariant.isHighCenterVariant() || DeviceVariant.isHighCenterVariantV2() ) {
            centerX         = 1930.0f;
            centerY         = 1900.0f;
            centerTolerance = 490.0f;
            cornerRadius    = 500.0f;
            pushThreshold   = 700.0f;
            keyLabels = new String[][]{
                    {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                            getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                            getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                            getString(R.string.cal_key_generic_1)
                    },
                    {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                            getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                            getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                            getString(R.string.cal_key_generic_1)
                    }
            };
            configDir = DeviceProfile.defaultDir;
            calibrationFilePath = DeviceProfile.defaultFile;
        } else if ( DeviceVariant.isMidCenterVariant() ) {
            centerX         = 1200.0f;
            centerY         = 1200.0f;
            centerTolerance = 390.0f;
            cornerRadius    = 400.0f;
            pushThreshold   = 600.0f;
            passMinX    = 750;
            passMinY    = 750;
            triggerFullValue = 1600.0f;
            triggerRange  = 1000.0f;
            keyLabels = new String[][]{
                    {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                            getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                            getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                            getString(R.string.cal_key_generic_1)
                    },
                    {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                            getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                            getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                            getString(R.string.cal_key_generic_1)
                    }
            };
            configDir = DeviceProfile.defaultDir;
            calibrationFilePath = DeviceProfile.defaultFile;
        } else if ( DeviceProfile.isLongTriggerPadV2() || DeviceProfile.isLongTriggerPad() ) {
            centerX         = 0.0f;
            centerY         = 0.0f;
            centerTolerance = 400.0f;
            cornerRadius    = 500.0f;
            pushThreshold   = 700.0f;
            triggerFullValue = 1550.0f;
            triggerRange    = 1500.0f;
            passMinX    = 1050;
            passMinY    = 1050;
            passMaxX    = 1350;
            passMaxY    = 1350;
            centerLimitX  = 200;
            centerLimitY  = 200;

            {
                keyLabels = new String[][]{
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        },
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        }
                };
                configDir = DeviceProfile.centeredDir;
                calibrationFilePath = DeviceProfile.centeredFile;
            }
        } else if ( DeviceProfile.isMidTriggerPad() ) {
            centerX         = 0.0f;
            centerY         = 0.0f;
            centerTolerance = 400.0f;
            cornerRadius    = 500.0f;
            pushThreshold   = 700.0f;
            triggerFullValue = 1550.0f;
            triggerRange    = 1300.0f;
            passMinX    = 1050;
            passMinY    = 1050;
            passMaxX    = 1350;
            passMaxY    = 1350;
            centerLimitX  = 200;
            centerLimitY  = 200;

            {
                keyLabels = new String[][]{
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        },
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        }
                };
                configDir = DeviceProfile.centeredDir;
                calibrationFilePath = DeviceProfile.centeredFile;
            }
        } else if ( DeviceProfile.isCompactTriggerPad() || DeviceProfile.isCompactTriggerPadV2()) {
            centerX         = 0.0f;
            centerY         = 0.0f;
            centerTolerance = 400.0f;
            cornerRadius    = 500.0f;
            pushThreshold   = 700.0f;

            // Compact pads also set the linear trigger mapping; loadWorkingCalibration replaces it
            // when the file parses.
            triggerFullValue = 1250.0f;
            triggerRange = 1100.0f;
            l2Threshold = 1300.0f;
            l2Span = 1100.0f;
            r2Threshold = 1420.0f;
            r2Span = 1100.0f;
            passMinX = 1050;
            passMinY = 1050;
            passMaxX = 1350;
            passMaxY = 1350;
            centerLimitX = 200;
            centerLimitY = 200;

            {
                keyLabels = new String[][]{
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        },
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        }
                };
                configDir = DeviceProfile.centeredDir;
                calibrationFilePath = DeviceProfile.centeredFile;
            }
        } else if (DeviceProfile.usesNonlinearTriggers()) {
            centerX = 0.0f;
            centerY = 0.0f;
            centerTolerance = 400.0f;
            cornerRadius = 500.0f;
            pushThreshold = 700.0f;

            triggerFullValue = 1250.0f;
            triggerRange = 1150.0f;
            l2Threshold = 1450.0f;
            l2Span = 1300.0f;
            r2Threshold = 1750.0f;
            r2Span = 1650.0f;
            passMinX = 1050;
            passMinY = 1050;
            passMaxX = 1450;
            passMaxY = 1450;
            centerLimitX = 200;
            centerLimitY = 200;

            {
                keyLabels = new String[][]{
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        },
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        }
                };
                configDir = DeviceProfile.centeredDir;
                calibrationFilePath = DeviceProfile.centeredFile;
            }
        } else if (DeviceProfile.isHighThresholdPad()) {
            centerX = 0.0f;
            centerY = 0.0f;
            centerTolerance = 500.0f;
            cornerRadius = 800.0f;
            pushThreshold = 1200.0f;

            triggerFullValue = 1750.0f;
            triggerRange = 1650.0f;
            l2Threshold = 1700.0f;
            l2Span = 1350.0f;
            r2Threshold = 1700.0f;
            r2Span = 1500.0f;
            passMinX = 900;
            passMinY = 900;
            passMaxX = 1050;
            passMaxY = 1050;
            centerLimitX = 200;
            centerLimitY = 200;

            {
                keyLabels = new String[][]{
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        },
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        }
                };
                configDir = DeviceProfile.centeredDir;
                calibrationFilePath = DeviceProfile.centeredFile;
            }
        } else if (DeviceProfile.supportsDeviceSelection()) {
            centerX = 0.0f;
            centerY = 0.0f;
            centerTolerance = 500.0f;
            cornerRadius = 800.0f;
            pushThreshold = 1200.0f;

            triggerFullValue = 1750.0f;
            triggerRange = 1650.0f;
            l2Threshold = 1700.0f;
            l2Span = 1350.0f;
            r2Threshold = 1700.0f;
            r2Span = 1350.0f;
            passMinX = 900;
            passMinY = 900;
            passMaxX = 1050;
            passMaxY = 1050;
            centerLimitX = 200;
            centerLimitY = 200;

            {
                keyLabels = new String[][]{
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        },
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        }
                };
                configDir = DeviceProfile.secondaryDir;
                calibrationFilePath = DeviceProfile.secondaryFile;
            }
        } else if (DeviceProfile.isDeepTriggerPad()) {
            centerX = 0.0f;
            centerY = 0.0f;
            centerTolerance = 400.0f;
            cornerRadius = 500.0f;
            pushThreshold = 700.0f;

            triggerFullValue = 1750.0f;
            triggerRange = 1650.0f;
            passMinX = 1050;
            passMinY = 1050;
            passMaxX = 1350;
            passMaxY = 1350;
            centerLimitX = 200;
            centerLimitY = 200;

            {
                keyLabels = new String[][]{
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        },
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        }
                };
                configDir = DeviceProfile.centeredDir;
                calibrationFilePath = DeviceProfile.centeredFile;
            }
        } else if (DeviceProfile.isShortTriggerPad()) {
            centerX = 0.0f;
            centerY = 0.0f;
            centerTolerance = 400.0f;
            cornerRadius = 500.0f;
            pushThreshold = 700.0f;

            triggerFullValue = 1700.0f;
            triggerRange = 900.0f;
            passMinX = 1050;
            passMinY = 1050;
            passMaxX = 1350;
            passMaxY = 1350;
            centerLimitX = 200;
            centerLimitY = 200;

            {
                keyLabels = new String[][]{
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        },
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        }
                };
                configDir = DeviceProfile.secondaryDir;
                calibrationFilePath = DeviceProfile.secondaryFile;
            }
        } else if (DeviceProfile.isLowTriggerPad()) {
            centerX = 0.0f;
            centerY = 0.0f;
            centerTolerance = 400.0f;
            cornerRadius = 500.0f;
            pushThreshold = 700.0f;

            triggerFullValue = 1200.0f;
            triggerRange = 700.0f;
            passMinX = 900;
            passMinY = 900;
            passMaxX = 1350;
            passMaxY = 1350;
            centerLimitX = 200;
            centerLimitY = 200;

            {
                keyLabels = new String[][]{
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        },
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        }
                };
                // The alternate-path flag chooses between two file locations for this profile.
                if(DeviceProfile.usesAlternatePath()) {
                    configDir = DeviceProfile.alternateDir;
                    calibrationFilePath = DeviceProfile.alternateFile;
                } else {
                    configDir = DeviceProfile.secondaryDir;
                    calibrationFilePath = DeviceProfile.secondaryFile;
                }
            }
        } else if (DeviceProfile.isEvenTriggerPad()) {
            centerX = 0.0f;
            centerY = 0.0f;
            centerTolerance = 400.0f;
            cornerRadius = 500.0f;
            pushThreshold = 700.0f;

            triggerFullValue = 1400.0f;
            triggerRange = 1400.0f;
            passMinX = 1050;
            passMinY = 1050;
            passMaxX = 1350;
            passMaxY = 1350;
            centerLimitX = 200;
            centerLimitY = 200;

            {
                keyLabels = new String[][]{
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        },
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        }
                };
                configDir = DeviceProfile.secondaryDir;
                calibrationFilePath = DeviceProfile.secondaryFile;
            }
        } else if (DeviceProfile.isClampedTriggerPad() || DeviceProfile.isClampedTriggerPadV2()) {
            centerX = 0.0f;
            centerY = 0.0f;
            centerTolerance = 400.0f;
            cornerRadius = 500.0f;
            pushThreshold = 700.0f;

            triggerFullValue = 1700.0f;
            triggerRange = 900.0f;
            passMinX = 1050;
            passMinY = 1050;
            passMaxX = 1350;
            passMaxY = 1350;
            centerLimitX = 200;
            centerLimitY = 200;

            {
                keyLabels = new String[][]{
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        },
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        }
                };
                configDir = DeviceProfile.alternateDir;
                calibrationFilePath = DeviceProfile.alternateFile;
            }
        } else if (DeviceVariant.isOffsetCenterVariant()) {
            centerX = 2000.0f;
            centerY = 2100.0f;
            centerTolerance = 300.0f;
            cornerRadius = 400.0f;
            pushThreshold = 700.0f;

            {
                keyLabels = new String[][]{
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        },
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        }
                };
                configDir = DeviceProfile.defaultDir;
                calibrationFilePath = DeviceProfile.defaultFile;
            }
        } else if (DeviceProfile.isRaisedCenterPad()) {
            centerX = 1500.0f;
            centerY = 1500.0f;
            centerTolerance = 200.0f;
            cornerRadius = 400.0f;
            pushThreshold = 600.0f;

            triggerFullValue = 1600.0f;
            triggerRange = 1000.0f;
            passMinX = 1100;
            passMinY = 1100;
            {
                keyLabels = new String[][]{
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        },
                        {getString(R.string.cal_key_lx_left), getString(R.string.cal_key_a),  getString(R.string.cal_key_lx_right),
                                getString(R.string.cal_key_ly_up), getString(R.string.cal_key_ly_left),  getString(R.string.cal_key_lx_up),
                                getString(R.string.cal_key_ly_down), getString(R.string.cal_key_ly_right), getString(R.string.cal_key_lx_down),
                                getString(R.string.cal_key_generic_1)
                        }
                };
                configDir = DeviceProfile.defaultDir;
                calibrationFilePath = DeviceProfile.defaultFile;
            }
        }

        // Must come after the profile branches, because initViews creates and reads configDir and
        // calibrationFilePath.
        initViews();
        bindClickListeners();

        // Sets the same texts as at the start of this method.
        stepPrompt  = getString(R.string.stepLabel2);
        stepLabels  = new String[]{
                getString(R.string.stepLabel1),
                getString(R.string.stepLabel2),
                getString(R.string.cal_key_generic_1)
        };
    }

    /**
     * Sizes the stick frames, looks up the views, builds calibrationButtons, makes sure the config
     * directory exists, and shows the saved values when the file is present.
     */
    private void initViews() {
        FrameLayout leftStickFrame = findViewById(R.id.left_stick);
        FrameLayout rightStickFrame = findViewById(R.id.right_stick);
        ViewGroup.LayoutParams leftParams = leftStickFrame.getLayoutParams();
        ViewGroup.LayoutParams rightParams = rightStickFrame.getLayoutParams();
        if (DeviceProfile.hasLargeStickFrame()) {
            leftParams.height = (int) this.getResources().getDimension(R.dimen.px344);
            leftParams.width = (int) this.getResources().getDimension(R.dimen.px344);
            rightParams.height = (int) this.getResources().getDimension(R.dimen.px344);
            rightParams.width = (int) this.getResources().getDimension(R.dimen.px344);
        }
        else {
            leftParams.height = (int) this.getResources().getDimension(R.dimen.px343);
            leftParams.width = (int) this.getResources().getDimension(R.dimen.px343);
            rightParams.height = (int) this.getResources().getDimension(R.dimen.px343);
            rightParams.width = (int) this.getResources().getDimension(R.dimen.px343);
        }
        leftStickFrame.setLayoutParams(leftParams);
        rightStickFrame.setLayoutParams(rightParams);


        leftTriggerBar  = findViewById(R.id.progress_l2);
        rightTriggerBar = findViewById(R.id.progress_r2);

        btnLeftStart    = findViewById(R.id.btn_left_start);
        btnRightStart   = findViewById(R.id.btn_right_start);
        btnL2Start      = findViewById(R.id.btn_l2_start);
        btnR2Start      = findViewById(R.id.btn_r2_start);
        btnSave         = findViewById(R.id.btn_save);

        leftStick = findViewById(R.id.widget_left_stick);
        rightStick = findViewById(R.id.widget_right_stick);

        keyHintLeft = findViewById(R.id.tv_key_a);
        keyHintRight   = findViewById(R.id.tv_key_b);
        leftHelpLink = findViewById(R.id.txt_left_help);
        rightHelpLink = findViewById(R.id.txt_right_help);
        stepHint  = findViewById(R.id.txt_step_hint);
        leftStickText = findViewById(R.id.txt_left_stick_values);
        rightStickText = findViewById(R.id.txt_right_stick_values);
        leftRangeText = findViewById(R.id.txt_left_max_values);
        rightRangeText = findViewById(R.id.txt_right_max_values);
        leftRawText = findViewById(R.id.txt_left_center_values);
        rightRawText = findViewById(R.id.txt_right_center_values);

        calibrationButtons.add(btnLeftStart);
        calibrationButtons.add(btnRightStart);
        // Stick-only builds, except for the listed pads, leave out the trigger buttons and keep
        // the two rows at their layout visibility. All other builds add L2 and R2 to the buttons
        // checkCalibrationComplete requires and show both rows.
        if ((Const.isStickOnlyBuild() || Const.isStickOnlyBuildV2()) && !DeviceProfile.isRaisedCenterPad() && !DeviceProfile.isRaisedCenterPadV2() &&
                !DeviceProfile.isClampedTriggerPadV2() && !DeviceProfile.isClampedTriggerPad()) {

        } else {
            calibrationButtons.add(btnL2Start);
            calibrationButtons.add(btnR2Start);
            LinearLayout trigThr = findViewById(R.id.trigger_threshold);
            LinearLayout stickMinMax = findViewById(R.id.stick_min_max);
            trigThr.setVisibility(View.VISIBLE);
            stickMinMax.setVisibility(View.VISIBLE);
        }

        File configDirFile = new File(configDir);
        if (!configDirFile.exists()) {
            try {
                // The directory is created through the shell with mode 777 and then chmod, with
                // mkdirs following.
                ShellCommand.run("mkdir -p -m 777 " + configDir);
                ShellCommand.run("chmod 777 " + configDir);
                configDirFile.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File calibrationFile = new File(calibrationFilePath);
        if (calibrationFile.exists()) {
            try {
                FileInputStream stream = new FileInputStream(calibrationFile);
                try (Scanner scanner = new Scanner(stream)) {
                    // Same line parsing as in loadWorkingCalibration, filling loadedCalibration
                    // instead.
                    for (Map.Entry<String, Double> entry : loadedCalibration.entrySet()) {
                        String line = scanner.nextLine();
                        int eqIndex = line.indexOf('=');
                        String valueStr = line.substring(eqIndex + 1, line.length() - 2);
                        entry.setValue(Double.parseDouble(valueStr));
                        Log.d("GamepadTestActivity", "calibration key: " + entry.getKey() + " value " + entry.getValue());
                    }
                } catch (Exception e) {
                    Log.d("GamepadTestActivity", "" + e.getLocalizedMessage());
                }
            } catch (Exception ignored) {
                // unreadable file: the defaults stay in place
            }

            // Posted, so the texts are set after the current onCreate work has finished.
            leftStickText.post(this::refreshLeftStickInfo);
            rightStickText.post(this::refreshRightStickInfo);
            leftRangeText.post(this::refreshLeftRangeText);
            rightRangeText.post(this::refreshRightRangeText);
        } else {
            // When the file does not exist, every value shows as 0.
            leftStickText.setText(getString(R.string.current_value, 0, 0, 0, 0, 0, 0));
            rightStickText.setText(getString(R.string.gyro_values, 0, 0, 0, 0, 0, 0));
            leftRangeText.setText(getString(R.string.hall_mark, 0, 0));
            rightRangeText.setText(getString(R.string.center_adjust, 0, 0));
        }
    }

    private void bindClickListeners() {
        btnLeftStart.setOnClickListener(this);
        btnRightStart.setOnClickListener(this);
        btnL2Start.setOnClickListener(this);
        btnR2Start.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        leftStick.setOnClickListener(this);
        rightStick.setOnClickListener(this);
        leftHelpLink.setOnClickListener(this);
        rightHelpLink.setOnClickListener(this);
    }

    /**
     * Writes every working entry as key=value on its own line, for example 'l2_max=1700.0',
     * creating the directory and file when needed and making the file world-readable and writable
     * via chmod 666. Once the file exists, the poll loop is stopped and mapping is turned back on
     * even if the write fails. The activity then finishes.
     */
    private void saveCalibration()
    {
        String fileContent = "";

        for(Map.Entry<String,Double> entry : workingCalibration.entrySet()) {
            fileContent += entry.getKey() + "=" + entry.getValue() + "\n";
        }
        File configDirFile = new File(configDir);
        if (!configDirFile.exists()) {
            try {
                configDirFile.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // createNewFile failures are only printed; the exists check below then skips the write.
        File calibrationFile = new File(calibrationFilePath);
        if (!calibrationFile.exists()) {
            try {
                calibrationFile.createNewFile();
                calibrationFile.setReadable(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (calibrationFile.exists()) {
            ShellCommand.run("chmod 666 " + calibrationFilePath);

            try {
                // FileWriter truncates the file on open, so the old content is replaced.
                FileWriter writer = new FileWriter(calibrationFile);
                writer.write("");
                writer.append(fileContent);
                writer.flush();
                writer.close();

                // Only a completed write clears unsaved.
                unsaved = false;

                Log.i("GamepadTestActivity", "calibrationGamePad: " + fileContent);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                stopRequested = true;
                GamepadDevice.getInstance().setMappingEnabled(true);
                Log.i("GamepadTestActivity", "calibration finish call mapping");
            }
        }

        finish();
    }

    static {
        // L2 and R2 light the two key-hint views.
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_L2, R.id.tv_key_a);
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_R2, R.id.tv_key_b);
    }

    /**
     * Sets the poll body and an input callback that returns true for every event and does nothing
     * else.
     */
    public GamepadCalibrationActivity() {
        pollTask = this::runPollLoop;

        inputCallback = new InputEventCallback.Adapter() {
            @Override
            public boolean onInputEvent(InputEvent event) {
                return true;
            }
        };
    }
}
