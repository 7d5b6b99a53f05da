/*
 * Static configuration and helpers that build every server URL, either from getDomain() and fixed
 * hosts or, when the norvodor.server system property is set, from the origin that standIn()
 * parses. Image loads go through loadImage, loadImageWithListener or loadImageWithRequestOptions.
 * These turn relative paths into thumbnail URLs, build a GlideUrl with buildGlideRequest, apply
 * options in applyRequestOptions, and finish with into(). Request headers come from getUserAgent()
 * and the WebView CookieManager, and cookieEnabled gates them. initGlideHeaders() must run before
 * buildGlideRequest can attach headers to image loads. The class also keeps the known-user id set
 * stored in AppState, image signature timestamps, and small utilities such as file copy and store
 * launch.
 */
package com.norvodor.app.application;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.signature.StringSignature;
import com.google.firebase.iid.FirebaseInstanceId;
import com.norvodor.app.R;
import com.norvodor.app.manager.chat2.OneChatListManager;
import com.norvodor.app.manager.firebase.FcmTokenManager;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.model.ChatRoom;
import com.norvodor.app.model.FCMModel;
import com.norvodor.app.model.User;
import com.norvodor.app.util.FormatUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AppConfig {
    public static final boolean isDebug = false;

    /**
     * Off by default; while false, addRequestHeaders sends only the User-Agent and
     * buildGlideRequest never attaches glideHeaders.
     */
    public static boolean cookieEnabled = false;
    /**
     * Null until initGlideHeaders() runs; buildGlideRequest treats null as no headers, so image
     * loads before that call go out with Glide's defaults.
     */
    public static Headers glideHeaders = null;

    public static boolean dariOpen = true;
    public static boolean ladderOpen = true;
    public static boolean snailOpen = true;

    /**
     * The check times below all start at 0, including dariCheckEndTime, since a static long
     * without an initializer defaults to 0; the round strings start empty.
     */
    public static long lastRefreshTime = 0;
    public static long dariCheckStartTime = 0;
    public static long dariCheckEndTime;
    public static String dariCheckStartRound = "";
    public static String dariCheckEndRound = "";
    public static long snailCheckStartTime = 0;
    public static long snailCheckEndTime = 0;
    public static String snailCheckStartRound = "";
    public static String snailCheckEndRound = "";
    public static long ladderCheckStartTime = 0;
    public static long ladderCheckEndTime = 0;
    public static long guestEntryTime = 0;
    public static String ladderCheckStartRound = "";
    public static String ladderCheckEndRound = "";

    //메시지 박스 라벨
    public static final int[] boxLabelIds = {
            R.string.message_receive_box,
            R.string.message_send_box,
            R.string.message_save_box
    };

    /**
     * The origin of a stand-in for the servers (system property norvodor.server, such as
     * http://127.0.0.1:8080), or null for the hosts below. The Fireworks host is reached there as
     * localhost: a host of its own, as it has here, so the community API's headers stay off it.
     */
    private static URI standIn() {
        // Read on every call rather than cached, so each URL getter reflects the property's
        // current value; URI.create throws IllegalArgumentException if the value is not a valid
        // URI.
        String origin = System.getProperty("norvodor.server");
        return origin == null ? null : URI.create(origin);
    }

    public static String getCommunityApiHost(){
        return standIn() != null ? standIn().getHost() : "community-api.appsite.example";
    }
    public static String getChatSocketUrl(){
        // With standIn() set only its port is reused, with host localhost and path /api; an origin
        // without a port makes getPort() return -1, which ends up in the URL as is.
        return standIn() != null ? "ws://localhost:" + standIn().getPort() + "/api" : "wss://fireworks.appsite.example:443/api";
    }

    public static String getFireworksApiUrl(){
        return standIn() != null ? "http://localhost:" + standIn().getPort() : "https://fireworks-api.appsite.example";
    }
    public static String getBaseUrl() {
        return buildBaseUrl(true);
    }

    public static String getAppId(){
        return "<APP_ID>";
    }

    public static String getApiKey(){
        return "<API_KEY>";
    }

    private static String getHttpsPrefix(){
        return "https://";
    }

    private static String buildBaseUrl(boolean withSlash){
        // With standIn() set, the whole origin string is used as is, scheme included, and the
        // https prefix is skipped; withSlash only decides whether a trailing / is appended.
        String baseUrl = standIn() != null ? standIn().toString() : getHttpsPrefix() + getCommunityApiHost();
        return withSlash ? baseUrl + "/" : baseUrl;
    }



    public static URI getWebSocketUri() {
        URI uri = null;
        try {
            // A URISyntaxException is swallowed, so callers get null instead of an exception; the
            // standIn() form keeps its authority (host and port) and always uses ws, whatever the
            // origin's scheme.
            uri = new URI(standIn() != null ? "ws://" + standIn().getAuthority() + "/chat" : "ws://wschat." + getDomain() + ":8080/chat");
        } catch (URISyntaxException e) {
        }
        return uri;
    }

    public static String getDomain() {
        return "appsite.example";
    }

    public static String getHttpBaseUrl() {
        return standIn() != null ? standIn().toString() : "http://" + getDomain();
    }

    public static String getJoinUrl() {
        return getMobileBaseUrl() + "/account/join";
    }

    public static String getCertifyMobileUrl() {
        // The two certification URLs differ only in the type query value, mobile versus ipin, and
        // share path=app_android; the second-certify getters below return these same strings.
        return getMobileBaseUrl() + "/Certify/popup?type=mobile" + "&path=app_android";
    }

    public static String getCertifyIpinUrl() {
        return getMobileBaseUrl() + "/Certify/popup?type=ipin" + "&path=app_android";
    }

    public static String getSecondCertifyPhoneURI() {
        return getCertifyMobileUrl();
    }

    public static String getSecondCertifyIPinURI() {
        return getCertifyIpinUrl();
    }

    public static URI getCorpServiceUri() {
        URI uri = null;
        try {
            // Returns null if the joined string fails to parse, and getTermsWebURI passes on that
            // same result.
            uri = new URI(getHttpBaseUrl() + "/m/corp/service.php");
        } catch (URISyntaxException e) {
        }
        return uri;
    }

    public static String getServiceUrl() {
        return getMobileBaseUrl() + "/page/service";
    }

    public static String getPrivacyUrl() {
        return getMobileBaseUrl() + "/page/privacy";
    }

    public static String getMobileBaseUrl() {
        return standIn() != null ? standIn().toString() : "http://m." + getDomain();
    }

    public static URI getTermsWebURI() {
        return getCorpServiceUri();
    }

    public static String getMobileWebURI() {
        return getMobileBaseUrl();
    }

    public static URI getAttendanceUri() {
        URI uri = null;
        try {
            uri = new URI(getMobileBaseUrl() + "/attendance");
        } catch (URISyntaxException e) {
        }
        return uri;
    }

    public static String getLoginUrl() {
        return getMobileBaseUrl() + "/account/login";
    }

    public static String getRecaptchaUrl() {
        return getHttpBaseUrl() + "/m/recaptcha.html";
    }

    public static String getLevelImageBaseUrl() {
        return getHttpBaseUrl() + "/img/lv/23/";
    }

    public static void addRequestHeaders(java.util.Map<String, String> headers) {
        // Mutates the caller's map in place and overwrites any User-Agent already in it.
        headers.put("User-Agent", getUserAgent());
        if (cookieEnabled) {
            // Below API 21 the CookieSyncManager must be created and syncing before CookieManager
            // is read; from API 21 CookieManager works alone.
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.createInstance(NMApplication.getInstance()).startSync();
            }
            // Cookies are looked up by getDomain() alone, and a null result, meaning no stored
            // cookies, leaves the Cookie header out.
            String cookie = CookieManager.getInstance().getCookie(AppConfig.getDomain());
            if (cookie != null)
                headers.put("Cookie", cookie);
        }
    }

    public static void initGlideHeaders() {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("User-Agent", getUserAgent());
        // Reads the cookie once, at call time; later cookie changes reach image requests only
        // after this method runs again.
        builder.addHeader("Cookie", CookieManager.getInstance().getCookie(AppConfig.getDomain()));
        glideHeaders = builder.build();
    }

    public static String getUserAgent() {
        // Produces "AppSite <versionName> / <manufacturer>, <model>, Android, <SDK int>", so on
        // API 29 the string ends in "Android, 29".
        String agent = "AppSite " + NMApplication.getInstance().getVersionName();
        agent += " / " + Build.MANUFACTURER + ", " + Build.MODEL + ", Android, " + Build.VERSION.SDK_INT;
        return agent;
    }

    public static FCMModel parseFcmModel(Intent intent) {
        // Returns null for an intent without extras or without a category extra; component,
        // componentId and url may each be null in the returned model.
        if (intent.getExtras() == null)
            return null;

        String category = intent.getStringExtra("category");
        if (category != null) {
            return new FCMModel(category, intent.getStringExtra("component"),
                    intent.getStringExtra("componentId"), intent.getStringExtra("url"));
        } else {
            return null;
        }
    }

    public static String getLevelImageUrl(String levelImageFile) {
        // levelImageFile is a bare name and .png is appended, so "5" becomes
        // /common/images/lv/5.png under getMobileBaseUrl().
        return getMobileBaseUrl() + "/common/images/lv/" + levelImageFile + ".png";
    }

    public static String getItemShopImageUrl(String itemImage) {
        // Appends the suffix _l to the item image name and adds no file extension.
        return getHttpBaseUrl() + "/data/market/itemshop/" + itemImage + "_l";
    }

    public static String getMyItemUrl(){
        return getHttpBaseUrl() + "/mypage/myitem.php";
    }

    private static String buildThumbnailUrl(AppState.ImageSize size, String path) {
        String filePath = path;
        // Drops one leading slash so the path joins the size segment without a double slash; a
        // null path shows up as the text null in the URL.
        if (filePath != null && filePath.startsWith("/")) filePath = filePath.replaceFirst("/", "");


        // Without the property, size SMALL and path "profile/a.jpg" give
        // .../normal/resize/100x100/profile/a.jpg on the thumbnail host; with standIn() set, the
        // prefix becomes the origin plus /thumbnail.
        return (standIn() != null ? standIn() + "/thumbnail" : "http://thumbnail.appsite.example") + "/normal/resize/"+size.toString()+"/" + filePath;
    }


    public static void loadImage(Context context, ImageView imgView,
                                 String url, AppState.ImageSize size, int defaultImgRes,
                                 Transformation<Bitmap> transformation,
                                 boolean crossFade, boolean thumbnail) {


        // Passes a null signature, so Glide caches this load under the URL alone.
        loadImageWithListener( context,  imgView, url, size, defaultImgRes, transformation, crossFade, thumbnail, null);
    }

    public static void loadImage(Context context, ImageView imgView,
                                 String url, AppState.ImageSize size, int defaultImgRes,
                                 Transformation<Bitmap> transformation,
                                 boolean crossFade, boolean thumbnail, StringSignature signature) {
        loadImageWithListener(context, imgView, url, size, defaultImgRes, transformation, crossFade, thumbnail, signature);
    }

    public static void loadImageWithListener(Context context, ImageView imgView,
                                 String url, AppState.ImageSize size, int defaultImgRes,
                                 Transformation<Bitmap> transformation,
                                 boolean crossFade, boolean thumbnail, StringSignature requestListener) {
        // A blank URL never reaches Glide: the view gets the default resource when defaultImgRes
        // is positive, and otherwise keeps whatever it showed before.
        if(FormatUtil.isBlank(url)){
            if(defaultImgRes > 0)
                loadResourceImage(context, imgView, defaultImgRes);

            return;
        }

        // Only relative paths are rewritten, and only when thumbnail is true; any URL starting
        // with http, https included, is loaded as given.
        if(thumbnail && !url.startsWith("http")){
            // replace removes every "/data/" occurrence, so "/data/profile/a.jpg" becomes
            // "profile/a.jpg" before buildThumbnailUrl adds the size segment.
            if(url.startsWith("/data/"))
                url = url.replace("/data/", "");

            url = buildThumbnailUrl(size, url);
        }

        // The StringSignature parameter is handed on as the Glide signature, and no
        // RequestListener is set here.
        applyRequestOptions(buildGlideRequest(context,
                        url),
                defaultImgRes
                ,transformation
                ,crossFade
                ,requestListener
                ,null).into(imgView);

    }

    public static void loadImageWithRequestOptions(Context context, ImageView imgView,
                                                  String url, AppState.ImageSize size, int defaultImgRes,
                                                  RequestListener<GlideUrl, GlideDrawable> target) {
        if(FormatUtil.isBlank(url)){
            if(defaultImgRes > 0)
                loadResourceImage(context, imgView, defaultImgRes);

            return;
        }

        // Unlike loadImageWithListener, this always rewrites relative paths to thumbnails, and it
        // applies only the placeholder and the listener: no transformation, cross-fade or
        // signature.
        if(!url.startsWith("http")){
            if(url.startsWith("/data/"))
                url = url.replace("/data/", "");

            url = buildThumbnailUrl(size, url);
        }

        applyRequestOptions(buildGlideRequest(context,
                url),
                defaultImgRes
                ,null
                ,false
                ,null
                ,target).into(imgView);

    }

    private static DrawableRequestBuilder<GlideUrl> applyRequestOptions(DrawableRequestBuilder<GlideUrl> request
    ,int defaultImgRes
    ,Transformation<Bitmap> transformation
    ,boolean crossFade
    ,StringSignature requestListener
    ,RequestListener<GlideUrl, GlideDrawable> target){
        // Each option is applied only when given; a null transformation, false crossFade, null
        // signature or null listener leaves the Glide default in place.
        if(transformation != null)
            request = request.bitmapTransform(transformation);

        if(crossFade)
            request = request.crossFade();

        // defaultImgRes doubles as the no-placeholder flag, so 0 or less means no placeholder.
        if(defaultImgRes > 0)
            request = request.placeholder(defaultImgRes);

        if(requestListener != null)
            request = request.signature(requestListener);

        if(target != null)
            request.listener(target);

        return request;
    }

    private static DrawableRequestBuilder<GlideUrl> buildGlideRequest(Context context, String imgUrl){

        GlideUrl glideUrl = null;
        // Headers go only to URLs that pass isCookieHost, and only when cookieEnabled is true and
        // initGlideHeaders() has filled glideHeaders; every other URL is requested with Glide's
        // default headers.
        if (cookieEnabled && glideHeaders != null && imgUrl != null && !FormatUtil.isBlank(imgUrl) && isCookieHost(imgUrl))
            glideUrl = new GlideUrl(imgUrl, glideHeaders);
        else
            glideUrl = new GlideUrl(imgUrl);

        return Glide.with(context).load(glideUrl);
    }

    private static boolean isCookieHost(String url) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            // Unparseable or host-less URLs, such as relative paths, never get cookie headers.
            return false;
        }
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        URI standIn = standIn();
        // With standIn() set, both host and scheme must match its origin; the port is not
        // compared.
        if (standIn != null)
            return host.equalsIgnoreCase(standIn.getHost()) && standIn.getScheme() != null
                    && standIn.getScheme().equalsIgnoreCase(uri.getScheme());
        String domain = getDomain();
        // Matches the domain itself or any subdomain; the leading dot keeps out a host that only
        // ends with the same characters without a dot before them.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    public static void loadResourceImage( Context context ,ImageView imgView, int defaultImgRes){
        // Goes through Glide rather than setting the drawable directly, so it replaces any pending
        // URL request on the same view.
        Glide.with(context).load(Integer.valueOf(defaultImgRes)).into(imgView);
    }

    public static void setUserGradeIcon(ChatRoom room, ImageView imgView_grade, Context context) {
        if (imgView_grade == null || context == null) {
            return;
        }
        // The prisoner flag takes priority over the grade icon.
        if (room.getUserPrisoner()) {
            loadResourceImage(context, imgView_grade, R.drawable.ico_prisoner);
        } else {

            // The resource id is computed as R.drawable.ico_1 plus the grade, so grade 0 loads
            // ico_1 itself and grade 2 loads the id two past it.
            loadResourceImage( context, imgView_grade,R.drawable.ico_1 + room.getUserGrade());
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        // try-with-resources closes both streams even when a read or write throws;
        // FileOutputStream creates dst or truncates it.
        try (
                InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dst);
        ) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in chunks of up to 1024 bytes; the loop ends when read returns -1 at end of
            // file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Both timestamps start at class load; recordInitTime replaces one of them, so the matching
     * signature getter returns a new value after each marker call.
     */
    public static long initBackgroundTime = System.currentTimeMillis();
    public static long initProfileTime = System.currentTimeMillis();

    public static long getProfileImageSignature() {
        return initProfileTime;
    }

    public static long getBackgroundImageSignature() {
        return initBackgroundTime;
    }

    public static void recordInitTime(String text) {
        // Any text other than the two markers is ignored.
        if (FormatUtil.isSameString(text, "INIT_BACKGROUND")) {
            initBackgroundTime = System.currentTimeMillis();
        } else if (FormatUtil.isSameString(text, "INIT_PROFILE")) {
            initProfileTime = System.currentTimeMillis();
        }
    }

    public static void initAppServices() {
        // Runs in a fixed order: auth is cleared, topics are synced, the registered flag is set,
        // the current Firebase token is passed for deletion, and the chat list is cleared last.
        AppSettings.clearAuth();
        FcmTokenManager.INSTANCE.syncTopics();
        AppSettings.setPushTokenUserRegistered(true);
        FcmTokenManager.INSTANCE.deleteFcmToken(FirebaseInstanceId.getInstance().getToken());
        OneChatListManager.Companion.getInstance().clearChats();
    }

    public static void openStoreListing(Context context) {
        // 스토어 열기
        try {
            {
                // Any exception, such as no app handling the market scheme, is swallowed and
                // nothing opens.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK is needed when context is not an Activity, because starting an activity
                // from another context without it throws.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    public static void setUserIds(ArrayList<User> users1) {
        // Replaces AppState.userIdSet with a fresh set on each call, so a null or empty list
        // leaves an empty set rather than null, and duplicate ids collapse to one.
        Set<String> ids = new HashSet<>();
        if (users1 != null && users1.size() > 0) {
            for (User user : users1) {
                ids.add(user.getUserId());
            }
        }
        AppState.userIdSet = ids;
    }

    public static void addUserId(String userId) {
        // Creates the set lazily, so adding works even before setUserIds has run.
        if (AppState.userIdSet == null)
            AppState.userIdSet = new HashSet<>();
        AppState.userIdSet.add(userId);
    }

    public static boolean containsUserId(String userId) {
        boolean contains = false;
        try {
            // A null userIdSet throws NullPointerException here, which the catch turns into false.
            contains = AppState.userIdSet.contains(userId);
        } catch (Exception e) {
            contains = false;
        }
        return contains;
    }

    public static String getNoticeLabel(String cat){
       String label = "[공지]";
        // Switching on a null cat throws NullPointerException; any category other than EVENT or
        // UPDATE keeps the default notice label.
        switch (cat){
            case "EVENT":
                label = "[이벤트]";
                break;
            case "UPDATE":
                label = "[업데이트]";
                break;
        }

        return label;
    }

}
