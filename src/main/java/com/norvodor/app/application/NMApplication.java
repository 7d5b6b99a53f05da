/*
 * Application-wide singleton that sets up analytics, crash reporting and OAuth login at start,
 * then serves lazily built Retrofit clients and tracks which activity is in front. Each REST
 * getter builds its client on first call and reuses it afterwards; all but the fallback client
 * take their OkHttp settings from createHttpClientBuilder. Lifecycle callbacks keep
 * currentActivity and isForeground current, and a trim to UI_HIDDEN flags a full refresh that runs
 * on the next resume. showLoadingDialog switches the stored interceptors to send extra headers and
 * shows a DdosPopupDialog over the current activity, which onActivityPaused removes.
 */
package com.norvodor.app.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvodor.app.R;
import com.norvodor.app.activity.betting.RefreshableView;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.CommonApiManager;
import com.norvodor.app.manager.rest.CommonRestClientV1;
import com.norvodor.app.manager.rest.GameRestAPI;
import com.norvodor.app.manager.rest.RestClientV1;
import com.norvodor.app.manager.rest.RoomModifyClient;
import com.norvodor.app.manager.rest.interceptor.AuthenticateInterceptor;
import com.norvodor.app.manager.rest.interceptor.CommonInterceptor;
import com.norvodor.app.manager.rest.interceptor.DefaultInterceptor;
import com.norvodor.app.util.Tls12SocketFactory;
import com.norvodor.app.widget.DdosPopupDialog;
import com.nhn.android.naverlogin.OAuthLogin;

import io.fabric.sdk.android.Fabric;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NMApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate; getInstance returns null before that runs.
     */
    private static NMApplication instance;
    private Tracker tracker;
    private RestClientV1 restClient;
    private GameRestAPI gameRestApi;
    private CommonRestClientV1 commonRestClient;
    private RoomModifyClient roomModifyClient, roomModifyFallbackClient;

    /**
     * Static and public: true from any activity resume until the next onTrimMemory call, whatever
     * its level.
     */
    public static boolean isForeground = false;
    /**
     * Null between an activity's pause and the next resume, so dialog code finds no activity to
     * attach to during a transition.
     */
    private Activity currentActivity = null;
    /**
     * Set by a UI_HIDDEN trim and consumed once by the next resume.
     */
    private boolean needsAllUpdate = false;

    /**
     * These three are assigned only when their client is first built, which is why
     * showLoadingDialog null-checks them; the room-modify client's interceptor is not kept and is
     * never switched.
     */
    private AuthenticateInterceptor authInterceptor;
    private AuthenticateInterceptor gameInterceptor;
    private CommonInterceptor commonInterceptor;

    /**
     * Bound to the activity it was built with; cleared on pause so the next show builds one for
     * the new activity.
     */
    private DdosPopupDialog loadingDialog;

    public static NMApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so classes from the secondary dex files can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so code reached from the rest of onCreate can use
        // getInstance.
        instance = this;

        tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        // A stored member id is attached to later hits as the analytics user id; an empty id
        // leaves it unset.
        if (!AppSettings.getMbId().equals("")) {
            tracker.set("&uid", AppSettings.getMbId());
        }
        registerActivityLifecycleCallbacks(this);

        GlideBuilder Glide = new GlideBuilder(this);
        Glide.setDiskCache(new InternalCacheDiskCacheFactory(this, 2048));

        // The OAuth login library is initialised with the client id, secret and app name from
        // string resources.
        OAuthLogin.getInstance().init(this, getString(R.string.naver_client_id), getString(R.string.naver_secret_id), getString(R.string.app_name));

        // Crash reporting is explicitly enabled and registered through Fabric.with.
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder()
                        .disabled(false)
                        .build())
                .build();
        Fabric.with(this, crashlyticsKit);
    }

    /**
     * Used only by getTrackerUserId (getUserId is the framework's own, hidden, Context method). The tracking methods read the field directly and rely on onCreate
     * having set it.
     */
    private Tracker getTracker() {
        if (this.tracker == null) {
            this.tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return this.tracker;
    }

    /**
     * Null or empty clears the analytics user id; any other value replaces it for later hits.
     */
    public void setUserId(String whoAreYou) {
        if (whoAreYou == null || whoAreYou.equals("")) {
            tracker.set("&uid", null);
        } else {
            tracker.set("&uid", whoAreYou);
        }
    }

    /**
     * A null or empty name sends no screen view, but the breadcrumb is still logged, e.g. "null is
     * shown." for null.
     */
    public void trackScreen(String screenName) {
        if (screenName != null && !screenName.equals("")) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        logCrashBreadcrumb(screenName + " is shown.");
    }

    public void trackReviewEvent(String action) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("ReviewPopup")
                .setAction(action)
                .build());
    }

    public void trackChatRequestEvent(String action) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("1대 1 채팅 신청")
                .setAction(action)
                .build());
    }

    public void trackAdmobEvent(String action) {
        // Build and send an Event.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Admob")
                .setAction(action)
                .build());
    }

    public void trackTnkEvent(String action) {
        // Build and send an Event.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("TNK")
                .setAction(action)
                .build());
    }

    /**
     * trackEvent and trackCategoryEvent send identical hits; trackTimedEvent adds a numeric value.
     */
    public void trackEvent(String category, String action, String label) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public void trackCategoryEvent(String category, String action, String label) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public void trackTimedEvent(String category, String action, String label, long value) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /**
     * The API name goes out as the action and the elapsed time as the label text.
     */
    public void trackApiPerformance(String apiName, String elapsedTimeInMillis) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("api_performance_check")
                .setAction(apiName)
                .setLabel(elapsedTimeInMillis)
                .build());
    }

    public String getTrackerUserId() {
        return getTracker().get("&uid");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Prefixing "" turns a null message into "null"; any logging failure is swallowed so a
     * breadcrumb never breaks its caller.
     */
    private void logCrashBreadcrumb(String message) {
        try {
            Crashlytics.log("" + message);
        } catch (Exception e) {

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Each created activity is recorded as a screen view named by its toString text.
        trackScreen(activity.toString());
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.currentActivity = activity;
        isForeground = true;
        // A pending full refresh from a UI_HIDDEN trim runs once, on the first resume after it,
        // via CommonApiManager.
        if (needsAllUpdate) {
            needsAllUpdate = false;
            CommonApiManager.INSTANCE.setAllUpdate();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        currentActivity = null;
        // A showing dialog is cancelled before dismissal, then dropped, so it never outlives the
        // activity it was created for.
        if (this.loadingDialog != null) {
            if (this.loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only UI_HIDDEN schedules the refresh, but every trim level clears isForeground.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            this.needsAllUpdate = true;
        }
        isForeground = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public String getVersionName() {
        // Stays null when the package lookup fails.
        String result = null;
        try {
            PackageInfo i = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            result = i.versionName;
        } catch (Exception e) {
        }
        return result;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public RestClientV1 getRestClient() {
        // Built once; the interceptor is kept so showLoadingDialog can later switch it to extra
        // headers.
        if (restClient == null) {

            authInterceptor = new AuthenticateInterceptor(AppConfig.getCommunityApiHost(), true);

            OkHttpClient client = createHttpClientBuilder(authInterceptor)
                    .build();
            Retrofit retrofit = new Retrofit.Builder().client(client).baseUrl(
                    AppConfig.getBaseUrl()).addConverterFactory(GsonConverterFactory.create()).build();

            restClient = retrofit.create(RestClientV1.class);
        }

        return restClient;
    }

    public GameRestAPI getGameRestApi() {
        if (this.gameRestApi == null) {
            // Same interceptor setup as the main client, with its own instance, against the URL
            // from getFireworksApiUrl.
            this.gameInterceptor = new AuthenticateInterceptor(AppConfig.getCommunityApiHost(), true);

            OkHttpClient client = createHttpClientBuilder(gameInterceptor)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .client(client)
                    .baseUrl(AppConfig.getFireworksApiUrl())

                    .addConverterFactory(GsonConverterFactory.create()).build();
            this.gameRestApi = retrofit.create(GameRestAPI.class);
        }
        return this.gameRestApi;
    }

    public CommonRestClientV1 getCommonRestClient() {
        if (commonRestClient == null) {

            commonInterceptor = new CommonInterceptor();

            OkHttpClient client = createHttpClientBuilder(commonInterceptor)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .client(client)
                    .baseUrl(AppConfig.getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create()).build();

            commonRestClient = retrofit.create(CommonRestClientV1.class);
        }

        return commonRestClient;
    }

    /**
     * Its interceptor targets the mobile base URL with false as the second argument and is not
     * stored, unlike the other two AuthenticateInterceptor uses.
     */
    public RoomModifyClient getRoomModifyClient() {
        if (roomModifyClient == null) {
            OkHttpClient client = createHttpClientBuilder(new AuthenticateInterceptor(
                    AppConfig.getMobileBaseUrl(), false))
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .client(client)
                    .baseUrl(AppConfig.getMobileBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create()).build();

            roomModifyClient = retrofit.create(RoomModifyClient.class);
        }
        return roomModifyClient;
    }

    public RoomModifyClient getRoomModifyFallbackClient() {
        if (roomModifyFallbackClient == null) {
            // Bypasses createHttpClientBuilder: DefaultInterceptor, 5-second connect and read
            // timeouts, and the HTTP base URL, without the older-Android TLS setup.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new DefaultInterceptor());
            OkHttpClient fallbackClient = builder.connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .client(fallbackClient)
                    .baseUrl(AppConfig.getHttpBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            roomModifyFallbackClient = retrofit.create(RoomModifyClient.class);
        }
        return roomModifyFallbackClient;
    }

    /**
     * Returns an unbuilt builder so callers can still change it; every client from it gets a
     * 5-second read timeout.
     */
    public OkHttpClient.Builder createHttpClientBuilder(Interceptor interceptor) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .readTimeout(5, TimeUnit.SECONDS)
                ;
        // Only API 16 through 21 take this branch; from LOLLIPOP_MR1 on, the builder keeps
        // OkHttp's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {

            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // The platform default must be exactly one X509TrustManager; anything else throws,
                // which the catch below reports, leaving the builder without the TLS changes.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:"
                            + Arrays.toString(trustManagers));
                }
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] { trustManager }, null);
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                // The default socket factory is wrapped in Tls12SocketFactory and paired with the
                // same trust manager, which OkHttp needs to check certificates.
                httpClient.sslSocketFactory(new Tls12SocketFactory(sslSocketFactory), trustManager);

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // Order is preference: TLS 1.2 with modern ciphers first, then the broader
                // compatible spec, then cleartext for http addresses.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                httpClient.connectionSpecs(specs);

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        return httpClient;
    }

    /**
     * Does nothing without a live, unfinished activity; otherwise marks each stored interceptor to
     * send extra headers and shows the dialog on the main thread, posting there when called from
     * another thread.
     */
    public void showLoadingDialog() {
        Activity current = getCurrentActivity();
        if (current != null && !current.isFinishing()) {

            if (authInterceptor != null) {
                authInterceptor.setSendExtraHeaders(true);
            }

            if (commonInterceptor != null) {
                commonInterceptor.setSendExtraHeaders(true);
            }

            if (gameInterceptor != null) {
                gameInterceptor.setSendExtraHeaders(true);
            }

            if (Looper.myLooper() == Looper.getMainLooper()) {
                this.showDialogOnUi();
            } else {
                current.runOnUiThread(() -> showDialogOnUi());
            }
        }
    }

    private void showDialogOnUi() {
        // The activity can be gone by the time a posted call runs, so a missing activity ends the
        // call without a dialog.
        if (loadingDialog == null) {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                return;
            }
            loadingDialog = new DdosPopupDialog(activity);
        }

        // Only a dialog not already showing resets the cookie flag and Glide headers and is shown,
        // so repeated calls do not repeat that work.
        if (!loadingDialog.isShowing()) {
            AppConfig.cookieEnabled = true;
            AppConfig.glideHeaders = null;
            // The OK button asks the current activity to reload if it implements RefreshableView;
            // other activities are left as they are.
            loadingDialog.showWithOkListener(view -> {
                if (getCurrentActivity() != null && getCurrentActivity() instanceof
                        RefreshableView) {
                    ((RefreshableView) getCurrentActivity()).onRefresh();
                }
            });
            // An analytics failure must not disturb the dialog, which is already showing.
            try {
                trackEvent("D", "Show", "Show");
            } catch (Exception e) {

            }
        }
    }
}
