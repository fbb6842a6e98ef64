package gamepad;

import com.ro.mapping.base.protocol.InputEvent;

import input.InputEventCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the handheld's gamepad and its key-mapping service, which this machine lacks.
 * Raw samples queued with addSamples are handed out one per readSamples call; what the app sends
 * to the pad is kept in order for a caller to read; pad keys are handed to the callbacks
 * registered for them.
 */
public class GamepadDevice {
    /** One sendCalibrationData call: its code, a copy of its data and its count. */
    public static class Sent {
        public final int code;
        public final int[] data;
        public final int count;

        Sent(int code, int[] data, int count) {
            this.code = code;
            this.data = data;
            this.count = count;
        }
    }

    private static final GamepadDevice instance = new GamepadDevice();

    private final LinkedBlockingQueue<double[]> samples = new LinkedBlockingQueue<>();
    private final AtomicLong reads = new AtomicLong();
    private final List<Sent> sent = new ArrayList<>();
    private final Map<InputEventCallback, List<String>> callbacks = new LinkedHashMap<>();
    private volatile boolean mappingEnabled = true;
    private volatile int selectedDevice = 0;

    public static GamepadDevice getInstance() {
        return instance;
    }

    /**
     * A sample is a double[12]: left x, left y, right x, right y, L2, R2, the left stick's sensor
     * triple and the right stick's sensor triple.
     */
    public void addSamples(double[]... queued) {
        samples.addAll(Arrays.asList(queued));
    }

    /** The next queued sample, or null when none comes within a few milliseconds. */
    public double[] readSamples() {
        reads.incrementAndGet();
        try {
            return samples.poll(5, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Waits until every queued sample has been read and the reader has come back for the next
     * one, so the last sample has been handled; false when that takes longer than timeoutMs.
     */
    public boolean awaitSamplesRead(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!samples.isEmpty()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(1);
        }
        long read = reads.get();
        while (reads.get() < read + 2) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(1);
        }
        return true;
    }

    public synchronized void sendCalibrationData(int code, int[] data, int count) {
        sent.add(new Sent(code, data.clone(), count));
    }

    /** Every sendCalibrationData call so far, oldest first. */
    public synchronized List<Sent> getSentCalibrationData() {
        return new ArrayList<>(sent);
    }

    public void setMappingEnabled(boolean enabled) {
        mappingEnabled = enabled;
    }

    public boolean isMappingEnabled() {
        return mappingEnabled;
    }

    public void setSelectedDevice(int device) {
        selectedDevice = device;
    }

    public int getSelectedDevice() {
        return selectedDevice;
    }

    public synchronized void registerCallback(InputEventCallback callback, String[] keys) {
        callbacks.put(callback, Arrays.asList(keys));
    }

    public synchronized void unregisterCallback(InputEventCallback callback) {
        callbacks.remove(callback);
    }

    /** Hands the event to each callback registered for its key; true when one took it. */
    public synchronized boolean dispatchInputEvent(InputEvent event) {
        boolean taken = false;
        for (Map.Entry<InputEventCallback, List<String>> entry : callbacks.entrySet()) {
            if (entry.getValue().contains(event.getKey()) && entry.getKey().onInputEvent(event)) {
                taken = true;
            }
        }
        return taken;
    }
}
