/*
 * Exposes public entry points for a host to drive step counting: starting and stopping the step
 * service, reading the stored step count, scheduling a daily broadcast alarm, and keeping a
 * periodic worker (API 31+) or a foreground service (older releases) alive. Small key and host
 * files are written to a directory chosen by probing writability, and SendApiTest reads them back
 * into serverURL and sessionKey before posting a form on a background thread through the shared
 * callback. The constructor registers the pong receiver, which CheckWorkers relies on after its
 * synchronous ping. Screenshot and permission calls cast the context to Activity, so those need an
 * Activity-backed instance.
 */
package com.mw.stepcounter;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

public class UnityStepCounterPlugin {

    /**
     * Used by every method; takeScreenshot and RequestPermissionCall cast it to Activity, so a
     * non-Activity context makes those calls throw.
     */
    private Context context;
    private static final String TAG = "UnityStepCounterPlugin";
    /**
     * Fetched lazily on the first registerAlarm call and reused afterwards.
     */
    private AlarmManager alarmManager;
    /**
     * Created on the first GetValueFit call and reused, so later calls act on the same reader.
     */
    private StepCountReader stepReader;
    /**
     * Set by the pong receiver or by CheckWorkers' process scan; CheckWorkers clears it first, so
     * it only reflects the latest check.
     */
    private boolean serviceRunning = false;
    /**
     * Obtained from HttpConnection.getInstance() on the first SendApiTest call and kept for later
     * calls.
     */
    private HttpConnection conn;
    /**
     * Sent with the POST; SendApiTest replaces it with the first line of actlocal.dat, or of the
     * fallback act.dat, when that line is non-empty.
     */
    private String sessionKey = "";
    /**
     * Default host, replaced by the first line of apihost.dat when that file exists and its first
     * line is non-empty.
     */
    private String serverURL = "https://203.0.113.10:8480";
    private String USER_AGENT = "Mozilla/5.0";

    /**
     * Registration happens once per instance, so every instance gets its own pong receiver.
     */
    public UnityStepCounterPlugin(Context context) {
        this.context = context;
        LocalBroadcastManager.getInstance(context).registerReceiver(pong, new IntentFilter("pong"));
    }

    // 응답 콜백 초기화
    private final Callback callback = new Callback() {
        // Failures are only logged; nothing retries the request or informs the caller.
        @Override
        public void onFailure(Call call, IOException e) {
            //실패 처리
            Log.d(TAG, "오류 : "+e.getMessage());
        }

        // The body is read fully into a string for the log, which consumes it; it cannot be read
        // again afterwards.
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // 응답을 받았을 때
            Log.d(TAG,"응답한 body : "+response.body().string());
        }
    };

    // 리시버 초기화
    private BroadcastReceiver pong = new BroadcastReceiver() {
        // Receiving "pong" marks the service as alive; CheckWorkers resets the flag before
        // pinging, so only a reply to the latest ping counts.
        @Override
        public void onReceive(Context context, Intent intent) {
            serviceRunning = true;
        }
    };

    // 앱이 꺼졌을 때를 대비해 서비스를 실행시킬 백그라운드 프로세스
    public void StartStepCounterService() {
        Log.d(TAG, "StartStepCounterService - call");
        // startForegroundService expects the started service to call startForeground soon after,
        // or the platform stops it with an error.
        Intent serviceIntent = new Intent(context, StepCounterService.class);
        context.startForegroundService(serviceIntent);
    }
    // 앱이 종료될 경우 걸음 수 서비스를 중지시킬 백그라운드 프로세스
    public void StopStepCounterService() {
        Log.d(TAG, "StopStepCounterService - call");
        // Stopping a service that is not running does nothing.
        Intent serviceIntent = new Intent(context, StepCounterService.class);
        context.stopService(serviceIntent);
    }

    public int GetCurrentStepCount() {
        Log.d(TAG, "GetCurrentStepCount - call");
        // 현재 걸음수 가져옴
        SharedPreferences prefs = context.getSharedPreferences("StepCounterPrefs", Context.MODE_PRIVATE);
        // Returns 0 when "StepCount" has never been stored in "StepCounterPrefs".
        int stepCountRaw = prefs.getInt("StepCount", 0);
        return stepCountRaw;
    }

    public void subDirectoryList(File targetPath) {
        // list() returns null when the path is not a directory or cannot be read, hence the null
        // check.
        String[] subString = targetPath.list();
        if( subString != null ) {
            for( String str : subString ) {
                Log.d(TAG, "storageDirectory(sub) : " + str);
            }
        }
    }

    public int checkPowerSaveMode()
    {
        // Returns 1 when the fixed package named below is exempt from battery optimizations,
        // otherwise 0; it checks that name, not the context's own package.
        int result = 0;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if( powerManager.isIgnoringBatteryOptimizations("com.mw.memoryfriend") )
            result = 1;

        return result;
    }

    public void goPowerSaveMode()
    {
        // 절전 모드 설정
        Intent powerIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // Opens the system list of battery optimization exemptions, where the user must change the
        // setting by hand.
        context.startActivity(powerIntent);
    }

    public void startOtherAppActivity(String packageName, String key, String id, String name, String orgName, String date)
    {
        //다른 어플 실행
        PackageManager pkg = context.getPackageManager();

        //패키지명 변경
        Intent appintent  = pkg.getLaunchIntentForPackage(packageName);
        // No launch intent exists when the package is missing or has no launcher activity; the
        // call then returns silently.
        if( appintent == null )
            return;

        // 값 적용
        appintent.putExtra("myKey", key);
        appintent.putExtra("myID", id );
        appintent.putExtra("myName", name );
        appintent.putExtra("myOrgName", orgName );
        appintent.putExtra("myDate", date );

        //해당 어플리케이션 실행
        context.startActivity(appintent);
    }

    //백그라운드 자동시작 도우미
    public void goBackgroundAutoStartSystem() {
        try {

            Intent intent = new Intent();
            // The settings screen is picked by a case-insensitive manufacturer match; any other
            // manufacturer leaves the intent with no component.
            String manufacturer = Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            }
            // Launches only when at least one activity resolves, so a screen missing on the device
            // is skipped instead of throwing.
            if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure, for example a refused launch of another app's activity, is logged and
            // swallowed.
            Log.e("exc", String.valueOf(e));
        }
    }

    public void writeSessionKey(String key) throws IOException
    {
        File directory = context.getExternalFilesDir(null);
        String path = directory.getAbsolutePath();
        // act.dat is overwritten on each call; SendApiTest reads an act.dat at a fixed absolute
        // path only as a fallback.
        String strFileName = path + "/act.dat";
        FileWriter fwc = new FileWriter( strFileName );
        fwc.write( key );
        fwc.close();

        // Lists the directory contents afterwards so the write can be confirmed in the log.
        Log.d(TAG, "parent)data Directory : "+ path);subDirectoryList(directory);
    }

    public void writeDayDone(String inputContent)
    {
        // The internal files directory is the starting choice; each later writable candidate
        // replaces it, so the last writable one wins.
        String path = context.getFilesDir().getAbsolutePath();

        String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        Log.d(TAG, "onReceive) check path(2) : "+downloadPath);
        if( checkWritePath(downloadPath) ) {
            Log.d(TAG, "onReceive) set path(2) : "+downloadPath);
            path = downloadPath;
        }

        String filesPath = context.getFilesDir().getAbsolutePath();
        Log.d(TAG, "onReceive) check path(3) : "+filesPath);
        // The files directory is checked last, so whenever it is writable it is used even if
        // Downloads was writable.
        if( checkWritePath(filesPath) ) {
            Log.d(TAG, "onReceive) set path(3) : "+filesPath);
            path = filesPath;
        }

        // The same directory choice is used by the session-key methods, so all these files end up
        // side by side.
        String strFileName = path + "/dayDone.dat";

        try {
            Log.d(TAG, "parent) daydone path : "+strFileName);

            FileWriter fw = new FileWriter( strFileName );
            fw.write( inputContent );
            fw.close();
        }
        catch( Exception ex )
        {
            // Write failures are only printed; the caller gets no signal that dayDone.dat was not
            // written.
            ex.printStackTrace();
        }
    }

    /**
     * The content argument must be a time in "HH:mm:ss" form; it is joined to today's date for
     * parsing.
     */
    public void registerAlarm(String content) {
        if (alarmManager == null)
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 하루 단위 반복 알람 등록
        Intent serviceIntent = new Intent(context, StepCounterReceiver.class);
        // The broadcast always carries "checkWorks", whatever time was passed in.
        serviceIntent.putExtra("content", "checkWorks");

        // OS 버전에 따른 처리
        PendingIntent sender;
        // From API 31 a PendingIntent must state its mutability; request code 101 with the same
        // intent yields the same PendingIntent, so a second call replaces the earlier alarm.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            sender = PendingIntent.getBroadcast(context, 101, serviceIntent, PendingIntent.FLAG_MUTABLE);
        else
            sender = PendingIntent.getBroadcast(context, 101, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 현재 날짜 + 받은 시간 조합
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // LocalDate prints as yyyy-MM-dd, so content "07:30:00" becomes today's date, a space,
        // then "07:30:00", matching the pattern above.
        LocalDate date = LocalDate.now();
        Date getDate = null;
        try {
            getDate = dateFormat.parse(date + " " + content);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // 특정 시간에 명령전송
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDate);

        // RTC does not wake a sleeping device; a time already past today fires right away and then
        // repeats every INTERVAL_DAY.
        alarmManager.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
    }

    /**
     * Creates the reader only once, then asks it to recompute today's steps on every call.
     */
    public void GetValueFit() {
        if (stepReader == null) {
            Log.d(TAG, "UnityStepCounterPlugin - GetValue");
            stepReader = new StepCountReader(context);
        }

        Log.d(TAG, "UnityStepCounterPlugin - calculateTodaySteps");
        stepReader.calculateTodaySteps();

        Log.d(TAG, "UnityStepCounterPlugin - finish call");
    }

    public void RequestPermissionCall()
    {
        Activity requestActivity = (Activity)context;

        // Only READ_MEDIA_IMAGES is tested, but the whole group is requested; request code 10
        // identifies the answer delivered to the activity.
        if( context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED) {
            Log.d(TAG, "takeScreenshot - not allow external storage");

            ActivityCompat.requestPermissions(requestActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.SYSTEM_ALERT_WINDOW,
                            Manifest.permission.READ_MEDIA_IMAGES
                    },
                    10);
        }
    }

    /**
     * Returns false when the path does not exist, so a missing directory is never chosen.
     */
    public boolean checkWritePath(String path)
    {
        File file = new File(path);
        return file.canWrite();
    }
    public String takeScreenshot(String path) {

        Activity currentScreen = (Activity) context;
        Date now = new Date();
        // The formatted string is discarded; the file name below uses Date.toString instead.
        android.text.format.DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
        String strLocation = "";
        Log.d(TAG, "takeScreenshot - call");

        try {
            Log.d(TAG, "taskScreenshot) check path(1) : "+path);
            // The given path is kept only if writable, and it survives only when neither Downloads
            // nor the files directory is writable.
            if( checkWritePath(path) ) {
                Log.d(TAG, "taskScreenshot) set path(1) : "+path);
            }
            else {
                path = "";
            }
            String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            Log.d(TAG, "taskScreenshot) check path(2) : "+downloadPath);
            if( checkWritePath(downloadPath) ) {
                Log.d(TAG, "taskScreenshot) set path(2) : "+downloadPath);
                path = downloadPath;
            }

            String filesPath = context.getFilesDir().getAbsolutePath();
            Log.d(TAG, "taskScreenshot) check path(3) : "+filesPath);
            if( checkWritePath(filesPath) ) {
                Log.d(TAG, "taskScreenshot) set path(3) : "+filesPath);
                path = filesPath;
            }

            // Date.toString contains spaces and colons, so the name looks like "<path>/Mon Jan 01
            // 10:00:00 GMT 2000.jpg" in that format.
            String fileName = path + "/" + now + ".jpg";
            File imageFile = new File(fileName);

            // 화면캡쳐
            Bitmap bitmap = captureScreen(currentScreen.getCurrentFocus().getRootView());
            // captureScreen returns null when the view is null or drawing failed, and no file is
            // written then.
            if( bitmap == null )
                return strLocation;

            FileOutputStream fos = new FileOutputStream(imageFile);
            // Quality 100 keeps the most detail at the cost of a larger file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.flush();
            fos.close();

            // Set only after the image is fully written, so callers receive an empty string on any
            // failure.
            strLocation = fileName;
        }
        catch ( Throwable e )
        {
            e.printStackTrace();
        }

        return strLocation;
    }

    public void removeOldFile(String path)
    {
        File file = new File(path);
        if( file.exists() ) {
            // The result of delete is not checked; the log line is written even if deletion
            // failed.
            file.delete();
            Log.d(TAG, "Screenshot file(temp) delete : "+path);
        }
        else
        {
            Log.d(TAG, "Screenshot file(temp) already deleted : "+path);
        }
    }

    /**
     * Draws the view into a new bitmap at its measured size and returns null if the view is null
     * or drawing fails.
     */
    public static Bitmap captureScreen(View v) {
        Bitmap screenshot = null;
        if( v != null ) {
            try {
                // ARGB_8888 uses 4 bytes per pixel, so a 1080x2400 view needs 1080*2400*4 =
                // 10,368,000 bytes; a zero width or height makes createBitmap throw, leaving null.
                screenshot = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight() ,Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(screenshot);
                v.draw(canvas);
            }
            catch ( Exception ex )
            {
                Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + ex.getMessage());
            }
        }
        return screenshot;
    }

    /**
     * apihost.dat is picked by the same directory probe SendApiTest uses, so its first line
     * becomes serverURL there.
     */
    public void SaveSessionKeys(String input) throws IOException {
        Log.d(TAG, "SaveSeessionKeys - call");

        String filename = context.getFilesDir().getAbsolutePath();
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        Log.d(TAG, "SaveSeessionKeys) check path(2) : "+path);
        if( checkWritePath(path) ) {
            filename = path;
            Log.d(TAG, "SaveSeessionKeys) set path(2) : "+path);
        }
        path = context.getFilesDir().getAbsolutePath();
        Log.d(TAG, "SaveSeessionKeys) check path(3) : "+path);
        if( checkWritePath(path) ) {
            filename = path;
            Log.d(TAG, "SaveSeessionKeys) set path(3) : "+path);
        }

        filename += "/apihost.dat";
        Log.d(TAG, "SaveSeessionKeys - " + filename);
        File apiHost = new File(filename);
        if( apiHost.canWrite() )
            Log.d(TAG, "SaveSeessionKeys) can write  : " + filename);
        else
            Log.d(TAG, "SaveSeessionKeys) can write failed : " + filename);

        // Deleting, recreating and writing with append false means the file holds only the new
        // input afterwards.
        if (apiHost.exists()) {
            apiHost.delete();
        }

        if( !apiHost.exists() )
            apiHost.createNewFile();

        FileWriter writer = new FileWriter(apiHost, false);
        writer.write(input);
        writer.flush();
        writer.close();
    }

    /**
     * Writes actlocal.dat with the same directory probe; SendApiTest takes its first line as the
     * session key.
     */
    public void SaveSessionKeys2(String input) throws IOException {
        String filename = "";
        filename = context.getFilesDir().getAbsolutePath();
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        Log.d(TAG, "SaveSessionKeys2) check path(2) : "+path);
        if( checkWritePath(path) ) {
            filename = path;
            Log.d(TAG, "SaveSessionKeys2) set path(2) : "+path);
        }
        path = context.getFilesDir().getAbsolutePath();
        Log.d(TAG, "SaveSessionKeys2) check path(3) : "+path);
        if( checkWritePath(path) ) {
            filename = path;
            Log.d(TAG, "SaveSessionKeys2) set path(3) : "+path);
        }

        filename += "/actlocal.dat";
        File sessionLocal = new File(filename);

        if( sessionLocal.canWrite() )
            Log.d(TAG, "SaveSessionKeys2) can write  : " + filename);
        else
            Log.d(TAG, "SaveSessionKeys2) can write failed : " + filename);


        // Any earlier content is removed first, so a shorter key leaves nothing behind.
        if (sessionLocal.exists()) {
            sessionLocal.delete();
        }

        if( !sessionLocal.exists() )
            sessionLocal.createNewFile();

        FileWriter writer = new FileWriter(sessionLocal, false);
        writer.write(input);
        writer.flush();
        writer.close();
    }

    public void SendApiTest() throws ExecutionException, InterruptedException, JSONException {

        // API 테스트

        Log.d(TAG, "SendApiTest - call");

        String path = "";
        // This probe must match the one in the save methods, or the reads below would look in a
        // different directory.
        String filename = context.getFilesDir().getAbsolutePath();
        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        Log.d(TAG, "SendApiTest) check path(2) : "+path);
        if( checkWritePath(path) ) {
            filename = path;
            Log.d(TAG, "SendApiTest) set path(2) : "+path);
        }
        path = context.getFilesDir().getAbsolutePath();
        Log.d(TAG, "SendApiTest) check path(3) : "+path);
        if( checkWritePath(path) ) {
            filename = path;
            Log.d(TAG, "SendApiTest) set path(3) : "+path);
        }


        String apihostLoc = filename + "/apihost.dat";
        File apihostFile = new File(apihostLoc);
        if( apihostFile.exists() )
        {
            String apiAddr = "";
            try
            {
                FileReader fr = new FileReader(apihostFile);
                BufferedReader br = new BufferedReader(fr);
                // Only the first line is used; extra lines in the file are ignored.
                String line = br.readLine();
                if( line != null )
                    apiAddr += line;

                br.close();
                fr.close();
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }

            // An empty first line leaves serverURL as it was, either the default or a value from
            // an earlier call.
            if( !(apiAddr.compareTo("") == 0) )
            {
                serverURL = apiAddr;
            }
        }


        String sesLoc = filename + "/actlocal.dat";
        File sessionFile = new File(sesLoc);
        // The fallback in the else branch runs only when actlocal.dat is absent, not when it
        // exists but is empty.
        if( sessionFile.exists() )
        {
            String actCode = "";
            try
            {
                FileReader fr = new FileReader(sessionFile);
                BufferedReader br = new BufferedReader(fr);
                String line = br.readLine();
                if( line != null )
                    actCode += line;

                br.close();
                fr.close();
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }

            if( !(actCode.compareTo("") == 0) )
            {
                sessionKey = actCode;
            }
        }
        else {

            // 특정 경로 파일 접근 시도
            File targetPath = new File("/storage/emulated/0/Android/data/com.mw.memoryfriend/files");
            if( targetPath.exists() ) {
                Log.d(TAG, "target exist");

                if( targetPath.isDirectory() )
                    Log.d(TAG, "directory find");

                String loadData = "";
                try
                {
                    File act = new File("/storage/emulated/0/Android/data/com.mw.memoryfriend/files/act.dat");
                    if( act.exists() ) {
                        FileReader fr = new FileReader("/storage/emulated/0/Android/data/com.mw.memoryfriend/files/act.dat");
                        BufferedReader br = new BufferedReader(fr);
                        String line = br.readLine();
                        if( line != null )
                            loadData += line;

                        br.close();
                        fr.close();
                    }
                }
                catch( Exception ex )
                {
                    ex.printStackTrace();
                }

                if (loadData.compareTo("") == 0) {
                    Log.d(TAG, "file is empty");
                } else {
                    Log.d(TAG, "load data : " + loadData);
                    sessionKey = loadData;
                }
            }
        }

        // 연결 초기화
        if( conn == null )
            conn = HttpConnection.getInstance();

        // 서버 주소 설정
        Log.d(TAG, "server url : "+serverURL);
        // The host is set before every send, so a changed apihost.dat takes effect on the next
        // call.
        conn.setHostUrl(serverURL);

        Calendar cal = Calendar.getInstance();
        // Cloned so that stepping back one day leaves cal at the present moment.
        Calendar yesterdayCal = (Calendar)cal.clone();
        yesterdayCal.add(Calendar.DATE, -1);

        Date target = cal.getTime();
        Date yesterday = yesterdayCal.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strTarget = dateFormat.format(target);
        String strYesterday = dateFormat.format(yesterday);

        // The repeated keys form parallel arrays: the first date pairs with the first step value,
        // so today sends 3850 and yesterday 521.
        RequestBody body = new FormBody.Builder()
                .add("date[]", strTarget)
                .add("date[]", strYesterday)
                .add("steps_raw[]", "3850")
                .add("steps_raw[]", "521")
                .build();

        // 전송 시작 - 비동기 처리
        Thread sendThread = new Thread() {
            @Override
            public void run() {
                conn.requestWebServerPost("/api/walks/bulk/create", sessionKey, body, true, callback);
            }
        };
        sendThread.start();
    }

    public int GetSDKVersions() {
        // Lets the caller pick behaviour by API level, the same test CheckWorkers uses.
        return android.os.Build.VERSION.SDK_INT;
    }

    public void CheckWorkers() {

        Intent serviceIntent = new Intent(context, StepCheckService.class);
        Log.d(TAG, "Unity ");

        // From API 31 the periodic worker is used; older releases fall back to checking and
        // starting the foreground service.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                StartWorker();
            } catch (ExecutionException e) {
                Log.d(TAG, "Worker ExecutionException - "+e);
                // Checked failures from StartWorker are rethrown unchecked, so they propagate to
                // the caller.
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                Log.d(TAG, "Worker InterruptedException - "+e);
                throw new RuntimeException(e);
            }
        } else {
            Log.d(TAG, "Worker not support - service check running...(Oreo)");

            // 서비스가 실행 중인지 확인
            serviceRunning = false;
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("ping"));
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The scan matches only a process whose name equals the service class name; a service
            // in the app's main process is not found this way.
            for (ActivityManager.RunningAppProcessInfo running : manager.getRunningAppProcesses()) {
                Log.d(TAG, running.processName);

                if( running.processName.equals("com.mw.stepcounter.StepCheckService") ) {
                    serviceRunning = true;
                }
            }

            if ( !serviceRunning ) {
                // The assignment records StepCheckService.isRunning() in the field, so the flag
                // stays correct after this check.
                if (!(serviceRunning = StepCheckService.isRunning())) {
                    Log.d(TAG, "Worker not support - service start..(Foreground Service)");

                    // 서비스 실행
                    context.startForegroundService(serviceIntent);
                }
                else
                    Log.d(TAG, "Worker not support - service already running");
            }
            else
                Log.d(TAG, "Worker not support - service already running");
        }
    }

    /**
     * workInfos.get() blocks the calling thread until WorkManager answers the tag query.
     */
    public void StartWorker() throws ExecutionException, InterruptedException {

        Log.d(TAG, "Worker check start" +" - ");
        WorkManager workManager = WorkManager.getInstance(context);
        Log.d(TAG, "get Workers" +" - by tag ");
        ListenableFuture<List<WorkInfo>> workInfos = workManager.getWorkInfosByTag("StepCounterPeriodicWork");
        List<WorkInfo> workInfoList = workInfos.get();

        // Both branches end with exactly one new 15-minute periodic request under the tag, the
        // shortest interval WorkManager allows.
        if( workInfoList == null || workInfoList.size() == 0) {
            Log.d(TAG, "worker not found" +" - create start -");

            // 주기적으로 실행할 작업 생성
            PeriodicWorkRequest checkWorkRequest =
                    new PeriodicWorkRequest.Builder(StepCheckWorker.class, 15, TimeUnit.MINUTES)
                            .addTag("StepCounterPeriodicWork")
                            .build();

            Log.d(TAG, "worker not found" +" - create start - enqueue");
            workManager.enqueue(checkWorkRequest);
        }
        else {
            Log.d(TAG, "worker already running" +" - cancel old work");
            // Cancelled work keeps its WorkInfo for a while, so later calls often take this
            // branch; cancelling first stops repeated calls from stacking duplicate workers.
            workManager.cancelAllWorkByTag("StepCounterPeriodicWork");

            Log.d(TAG, "worker already running" +" - create start -");

            // 주기적으로 실행할 작업 생성
            PeriodicWorkRequest checkWorkRequest =
                    new PeriodicWorkRequest.Builder(StepCheckWorker.class, 15, TimeUnit.MINUTES)
                            .addTag("StepCounterPeriodicWork")
                            .build();

            Log.d(TAG, "worker already running" +" - create start - enqueue");
            workManager.enqueue(checkWorkRequest);
        }
    }
}
