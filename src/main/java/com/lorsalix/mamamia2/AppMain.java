/*
 * Application subclass that owns the process-wide objects: Settings, Analytics, HttpClient,
 * ConfigUpdater, AppStorage and an ImageLoader built on first use, all reached through
 * getInstance. The constructor creates only settings, analytics, the stat thread and the crash
 * handler. initialize creates everything else: the CommonService binding, storage folders,
 * distribution channel, device UUID, background threads and the AsyncTask executor setup.
 * initialize runs at most once, and it must run before getHttpClient or getStorage return non-null
 * values and before onTerminate. A background StatThread uploads analytics about once a second and
 * records extra sessions during the first three launches.
 */
package com.lorsalix.mamamia2;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.lorsalix.mamamia2.Service.CommonService;
import com.lorsalix.mamamia2.forum.BaseImageLoader;
import com.lorsalix.mamamia2.forum.ConfigUpdater;
import com.lorsalix.mamamia2.forum.DraftStore;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.html.AppStorage;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.util.CrashHandler;
import com.lorsalix.mamamia2.util.DeviceInfo;
import com.lorsalix.mamamia2.util.NamedThread;
import com.lorsalix.mamamia2.util.Settings;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.view.ActivityStack;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppMain extends Application
{
    // Base
    private static AppMain instance = null;

    /**
     * Set by the first initialize call; getAndSet makes any second or concurrent call return at
     * once.
     */
    private AtomicBoolean           initStarted = new AtomicBoolean(false);

    // Service
    private CommonService           commonService;
    /**
     * commonService is null until this connection's onServiceConnected fires, and it is null again
     * after a disconnect.
     */
    private CommonServiceConnection connection;

    // Crash process
    private AtomicBoolean           crashDumpStarted = new AtomicBoolean(false);

    // Settings process
    private AtomicBoolean           flushStarted = new AtomicBoolean(false);
    private Settings                settings;

    /**
     * Construction time in ms; initialize records the time elapsed since then as App.Startup.Time.
     */
    private long startTime;

    // Device ID
    private UUID deviceId;

    // Statistics process
    private Analytics                   analytics;

    // Http client
    private HttpClient                  httpClient;

    // Cloud config
    private ConfigUpdater               configUpdater;

    // Html Storage
    private AppStorage                  storage;

    /**
     * Null until setUserList is called.
     */
    private ForumApi.UserList userList = null;

    private ImageLoader imageLoader = null;


    /**
     * Returns the instance set in the constructor, so it is null before the Application object
     * exists.
     */
    public static AppMain getInstance(){
        return instance;
    }
    public static Context getContext() { return instance; }

    /**
     * instance is assigned at construction rather than in onCreate, so getInstance already works
     * inside initialize and StatThread.
     */
    public AppMain(){
        settings = new Settings();
        analytics = new Analytics(AppConfig.appDir + "stat.db");
        statThread = new StatThread();
        crashHandler = new CrashHandler();
        instance = this;
        startTime = System.currentTimeMillis();
    }

    public ForumApi.UserList getUserList() {
        return userList;
    }

    public void setUserList(ForumApi.UserList _userList) {
        userList = _userList;
    }

    @Override
    public void onCreate()
    {
        // Configures the MobclickAgent analytics SDK before the superclass onCreate: debug logging
        // on, the normal scenario type, and a 30000 ms session-continue window.
        MobclickAgent.setDebugMode(true);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.setSessionContinueMillis(30000L);
        super.onCreate();
    }

    public void startCrashDumpUpload()
    {
        // Only the first caller starts the upload thread; later calls do nothing for the rest of
        // the process.
        if (!crashDumpStarted.getAndSet(true)){
            new NamedThread("CrashDumpUploadThread") {
                @Override
                public void run() {
                    CrashHandler.uploadDumps();
                }
            }.start();
        }
    }

    public void flushSettings()
    {
        // saveAll runs at most once per process; later calls are ignored.
        if (!flushStarted.getAndSet(true)){
            settings.saveAll();
        }
    }

    public void initialize()
    {
        if (initStarted.getAndSet(true)){
            return;
        }

        // 连接通用服务
        connection = new CommonServiceConnection();
        Intent bindIntent = new Intent(this, CommonService.class);
        // BIND_AUTO_CREATE starts CommonService if needed; the binder arrives later on the main
        // thread through CommonServiceConnection.
        bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);

        // 检查文件文件夹
        if (new File(AppConfig.appDir).exists() == false && AppConfig.ensureDirectory(AppConfig.appDir) == false) {
            // exists() is checked first because ensureDirectory returns false for a folder that
            // already exists, which would otherwise show this message on every launch.
            AppHelper.showMessage("Can not create folder, try again after RESTART phone.");
        }
        if (new File(AppConfig.cacheDir).exists() == false && AppConfig.ensureDirectory(AppConfig.cacheDir) == false) {
            AppHelper.showMessage("Can not create cache folder, try again after RESTART phone.");
        }
        if (new File(AppConfig.picDir).exists() == false && AppConfig.ensureDirectory(AppConfig.picDir) == false) {
            AppHelper.showMessage("Can not create picture folder, try again after RESTART phone.");
        }

        // 初始化设置
        httpClient = new HttpClient();
        HttpClient.ClientConfig cfg = new HttpClient.ClientConfig();
        // 15 s timeout with no delay between retries.
        cfg.timeoutMs   = 15*1000;
        cfg.retryDelayMs    = 0;
        httpClient.setConfig(cfg);
        httpClient.getQueue().start();
        configUpdater = new ConfigUpdater(this);
        configUpdater.start();

        //初始化本地存储
        storage = new AppStorage(getApplicationContext());
        AppStorage.CacheSettings cacheSettings = new AppStorage.CacheSettings();
        storage.setCacheSettings(cacheSettings);

        // 读取设置
        settings.putInt("App.Startup.Times", settings.getInt("App.Startup.Times",0) + 1);

        // 分发渠道
        try {
            // The value -1 means no channel is cached yet, so the manifest meta-data is read once
            // and then saved to settings, and later launches skip the PackageManager lookup.
            // Bundle.getInt gives 0 when the key is absent. If the lookup throws, the exception is
            // swallowed and nothing is saved.
            AppConfig.distributeChannel = settings.getInt("App.DistributeChannel", -1);
            if (AppConfig.distributeChannel == -1) {
                PackageManager pm = getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(getApplicationInfo().packageName, PackageManager.GET_META_DATA);
                AppConfig.distributeChannel = appInfo.metaData.getInt("DISTRIBUTE_CHANNEL");
                if (AppConfig.distributeChannel == -1) {
                    AppConfig.distributeChannel = 0;
                }
                settings.putInt("App.DistributeChannel", AppConfig.distributeChannel);
            }
        } catch (Exception e) {
        }

        // 读取统计事件
        analytics.start();
        analytics.setListener(new Analytics.StatEntry());
        analytics.record("App.Startup");

        // 准备设备ID
        try {
            // A null result means no stored copy could be read, and control goes to the new-device
            // branch below.
            UUID uuid = AppConfig.loadDeviceUuid();
            if (uuid != null){
                deviceId = UUID.fromString(uuid.toString());
            }
        } catch (Exception e) {
            Log.e("Mamamia2.Exception", "");
            deviceId = null;
        }

        if (deviceId == null) {
            // 新设备
            deviceId = UUID.randomUUID();
            // The fresh UUID is saved to all stored places before any event uses it, so the next
            // launch takes the Device.Join branch.
            AppConfig.saveDeviceUuid(deviceId);
            analytics.record("Device.New", deviceId.toString());
            // Each hardware value is appended to the event name, e.g. a CPU core count of 8 gives
            // the event Device.New.CPU.Cores.8.
            analytics.record("Device.New.CPU.Name." + DeviceInfo.getCpuNames()[0]);
            analytics.record("Device.New.CPU.Cores." + DeviceInfo.getCpuCores());
            analytics.record("Device.New.CPU.CoreFreq." + DeviceInfo.getCpuFreq());
            analytics.record("Device.New.MaxStorageSizeGB." + DeviceInfo.formatGb(DeviceInfo.getStorageSizes()[0]));
            analytics.record("Device.New.CurrentStorageSizeGB." + DeviceInfo.formatGb(DeviceInfo.getStorageSizes()[0] - DeviceInfo.getStorageSizes()[1]));
            analytics.record("Device.New.Manufactor." + DeviceInfo.getManufacturer());
            analytics.record("Device.New.DeviceName." + DeviceInfo.getDeviceName());
            analytics.record("Device.New.OSVersion." + DeviceInfo.getOsVersion());
            analytics.record("Device.New.Resolution." + DeviceInfo.getScreenWidth() + "x" + DeviceInfo.getScreenHeight());
            analytics.record("App.New.Version." + "1.0.1");
        }
        else{
            // 老设备进入
            analytics.record("Device.Join", deviceId.toString());
            // Records the same hardware events as the new-device branch, under the Device.Join
            // prefix.
            analytics.record("Device.Join.CPU.Name." + DeviceInfo.getCpuNames()[0]);
            analytics.record("Device.Join.CPU.Cores." + DeviceInfo.getCpuCores());
            analytics.record("Device.Join.CPU.CoreFreq." + DeviceInfo.getCpuFreq());
            analytics.record("Device.Join.MaxStorageSizeGB." + DeviceInfo.formatGb(DeviceInfo.getStorageSizes()[0]));
            analytics.record("Device.Join.CurrentStorageSizeGB." + DeviceInfo.formatGb(DeviceInfo.getStorageSizes()[0] - DeviceInfo.getStorageSizes()[1]));
            analytics.record("Device.Join.Manufactor." + DeviceInfo.getManufacturer());
            analytics.record("Device.Join.DeviceName." + DeviceInfo.getDeviceName());
            analytics.record("Device.Join.OSVersion." + DeviceInfo.getOsVersion());
            analytics.record("Device.Join.Resolution." + DeviceInfo.getScreenWidth() + "x" + DeviceInfo.getScreenHeight());
            analytics.record("App.Join.Version." + "1.0.1");
        }
        // The thread starts only after App.Startup.Times was raised above, so on a first launch it
        // reads 1 and skips the session record at start.
        statThread.start();
        startCrashDumpUpload();
        // Time in ms from construction to this point, so it includes the folder checks and
        // device-info reads above.
        analytics.record("App.Startup.Time", System.currentTimeMillis() - startTime);


        // Times DraftStore.load and logs the cost in ms at error level.
        long time = System.currentTimeMillis();
        DraftStore.load();
        Log.e("Mamamia2", "loaddata cost " + (System.currentTimeMillis() - time));

        hookAsyncTaskExecutor();

        // 改为默认白色主题
        if (Settings.getInstance().getInt("versionCode", -1) < 8) {
            // Any stored versionCode below 8, including the -1 default when none is stored, resets
            // the theme to light; writing 101 keeps this check from firing again.
            Settings.getInstance().putInt("themeId", R.style.AppTheme_Light);
            Settings.getInstance().putInt("versionCode", 101);
        }
    }

    /**
     * Reads AsyncTask's THREAD_POOL_EXECUTOR by reflection, gives it a rejection handler, then
     * makes it the default AsyncTask executor through a setDefaultExecutor method looked up by
     * name. That second step runs even when the executor isn't a ThreadPoolExecutor. Any
     * reflection failure is caught and leaves AsyncTask as it was.
     */
    private void hookAsyncTaskExecutor() {
        try {
            Field poolField = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
            Object executor = poolField.get(null);
            if (executor instanceof ThreadPoolExecutor) {
                ((ThreadPoolExecutor) executor).setRejectedExecutionHandler(new RejectedExecutionHandler() {
                    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
                        // A rejected task gets its own single-thread executor; calling shutdown
                        // right after execute lets that thread finish the task and then exit.
                        ExecutorService executorToUse = Executors.newSingleThreadExecutor();
                        executorToUse.execute(runnable);
                        executorToUse.shutdown();
                    }
                });
            }

            Method defaultExecutorMethod = AsyncTask.class.getMethod("setDefaultExecutor", Executor.class);
            defaultExecutorMethod.invoke(AsyncTask.class, executor);
        } catch (Exception e) {
            // keep original
        }
    }

    @Override
    public void onTerminate()
    {
        // The shutdown event is recorded before analytics.flush so the flush includes it;
        // configUpdater, httpClient and storage are set only in initialize, so initialize must
        // have run first.
        analytics.record("App.Shutdown");
        analytics.flush();
        settings.flush();
        configUpdater.stop();
        httpClient.shutdown();
        storage.release();
        super.onTerminate();
    }

    /*************************************************************/
    //  Product Info Section
    /*************************************************************/
    public UUID getDeviceUuid(){
        return deviceId;
    }
    public Settings getSettings(){
        return settings;
    }
    public Analytics getAnalytics(){
        return analytics;
    }
    public HttpClient getHttpClient(){
        return httpClient;
    }
    public AppStorage getStorage(){
        return storage;
    }

    public ImageLoader getImageLoader(){
        if (imageLoader == null) {
            imageLoader = new ImageLoader(new ActivityStack.DispatchHandler());
            imageLoader.init(new BaseImageLoader.LoaderHandle());
        }
        return imageLoader;
    }

    /*************************************************************/
    //  Statistics upload thread
    /*************************************************************/

    private class StatThread extends NamedThread {

        private boolean stopped = false;

        /**
         * 每隔100ms检查，每1秒上传
         */
        public StatThread() {
            super("StatThread");
        }

        @Override
        public void run() {
            Settings settings = AppMain.getInstance().getSettings();
            Analytics analytics = AppMain.getInstance().getAnalytics();
            // Counts finished loop passes; with ten 100 ms sleeps per pass this is roughly the
            // seconds since the thread started.
            int timeForSession = 0;
            // From the second launch on, one session is recorded right away.
            if (settings.getInt("App.Startup.Times", 1) != 1) {
                analytics.recordSession();
            }
            statLoop:
            while (stopped == false) {
                analytics.upload();
                // Session analytics
                if (settings.getInt("App.Startup.Times", 1) <= 3) {
                    // During the first three launches, extra sessions are recorded when the pass
                    // count reaches 3, 10, 30 and 60. Launch 2 therefore records five sessions in
                    // all, counting the one at start, and launch 1 records four.
                    for (int session : new int[]{3, 10, 30, 60}) {
                        if (session == timeForSession) {
                            analytics.recordSession();
                        }
                    }
                }
                for (int i = 0; i < 10; i++) {
                    try {
                        this.sleep(100);
                        if (stopped) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        Log.d("Mamamia2", "StatUploadThreadInterrupt");
                        // An interrupt jumps back to the upload without raising timeForSession, so
                        // that pass does not count toward the session marks.
                        continue statLoop;
                    } catch (Exception e) {
                        Log.e("Mamamia2.Exception", "StatCommitException");
                        continue statLoop;
                    }
                }
                timeForSession++;
            }
        }
    }
    private StatThread statThread;

    private CrashHandler crashHandler;

    /**
     * The cast requires that CommonService's binder is a CommonService.LocalBinder.
     */
    private class CommonServiceConnection implements ServiceConnection
    {
        @Override public void onServiceConnected(ComponentName classname, IBinder rawBinder) {
            commonService = ((CommonService.LocalBinder)rawBinder).getService();
        }
        @Override public void onServiceDisconnected(ComponentName classname) {
            commonService = null;
        }
    };
}
