package com.norvodor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvodor.app.application.AppState;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.CommonApiManager;
import com.norvodor.app.util.SystemUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.BackendStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as its launcher starts it, on the main looper, with the backend stand-in's answers. */
public final class AppRun {
    private AppRun() {
    }

    /** Lets the main looper run until the condition holds (answers arrive from OkHttp's threads). */
    public static boolean until(BooleanSupplier condition, long timeoutMillis) {
        // A wall-clock deadline, because answers come from OkHttp's own threads, which the paused
        // main looper does not drive.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Each pass runs the main looper's due tasks, so callbacks those threads posted run
            // here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                // Gives the network threads time to post their answers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored and the wait ends as a failure.
                return false;
            }
        }
        return false;
    }

    /** A stored login whose day's auto login is done, no user loaded yet (the app's singletons outlive a test). */
    public static void loggedInToday(String token) {
        AppSettings.setAuthToken(token);
        AppSettings.setFirstLoginDate(SystemUtil.todayStamp());
        // Cleared because a user loaded by an earlier test would otherwise be reused.
        AppState.currentUser = null;
        CommonApiManager.INSTANCE.setLoggedInUpdate(true);
    }

    /**
     * Stores what LoginActivity stores when the token's account logs in (the token, member id and
     * e-mail, the chat word filter, the login type): a returning user's start.
     */
    public static void returningUser(BackendStandIn backend, String token) throws IOException {
        AppSettings.setAuthToken(token);
        // getMe runs synchronously on the test thread, so the backend must already be running and
        // accept the token.
        AppSettings.setUserInfo(NMApplication.getInstance().getRestClient().getMe().execute().body());
        AppSettings.setChatWordFilter(backend.chatWordFilter);
        AppSettings.setLoginType("email");
    }

    /** Taps the view as a user can: only while it is shown and enabled. */
    public static boolean click(View view) {
        assertTrue("tapped a view that is not shown: " + view, view.isShown());
        assertTrue("tapped a disabled view: " + view, view.isEnabled());
        return view.performClick();
    }

    /**
     * The row of MainActivity's home menu with this title, reached as a user does: the toolbar's menu
     * icon opens the drawer, and the menu is scrolled down until the row shows.
     */
    public static View homeMenuRow(Activity main, String title) {
        DrawerLayout drawer = main.findViewById(R.id.main_drawer);
        slide(drawer); // a slide under way (a tapped row closes the menu) ends first
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            Toolbar toolbar = main.findViewById(R.id.main_toolbar);
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View icon = toolbar.getChildAt(i);
                // The navigation button has no id; it is found as the toolbar's ImageButton that
                // draws the navigation icon.
                if (icon instanceof ImageButton && ((ImageButton) icon).getDrawable() == toolbar.getNavigationIcon()) click(icon);
            }
            slide(drawer);
        }
        assertTrue("the home menu did not open", drawer.isDrawerOpen(GravityCompat.START));
        RecyclerView menu = main.findViewById(R.id.main_home_menu);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < menu.getChildCount(); i++) {
                View row = menu.getChildAt(i);
                if (title.equals(((TextView) row.findViewById(R.id.item_my_home_tv_title)).getText().toString())) return row;
            }
            // Fails at the bottom of the list instead of looping forever.
            if (!menu.canScrollVertically(1)) throw new AssertionError("no menu row " + title);
            // Half a list height per step, so rows shorter than that are seen in at least one
            // pass.
            menu.scrollBy(0, menu.getHeight() / 2);
        }
    }

    /** Runs a drawer's slide to its end (Robolectric lays out but does not draw, so nothing calls computeScroll). */
    public static void slide(DrawerLayout drawer) {
        // 40 steps of 20 ms give the slide 800 ms of clock time.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /**
     * The activity that the given one started next, created and resumed, or null. The launch popup
     * that the hub puts over itself on each start (EventPopupActivity) is passed over.
     */
    public static Activity follow(Activity from, long timeoutMillis) {
        return follow(from, timeoutMillis, false);
    }

    /** As above; where the popup covers the hub (as the start has it), the hub pauses under it and resumes. */
    public static Activity follow(Activity from, long timeoutMillis, boolean popupCovers) {
        Intent[] next = new Intent[1];
        String popup = EventPopupActivity.class.getName();
        // getNextStartedActivity takes each intent off the queue, so popup intents are read past
        // while polling.
        until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && !next[0].getComponent().getClassName().equals(popup), timeoutMillis);
        // Null both on timeout and when only the popup was started.
        if (next[0] == null || next[0].getComponent().getClassName().equals(popup)) return null;
        try {
            Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, next[0]).setup();
            // A condition that never holds just runs the looper for the full 300 ms, so the new
            // screen's own calls and starts settle.
            until(() -> false, 300);
            Intent covering = shadowOf(c.get()).peekNextStartedActivity();
            if (popupCovers && covering != null && covering.getComponent().getClassName().equals(popup)) {
                // Pausing and resuming replays the hub coming back from under the popup.
                c.pause().resume();
                until(() -> false, 300);
            }
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
