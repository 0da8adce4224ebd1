/*
 * Estimates download throughput from cumulative byte counts and warns the user once the rate falls
 * below a threshold. Callers pass addSample a timestamp and the running byte total. Each sample is
 * appended, and calculateSpeed derives a rate over a window of about five seconds. After one
 * warning, sampling stops until enableSampling is called, and clearSamples discards the history.
 */
package com.syvolin.mirrorlesscamera.common;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.ToastUtil;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Monitor network speed to suggest network strength
 */
public class NetworkSpeedMonitor {
    private static NetworkSpeedMonitor instance;

    /**
     * Set to false after a warning so the toast is posted once until enableSampling resets it.
     */
    private volatile boolean sampling = true;
    /**
     * Samples are kept in arrival order: the head is the earliest added and the tail the latest.
     */
    private Deque<Sample> samples = new ArrayDeque<>();

    public static NetworkSpeedMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkSpeedMonitor.class) {
                if (instance == null) {
                    instance = new NetworkSpeedMonitor();
                }
            }
        }

        return instance;
    }

    private NetworkSpeedMonitor() {
    }

    public void clearSamples() {
        samples.clear();
    }

    public void enableSampling() {
        sampling = true;
    }

    public void addSample(long timeMillis, long totalDataSize) {
        if (sampling) {
            Sample sample = new Sample(timeMillis, totalDataSize);
            samples.add(sample);

            // Check network status
            int speed = calculateSpeed();
            // The rate is in bytes per millisecond, so 200 equals 200,000 bytes per second.
            if (speed < 200) {
                ToastUtil.postLong(R.string.network_weak);
                sampling = false; // disable sample
            }
        }
    }

    /**
     * Returns Integer.MAX_VALUE, which never triggers the warning, until there are at least three
     * samples spanning five seconds or more. It then drops head samples more than five seconds
     * older than the tail and measures from the last dropped one to the tail. Example: samples at
     * 0, 2000, 4000 and 7000 ms with totals 0 and 700,000 at the ends drop the 0 ms sample, keep
     * 2000 ms at the head, and give 700,000 / 7000 = 100, which posts the warning.
     */
    private int calculateSpeed() {
        if (samples.size() < 3) {
            return Integer.MAX_VALUE;
        }

        // getFirst returns the head, the earliest-added sample, and getLast returns the tail, the
        // latest-added one.
        Sample newest = samples.getFirst();
        Sample oldest = samples.getLast();

        if (oldest.timeMillis - newest.timeMillis < 5000) { // sample interval is less than 5 second
            return Integer.MAX_VALUE;
        }

        Sample sample = samples.pollFirst();
        Sample last = sample;
        // clear redundant data
        while (sample != null && sample != oldest && oldest.timeMillis - sample.timeMillis > 5000) {
            last = sample;
            sample = samples.pollFirst();
        }
        if (sample != null) {
            // The first sample within five seconds of the tail goes back to the head; a sample
            // held in last after at least one drop is not restored.
            samples.addFirst(sample);
        }

        if (last != null) {
            long timeInterval = oldest.timeMillis - last.timeMillis;
            if (timeInterval > 0) {
                return (int) ((oldest.bytes - last.bytes) / timeInterval);
            }
        }

        return Integer.MAX_VALUE;
    }

    class Sample {
        long timeMillis;
        long bytes;

        public Sample(long timeMillis, long bytes) {
            this.timeMillis = timeMillis;
            this.bytes = bytes;
        }
    }
}
