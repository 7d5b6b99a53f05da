/*
 * Robolectric tests of the app's WebView screens. They check the URL or HTML handed to each
 * WebView and the login cookie, then act for the page through the shadow's WebViewClient or
 * JavaScript interface. The cases are a push link opened through Splash and the hub, an image in
 * an inquiry opening the image viewer, a message link that loads the login page before the link,
 * the anti-DDoS dialog shown while the backend answers with a challenge, and a WebActivity created
 * with a saved Bundle.
 */
package com.norvodor.app.notice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import com.norvodor.app.AppRun;
import com.norvodor.app.ImageWebViewActivity;
import com.norvodor.app.MessageDetailLinkActivity;
import com.norvodor.app.QnaDetailActivity;
import com.norvodor.app.R;
import com.norvodor.app.SplashActivity;
import com.norvodor.app.WebActivity;
import com.norvodor.app.adapter.holder.BoardContentHolder;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.widget.DdosPopupDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Web pages: a push's link, an answer's image, a message's link page, and the anti-DDoS check.
 * Robolectric runs no page: the tests check what the app hands the WebView and do the page's part.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest extends AreaRun {

    /**
     * True when the cookie store holds the TESTER token for the mobile site; a null cookie string
     * means no cookie is set.
     */
    private static boolean hasLoginCookie() {
        String cookies = CookieManager.getInstance().getCookie(AppConfig.getMobileBaseUrl());
        return cookies != null && cookies.contains("token=" + TESTER);
    }

    @Test
    public void aPushLinkOpensItsPageSignedIn() {
        logIn(TESTER);
        String link = AppConfig.getMobileBaseUrl() + "/event/attendance";
        // The extras mark an event push with a link. Splash passes them on to the hub, which then
        // opens WebActivity for that link.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("category", "event").putExtra("url", link);
        Activity main = AppRun.follow(Robolectric.buildActivity(SplashActivity.class, push).setup().get(), 8000);
        Activity web = AppRun.follow(main, 5000);
        assertTrue(web instanceof WebActivity);
        // The page's WebView is taken as the first child of the container rather than by its own
        // id.
        WebView page = (WebView) ((ViewGroup) web.findViewById(R.id.webview_container)).getChildAt(0);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        assertEquals("이벤트", ((AppCompatActivity) web).getSupportActionBar().getTitle());
        assertTrue(hasLoginCookie());
    }

    @Test
    public void anImageInAnAnswerOpensTheImageViewer() {
        logIn(TESTER);
        Activity detail = Robolectric.buildActivity(QnaDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QnaDetailActivity.class).putExtra("ID", 501L)).setup().get();
        RecyclerView items = detail.findViewById(R.id.act_qna_detail_recyclerview);
        assertTrue(AppRun.until(() -> items.getAdapter().getItemCount() == 3, 5000));
        WebView post = row(items, 0).itemView.findViewById(R.id.item_medalpick_analysis_detail_multi_holder_webview);
        // The post HTML wraps each image in an onClick that calls the AndroidFunction bridge with
        // the image's src.
        assertTrue(shadowOf(post).getLastLoadDataWithBaseURL().data.contains(
                "<img src='/data/images/gift501.png' class='picker-photo photo-center' onClick='javascript:AndroidFunction.showImageUrl(this.src)' />"));

        // A tap on the image: the page calls the bridge with the image's address.
        String image = AppConfig.getHttpBaseUrl() + "/data/images/gift501.png";
        ((BoardContentHolder.ScriptBridge) shadowOf(post).getJavascriptInterface("AndroidFunction")).showImageUrl(image);
        // Calling the bridge object registered as AndroidFunction does what a tap in the page
        // would. The detail screen then starts the viewer, which shows the full address at full
        // width.
        Activity viewer = AppRun.follow(detail, 5000);
        assertTrue(viewer instanceof ImageWebViewActivity);
        WebView page = viewer.findViewById(R.id.act_webview_image_webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<img src='" + image + "' width='100%' />"));
    }

    @Test
    public void aMessageLinkSignsInThenOpensTheLinkedPage() {
        logIn(TESTER);
        String link = AppConfig.getMobileBaseUrl() + "/mypage/gift/7";
        Activity screen = Robolectric.buildActivity(MessageDetailLinkActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageDetailLinkActivity.class).putExtra("TITLE", "선물").putExtra("URL", link)).setup().get();
        WebView page = screen.findViewById(R.id.nestedWebView);
        // The screen first loads the login URL, with the login cookie already set, and not the
        // link itself.
        assertEquals(AppConfig.getLoginUrl(), shadowOf(page).getLastLoadedUrl());
        assertTrue(hasLoginCookie());
        // Signed in, the login page goes on to the mobile site; the screen then opens the link.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, AppConfig.getMobileBaseUrl() + "/");
        // When the login page moves on to the mobile root, the screen's client loads the link it
        // was given.
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aChallengeAnswerShowsTheCheckUntilThePagePassesIt() {
        // While challenge is set the backend answers with a challenge, so opening the notices
        // brings up the DDoS check dialog with the HTTP base URL loaded.
        backend.challenge = true;
        open(start(), R.string.notice_title_text);
        assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof DdosPopupDialog && ShadowDialog.getLatestDialog().isShowing(), 5000));
        DdosPopupDialog check = (DdosPopupDialog) ShadowDialog.getLatestDialog();
        WebView page = check.findViewById(R.id.webview);
        assertEquals(AppConfig.getHttpBaseUrl(), shadowOf(page).getLastLoadedUrl());
        Button ok = check.findViewById(R.id.popup_ok);
        AppRun.click(ok);
        assertTrue(check.isShowing()); // not before the page passes

        backend.challenge = false;
        // Clearing the challenge and letting the page move on to the site root makes the dialog
        // ready: its button shows the confirm label and now closes the dialog.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, AppConfig.getHttpBaseUrl() + "/");
        assertEquals("확인", ok.getText().toString());
        AppRun.click(ok);
        assertFalse(check.isShowing());
    }

    @Test
    public void aRestoredPageClosesAndIsDestroyedCleanly() {
        // Created from a non-null saved Bundle, WebActivity is already finishing after onCreate,
        // and destroying it afterwards must not throw.
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("TITLE", "이벤트")
                        .putExtra("URL", AppConfig.getMobileBaseUrl() + "/event/attendance")).create(new Bundle());
        assertTrue(web.get().isFinishing());
        web.destroy();
    }
}
