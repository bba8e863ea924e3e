/*
 * Runs one step check per WorkManager execution: each doWork lazily creates a process-wide
 * StepCountReader and asks it to read and upload today's and yesterday's steps. Static fields keep
 * the context, the reader and the run counter across the separate worker instances WorkManager
 * creates.
 */
package com.mw.stepcounter;

import android.app.AlarmManager;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class StepCheckWorker extends Worker {
    private static final String TAG = "StepCheckWorker";
    private static Context myContext = null;
    private static StepCountReader stepReader = null;
    private static int runningCount = 0;
    private static int currentStepCount = 0;
    private AlarmManager alarmManager;

    public StepCheckWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        myContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        runningCount++;

        Log.d(TAG, "Unity - doWork(): running count :  " + runningCount);
        Log.d(TAG, "Unity - google api - get context");
        if (myContext == null) {
            myContext = getApplicationContext();
        }

        if (stepReader == null) {
            Log.d(TAG, "Unity - stepReader - init");
            stepReader = new StepCountReader(myContext);
        }

        Log.d(TAG, "Unity - stepReader - start calculate today step count");
        stepReader.calculateTodaySteps();

        // Reports success as soon as the reads have started. The reads and the upload finish
        // asynchronously, and a failure in them does not change this result.
        return Result.success();
    }
}
