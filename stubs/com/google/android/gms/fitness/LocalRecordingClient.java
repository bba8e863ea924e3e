// Stand-in for Google Play services' Recording API: records the rises of the device's
// TYPE_STEP_COUNTER sensor once subscribed, in one record per app shared by every client.
package com.google.android.gms.fitness;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.google.android.gms.fitness.data.LocalBucket;
import com.google.android.gms.fitness.data.LocalDataPoint;
import com.google.android.gms.fitness.data.LocalDataSet;
import com.google.android.gms.fitness.data.LocalDataType;
import com.google.android.gms.fitness.request.LocalDataReadRequest;
import com.google.android.gms.fitness.result.LocalDataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocalRecordingClient {
    /**
     * The record lives only in this process's memory and keeps every point with no time limit,
     * whereas Play services stores recorded data on the device, keeps it across restarts, and
     * drops it after a limited number of days.
     */
    private static final List<LocalDataPoint> record = new ArrayList<>();
    private static Context recordingApp;
    private static SensorEventListener recorder;
    private static int lastReading = -1;
    private final Context context;

    LocalRecordingClient(Context context) {
        this.context = context;
        synchronized (record) {
            if (recordingApp != context) {
                // The record belongs to the app: another app (process) starts with none.
                recordingApp = context;
                record.clear();
                recorder = null;
                lastReading = -1;
            }
        }
    }

    public Task<Void> subscribe(LocalDataType dataType) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (stepCounter == null) {
            return Tasks.forException(new IllegalStateException("This device has no step counter sensor"));
        }
        synchronized (record) {
            // Only the first subscription registers a listener, and steps are counted only while
            // this process runs, whereas Play services keeps recording after the app has closed.
            if (recorder == null) {
                recorder = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        record(dataType, (int) event.values[0], event.timestamp);
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }
                };
                sensorManager.registerListener(recorder, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        return Tasks.forResult(null);
    }

    private static void record(LocalDataType dataType, int reading, long timestampNanos) {
        // Sensor timestamps count from boot (elapsedRealtimeNanos): turn them into wall-clock time.
        long millis = System.currentTimeMillis() - SystemClock.elapsedRealtime() + timestampNanos / 1_000_000;
        synchronized (record) {
            if (lastReading >= 0 && reading > lastReading) {
                record.add(new LocalDataPoint(dataType, millis, millis, reading - lastReading));
            }
            lastReading = reading;
        }
    }

    public Task<LocalDataReadResponse> readData(LocalDataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        LocalDataType dataType = request.getDataType();
        if (request.getBucketMillis() <= 0) {
            return Tasks.forResult(new LocalDataReadResponse(new ArrayList<>(),
                    List.of(new LocalDataSet(dataType, pointsBetween(start, end)))));
        }
        List<LocalBucket> buckets = new ArrayList<>();
        for (long bucketStart = start; bucketStart < end; bucketStart += request.getBucketMillis()) {
            long bucketEnd = Math.min(bucketStart + request.getBucketMillis(), end);
            int steps = 0;
            for (LocalDataPoint point : pointsBetween(bucketStart, bucketEnd)) {
                steps += point.getSteps();
            }
            List<LocalDataPoint> points = new ArrayList<>();
            if (steps > 0) {
                points.add(new LocalDataPoint(dataType, bucketStart, bucketEnd, steps));
            }
            buckets.add(new LocalBucket(List.of(new LocalDataSet(dataType, points))));
        }
        return Tasks.forResult(new LocalDataReadResponse(buckets, new ArrayList<>()));
    }

    private static List<LocalDataPoint> pointsBetween(long start, long end) {
        List<LocalDataPoint> points = new ArrayList<>();
        synchronized (record) {
            for (LocalDataPoint point : record) {
                long time = point.getStartTime(TimeUnit.MILLISECONDS);
                if (time >= start && time < end) {
                    points.add(point);
                }
            }
        }
        return points;
    }
}
