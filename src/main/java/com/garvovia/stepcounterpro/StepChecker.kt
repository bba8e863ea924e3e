/*
 * Wraps the Google Fit local recording API so a caller can subscribe to step-count deltas and then
 * query step totals over local date-time ranges, with results delivered through a callback. The
 * caller must first assign the shared activity; subscribe then checks Google Play Services and the
 * ACTIVITY_RECOGNITION permission before creating the recording client. Queries refuse to run
 * until that client exists. The client field also serves as subscription state, since it is
 * cleared when subscribing fails. Helpers open this app's settings screen and check Google Play
 * Services, showing a resolution dialog when the problem is user-resolvable.
 */
package com.garvovia.stepcounterpro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.fitness.FitnessLocal
import com.google.android.gms.fitness.LocalRecordingClient
import com.google.android.gms.fitness.data.LocalDataType
import com.google.android.gms.fitness.request.LocalDataReadRequest
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

class StepChecker {
    private val TAG = "Unity"
    /**
     * Non-null means subscribed for isSubscribed and the query path. subscribe assigns it before
     * the subscription result arrives, and the failure listener sets it back to null.
     */
    var localRecordingClient: LocalRecordingClient? = null

    companion object {
        /**
         * Must be set by the caller before use: subscribe returns early if it is null, while
         * openAppSettings and checkGooglePlayServices dereference it with !! and throw if it is
         * null.
         */
        @JvmStatic
        var activity: Activity? = null

        @JvmStatic
        val instance = StepChecker()
    }

    /**
     * A query may call onSuccess several times, once per field of each returned data point, or
     * exactly once with 0 when no values come back.
     */
    interface StepCallback {
        fun onSuccess(stepCount: Int)
    }

    fun subscribe() {
        if (activity == null) {
            Log.w(this.TAG, "Plugin must be initialized before running subscribe")
            return
        }

        val appContext = activity!!.applicationContext

        // Check for Google Play Services
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext,
                241500000) != ConnectionResult.SUCCESS) {
            Log.e(this.TAG, "Google Play Services unavailable or must be updated")
            return
        }

        // Check for permissions
        val isActivityRecognitionGranted = ActivityCompat.checkSelfPermission(appContext,
            Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
        if (!isActivityRecognitionGranted) {
            Log.e(this.TAG, Manifest.permission.ACTIVITY_RECOGNITION+" not granted. Make sure the permission is granted before calling Subscribe")
            return
        }

        // Assign the local recording client;
        this.localRecordingClient = FitnessLocal.getLocalRecordingClient(activity!!)

        // Then, subscribe to steps data
        this.localRecordingClient!!
            .subscribe(LocalDataType.TYPE_STEP_COUNT_DELTA)
            .addOnSuccessListener {
                Log.d("Unity", "Successfully subscribed!")
            }
            .addOnFailureListener { e ->
                Log.e("Unity", "There was a problem subscribing.", e)
                // Clearing the client makes isSubscribed return false and makes later queries log
                // and return.
                this.localRecordingClient = null
            }

    }

    /**
     * Get the amount of steps taken between [startTimeString] and [endTimeString].
     * Must be in the ISO-8601 local date-time format -> YYYY-MM-DDTHH:mm:ss
     */
    fun getStepsFrom(startTimeString: String, endTimeString: String, callback: StepCallback) {
        // parse throws on input that is not ISO local date-time. The time is interpreted in the
        // device's default zone, so "T00:00:00" means local midnight.
        val startTimeInstant = LocalDateTime.parse(startTimeString).atZone(ZoneId.systemDefault())
        val endTimeInstant = LocalDateTime.parse(endTimeString).atZone(ZoneId.systemDefault())

        getStepsFrom(startTimeInstant, endTimeInstant, callback)
    }


    /**
     * Get the amount of steps taken since [startTimeString].
     * Must be in the ISO-8601 local date-time format -> YYYY-MM-DDTHH:mm:ss
     */
    fun getStepsSince(startTimeString: String, callback: StepCallback) {
        val startTimeInstant = LocalDateTime.parse(startTimeString).atZone(ZoneId.systemDefault())
        // The end of the range is the current moment in the device's default zone.
        val endTimeInstant = LocalDateTime.now().atZone(ZoneId.systemDefault())

        getStepsFrom(startTimeInstant, endTimeInstant, callback)
    }

    /**
     * Get the amount of steps taken between [startTime] and [endTime]
     */
    private fun getStepsFrom(startTime: ZonedDateTime, endTime: ZonedDateTime, callback: StepCallback) {
        if (this.localRecordingClient == null) {
            Log.e(this.TAG, "Trying to query steps without initializing the recording client. Subscribe must be run before query")
            return
        }

        // Results are aggregated into one-day buckets, so a range spanning three days can produce
        // up to three values, reported one callback per day rather than as a single total.
        val readRequest = LocalDataReadRequest.Builder()
            .aggregate(LocalDataType.TYPE_STEP_COUNT_DELTA)
            .bucketByTime(1, TimeUnit.DAYS)
            .setTimeRange(
                startTime.toEpochSecond(),
                endTime.toEpochSecond(),
                TimeUnit.SECONDS)
            .build()

        // Records whether any value reached the callback, so that an empty result can still be
        // reported.
        var success = false

        this.localRecordingClient!!
            .readData(readRequest)
            .addOnSuccessListener { response ->
                for (dataSet in response.buckets.flatMap { it.dataSets }) {
                    for (dp in dataSet.dataPoints) {
                        for (field in dp.dataType.fields) {
                            val steps = dp.getValue(field).asInt()
                            callback.onSuccess(steps)
                            success = true
                        }
                    }
                }
                // Guarantees that the callback fires at least once after a successful read.
                if (!success) callback.onSuccess(0)
            }
            .addOnFailureListener { e ->
                Log.w(this.TAG, e.toString())
            }
            .addOnCanceledListener {
                // Neither failure nor cancellation invokes the callback, so the caller gets no
                // result in those cases.
                Log.w(this.TAG, "Step request canceled")
            }
    }

    /**
     * Open the app settings
     */
    fun openAppSettings() {
        val appDetails = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Points the settings screen at this app's package.
        appDetails.data = Uri.fromParts("package", activity!!.packageName, null)
        appDetails.addCategory(Intent.CATEGORY_DEFAULT)
        // This flag is needed because the activity is started from the application context rather
        // than from an Activity.
        appDetails.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        ContextCompat.startActivity(activity!!.applicationContext, appDetails, null)
    }

    /**
     * Return true if you successfully subscribed to the step count data. Otherwise, return false.
     */
    fun isSubscribed(): Boolean {
        // This returns true as soon as subscribe has created the client, even if the subscription
        // request has not completed yet.
        return this.localRecordingClient != null
    }

    /**
     * Return true if Google Play Services is available. Otherwise, return false.
     */
    fun checkGooglePlayServices(): Boolean {
        val context = activity!!.applicationContext
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(context, 241500000)
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.e(this.TAG, "Google Play Services unavailable or must be updated")
            // Only user-resolvable errors get a dialog, shown over the activity. Other errors are
            // only logged, and both paths return false.
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity!!, resultCode, 9000)?.show()
            } else {
                Log.i(this.TAG, "This device is not supported.")
            }
            return false
        }
        return true
    }
}
