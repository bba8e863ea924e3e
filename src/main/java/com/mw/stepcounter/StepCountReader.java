/*
 * Reads step counts for today so far and for all of yesterday from the device's local fitness
 * recording, then posts them as a form to a server. calculateTodaySteps starts two asynchronous
 * reads. Each successful read sums step points through dumpDataSet into the instance's counters
 * and sets a flag, and whichever read finishes second calls callSendApi. callSendApi picks the
 * server root and an access key from small files, and sends only days with a positive count, only
 * when a key was found.
 */
package com.mw.stepcounter;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.fitness.FitnessLocal;
import com.google.android.gms.fitness.LocalRecordingClient;
import com.google.android.gms.fitness.data.LocalBucket;
import com.google.android.gms.fitness.data.LocalDataPoint;
import com.google.android.gms.fitness.data.LocalDataSet;
import com.google.android.gms.fitness.data.LocalDataType;
import com.google.android.gms.fitness.data.LocalField;
import com.google.android.gms.fitness.request.LocalDataReadRequest;
import com.google.android.gms.fitness.result.LocalDataReadResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class StepCountReader {
    /**
     * Obtained once in the constructor from FitnessLocal; every read goes through it.
     */
    private LocalRecordingClient localRecordingClient;
    private String TAG = "StepCountReader";
    /**
     * Totals from the latest completed reads. They stay zero until a read fills them and are reset
     * to zero at the start of each calculateTodaySteps.
     */
    private int currentStepCount = 0;
    private int yesterdayStepCount = 0;
    /**
     * Each read's success listener sets its flag, and the send happens only once both are true. If
     * either read fails, nothing is uploaded in that round.
     */
    private boolean isCalledToday = false;
    private boolean isCalledYesterday = false;
    private Context myContext = null;
    /**
     * Shared handler for upload responses. It only logs the failure message or the response body
     * and never retries; string() consumes the body.
     */
    private final Callback callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d(TAG, "오류 : " + e.getMessage());
        }

        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            final String res = response.body().string();

            Log.d(TAG, "응답한 body : " + res);
        }
    };

    /**
     * Keeps the context for permission checks and file paths. The client field is always null in a
     * new instance, so the init branch always runs.
     */
    public StepCountReader (Context context) {
        // Create a local recording client
        myContext = context;

        if (localRecordingClient == null) {
            Log.d(TAG, "getLocalRecordingClient - init");
            localRecordingClient = FitnessLocal.getLocalRecordingClient(myContext);
        } else {
            Log.d(TAG, "getLocalRecordingClient - already init");
        }
    }

    /**
     * Returns the count from the latest today read, which is still zero while a new round's reads
     * are in flight.
     */
    public int getCurrentStepCount() {
        return currentStepCount;
    }

    public void calculateTodaySteps() {
        // Without the ACTIVITY_RECOGNITION permission nothing is read or sent, and the counters
        // keep their previous values.
        if (myContext.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {

            // Create a filter for the data you want to read
            Calendar time_t = Calendar.getInstance();
            // Yesterday comes from moving a copy of now back one calendar day, so month and year
            // boundaries roll over; the first of a month becomes the last day of the month before.
            Calendar time_y = (Calendar)time_t.clone();
            time_y.add(Calendar.DATE, -1);

            Calendar today_start = (Calendar)time_t.clone();
            Calendar yesterday_start = (Calendar)time_y.clone();
            Calendar yesterday_end = (Calendar)time_y.clone();

            // Each set call changes only the date and time-of-day fields of its copy. At 14:30,
            // for example, today's range runs from 00:00:01 to 14:30, and yesterday's from
            // 00:00:01 to 23:59:59.
            today_start.set(time_t.get(Calendar.YEAR), time_t.get(Calendar.MONTH), time_t.get(Calendar.DAY_OF_MONTH), 0,0,1);
            yesterday_start.set(time_y.get(Calendar.YEAR), time_y.get(Calendar.MONTH), time_y.get(Calendar.DAY_OF_MONTH), 0,0,1);
            yesterday_end.set(time_y.get(Calendar.YEAR), time_y.get(Calendar.MONTH), time_y.get(Calendar.DAY_OF_MONTH), 23,59,59);


            Date dts = today_start.getTime();
            Date dte = time_t.getTime();
            Date dys = yesterday_start.getTime();
            Date dye = yesterday_end.getTime();

            long longdts = dts.getTime();
            long longdte = dte.getTime();
            long longdys = dys.getTime();
            long longdye = dye.getTime();

            // The formatted strings are used only for logging.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String d_start = sdf.format(dts);
            String d_end = sdf.format(dte);
            String y_start = sdf.format(dys);
            String y_end = sdf.format(dye);

            Log.d(TAG, "today start : " + d_start);
            Log.d(TAG, "today end : " + d_end);
            Log.d(TAG, "yesterday start : " + y_start);
            Log.d(TAG, "yesterday end : " + y_end);

            Log.d(TAG, "set called variable all false ---");
            // Reset before the reads start, so the send for this round needs both of this round's
            // reads to succeed.
            isCalledToday = false;
            isCalledYesterday = false;
            currentStepCount = 0;
            yesterdayStepCount = 0;

            // Both requests read step-count deltas between the computed millisecond bounds. A
            // response can carry buckets or plain data sets, and the listeners handle both shapes.
            LocalDataReadRequest readrequest_t = new LocalDataReadRequest.Builder()
                    .setTimeRange(longdts, longdte, TimeUnit.MILLISECONDS)
                    .read(LocalDataType.TYPE_STEP_COUNT_DELTA)
                    .build();

            LocalDataReadRequest readrequest_y = new LocalDataReadRequest.Builder()
                    .setTimeRange(longdys, longdye, TimeUnit.MILLISECONDS)
                    .read(LocalDataType.TYPE_STEP_COUNT_DELTA)
                    .build();

            // Invoke the local history client
            localRecordingClient.readData(readrequest_y)
                    .addOnSuccessListener(new OnSuccessListener<LocalDataReadResponse>() {
                        @Override
                        public void onSuccess(LocalDataReadResponse response) {
                            Log.d(TAG, "read data success");
                            // Buckets take priority; plain data sets are read only when the
                            // response has no buckets.
                            if (response.getBuckets().size() > 0) {
                                Log.i(TAG, "Number of returned buckets of DataSets is: "
                                        + response.getBuckets().size());
                                for (LocalBucket bucket : response.getBuckets()) {
                                    List<LocalDataSet> dataSets = bucket.getDataSets();
                                    for (LocalDataSet dataSet : dataSets) {
                                        dumpDataSet(dataSet, true);
                                    }
                                }
                            } else if (response.getDataSets().size() > 0) {
                                Log.i(TAG, "Number of returned DataSets is: "
                                        + response.getDataSets().size());
                                for (LocalDataSet dataSet : response.getDataSets()) {
                                    dumpDataSet(dataSet, true);
                                }
                            }

                            // The two reads can finish in either order, and each listener checks
                            // the other's flag, so the send waits for the later success. If
                            // today's read returns first, it only sets isCalledToday, and this
                            // listener then calls callSendApi.
                            isCalledYesterday = true;
                            if (isCalledToday == true) {
                                callSendApi();
                            }

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        // A failed read leaves its flag false, so this round uploads nothing.
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d(TAG, "read data failed");
                        }
                    });

            // Invoke the local history client
            localRecordingClient.readData(readrequest_t)
                    .addOnSuccessListener(new OnSuccessListener<LocalDataReadResponse>() {
                        @Override
                        public void onSuccess(LocalDataReadResponse response) {
                            Log.d(TAG, "read data success");
                            if (response.getBuckets().size() > 0) {
                                Log.i(TAG, "Number of returned buckets of DataSets is: "
                                        + response.getBuckets().size());
                                for (LocalBucket bucket : response.getBuckets()) {
                                    List<LocalDataSet> dataSets = bucket.getDataSets();
                                    for (LocalDataSet dataSet : dataSets) {
                                        dumpDataSet(dataSet, false);
                                    }
                                }
                            } else if (response.getDataSets().size() > 0) {
                                Log.i(TAG, "Number of returned DataSets is: "
                                        + response.getDataSets().size());
                                for (LocalDataSet dataSet : response.getDataSets()) {
                                    dumpDataSet(dataSet, false);
                                }
                            }

                            // Mirrors the yesterday listener: it marks today done and sends only
                            // if yesterday's read has already succeeded.
                            isCalledToday = true;
                            if (isCalledYesterday == true) {
                                callSendApi();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d(TAG, "read data failed");
                        }
                    });
        }
        else {
            Log.d(TAG, "google api - not allow permission");
        }
    }

    /**
     * Sums the value of every field named "steps" across the set's data points, then assigns the
     * total to yesterdayStepCount or currentStepCount, replacing the earlier value rather than
     * adding to it. Points of 120, 300 and 80 steps store 500, and an empty set stores 0.
     */
    private void dumpDataSet(LocalDataSet dataSet, boolean isYesterday) {
        int tmpStepCnt = 0;
        Log.i(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());
        // Time-of-day format, used only to log the bounds of each point.
        DateFormat dateFormat = DateFormat.getTimeInstance();

        boolean isEmpty = dataSet.isEmpty();
        int dataSize = dataSet.getDataPoints().size();

        Log.i(TAG, "Dataset point size : " + dataSize);

        if (isEmpty) {
            Log.i(TAG, "Dataset is empty");
        } else {
            for (LocalDataPoint dp : dataSet.getDataPoints()) {
                Log.i(TAG, "Data point:");
                Log.i(TAG, "\tType: " + dp.getDataType().getName());
                Log.i(TAG, "\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
                Log.i(TAG, "\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
                for (LocalField field : dp.getDataType().getFields()) {
                    Log.i(TAG, "\tField: " + field.getName() +
                            " Value: " + dp.getValue(field) + " currentStepCount : " + currentStepCount);
                    if (field.getName().compareTo("steps") == 0) {
                        tmpStepCnt += dp.getValue(field).asInt();
                    }
                }
            }
        }
        if (isYesterday == true) {
            yesterdayStepCount = tmpStepCnt;
        } else {
            currentStepCount = tmpStepCnt;
        }
    }

    /**
     * File.canWrite returns false both for a path that does not exist and for one without write
     * access.
     */
    public boolean checkWritePath(String path) {
        boolean pathResult = false;
        File file = new File(path);

        pathResult = file.canWrite();

        return pathResult;
    }

    /**
     * Reads the server root and the access key from files, then builds the form and hands it to
     * HttpConnection on a new thread. The counters must already hold this round's results, which
     * the caller ensures by waiting for both reads.
     */
    private void callSendApi() {
        String filePath = myContext.getFilesDir().getAbsolutePath();
        String targetPath_download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        Log.d(TAG, "callSendApi) check path(2) : " + targetPath_download);
        // The app files directory is checked after the public Download directory, so when both are
        // writable the files directory wins. Download is used only when the files directory is not
        // writable.
        if (checkWritePath(targetPath_download)) {
            Log.d(TAG, "callSendApi) set path(2) : " + targetPath_download);
            filePath = targetPath_download;
        }

        String targetPath_filesDir = myContext.getFilesDir().getAbsolutePath();
        Log.d(TAG, "callSendApi) check path(3) : " + targetPath_filesDir);
        if (checkWritePath(targetPath_filesDir)) {
            Log.d(TAG, "callSendApi) set path(3) : " + targetPath_filesDir);
            filePath = targetPath_filesDir;
        }

        String fileName = "/apihost.dat";
        String targetFile = "" + filePath + fileName;
        String apihostUrl = "https://203.0.113.10:8480";
        File file = new File(targetFile);
        // Only the first line of the file is used. If the file is empty or cannot be read, the
        // default root stays.
        if(file.exists()) {
//                판독하고자 하는 파일이 존재한다면, 다음 행동 명시
            String tmpUrl = "";
            try {
                FileReader fileReader = new FileReader(file);
                BufferedReader bufferedReader = new BufferedReader(fileReader);

                String line = bufferedReader.readLine();
                if (line != null) {
                    tmpUrl += line;
                }
                bufferedReader.close();
                fileReader.close();
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            if (tmpUrl.compareTo("") != 0) {
                apihostUrl = tmpUrl;
            }
        }

        fileName = "/actlocal.dat";
        targetFile = "" + filePath + fileName;
        String actKey = "";
        file = new File(targetFile);
        // The key also comes from the first line only. A read error is printed and leaves the key
        // as far as it was read.
        if(file.exists()) {
//                판독하고자 하는 파일이 존재한다면, 다음 행동 명시
            try {
                FileReader fileReader = new FileReader(file);
                BufferedReader bufferedReader = new BufferedReader(fileReader);

                String line = bufferedReader.readLine();
                if (line != null) {
                    actKey += line;
                }
                bufferedReader.close();
                fileReader.close();

                if (actKey.compareTo("") != 0) {
                }
                else {
                    actKey = "";
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // 여기에 파일이 존재하지 않을 때의 추가 행동을 명시
            targetFile = "/storage/emulated/0/Android/data/com.mw.memoryfriend/files";
            // When the key file is missing from the chosen directory, the key is looked for in
            // act.dat under a fixed external app-data path, and only if that directory exists.
            file = new File(targetFile);
            if (file.exists() == true) {
                Log.d(TAG, "target exist");

                if (file.isDirectory()) {
                    Log.d(TAG, "directory find");
                }
                try {
                    targetFile = "/storage/emulated/0/Android/data/com.mw.memoryfriend/files/act.dat";
                    file = new File(targetFile);

                    if(file.exists()) {
                        FileReader fileReader = new FileReader(targetFile);
                        BufferedReader bufferedReader = new BufferedReader(fileReader);

                        String line = bufferedReader.readLine();
                        if (line != null) {
                            actKey += line;
                        }
                        bufferedReader.close();
                        fileReader.close();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                if (actKey.compareTo("") != 0) {
                    Log.d(TAG, "load data : " + actKey);
                }
                else {
                    Log.d(TAG, "file is empty");
                    actKey = "";
                }
            }
        }

        Log.d(TAG, "SendApiTest - call");
        HttpConnection connect = HttpConnection.getInstance();
        // Replaces the host root on the shared singleton, so it also applies to every later
        // request from other users of HttpConnection.
        connect.setHostUrl(apihostUrl);

        // The dates for the form come from the clock at send time and are formatted as
        // year-month-day.
        Calendar time_t = Calendar.getInstance();
        Calendar time_y = (Calendar)time_t.clone();
        time_y.add(Calendar.DATE, -1);

        Date time_today = time_t.getTime();
        Date time_yesterday = time_y.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String today_str = sdf.format(time_today);
        String yesterday_str = sdf.format(time_yesterday);

        String cur_str = "" + currentStepCount;
        String yes_str = "" + yesterdayStepCount;

        // Days with zero steps are left out, and nothing is sent when both are zero. With today at
        // 1500 and yesterday at 0, the form holds one date[] entry with today's date and one
        // steps_raw[] entry of 1500. When both are positive, today's pair comes first.
        if (currentStepCount > 0 || yesterdayStepCount > 0) {
            RequestBody body;

            FormBody.Builder formBuilder = new FormBody.Builder();
            if (currentStepCount > 0) {
                formBuilder.add("date[]", today_str);
                formBuilder.add("steps_raw[]", cur_str);
                Log.d(TAG, "today walk step : " + cur_str);
            }
            if (yesterdayStepCount > 0) {
                formBuilder.add("date[]", yesterday_str);
                formBuilder.add("steps_raw[]", yes_str);
                Log.d(TAG, "yesterday walk step : " + yes_str);
            }
            body = formBuilder.build();

            String uri = "/api/walks/bulk/create"; // 전송 받을 서버의 URL 기입

            boolean tmp_isPost = true; // true와 false는 ,"요청(Request)의 종류가 POST여부"이다
            String sendKey = actKey;
            // Without a key no request is made, even when steps were counted. The request is
            // queued from a new thread, and the response goes to the shared callback.
            if(sendKey.compareTo("") != 0) {
                Thread httpthread = new Thread ()
                {
                    public void run()
                    {
                        connect.requestWebServerPost(uri, sendKey, body, tmp_isPost, callback);
                    }
                };
                httpthread.start();
            }
        }
        else {
            Log.d(TAG, "step count is 0. api not update...");
        }
    }
}
