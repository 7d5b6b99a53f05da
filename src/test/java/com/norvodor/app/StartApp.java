package com.norvodor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;

/**
 * The app's start under Robolectric, its host here (README: "Start the app"): starts the backend
 * stand-in, launches the manifest's launcher activity, lets the main looper run until the app
 * settles, prints each screen reached with its visible texts and each page of the hub, opens the
 * home menu, and saves a PNG of the last screen as target/start-screen.png. -Dstart.token=... starts
 * as the returning user whose login that token is. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        System.out.println("Backend stand-in at " + backend.start());
        try {
            // Without the property, no login is stored before launch.
            String token = System.getProperty("start.token", "");
            if (!token.isEmpty()) AppRun.returningUser(backend, token);
            // The host's part: Robolectric plays the app's raw sounds once told their length.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

            Context app = RuntimeEnvironment.getApplication();
            // The launch intent comes from the manifest, so the same activity starts as from a
            // device's launcher.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            print(screen);
            Activity next;
            // Screens are followed until one starts nothing within 8 s; the popup over the hub is
            // passed over and the hub resumed.
            while ((next = AppRun.follow(screen, 8000, true)) != null) {
                screen = next;
                print(screen);
            }
            ViewPager pager = screen.findViewById(R.id.main_view_pager);
            // pager is null when the last screen is not the hub; then no pages are printed.
            for (int i = 0; pager != null && i < pager.getAdapter().getCount(); i++) {
                pager.setCurrentItem(i, false);
                AppRun.until(() -> false, 1500);
                // The tag is the one FragmentPagerAdapter gives its fragments:
                // android:switcher:<pager id>:<position>.
                System.out.println("Page " + pager.getAdapter().getPageTitle(i) + ": " + texts(((FragmentActivity) screen).getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.main_view_pager + ":" + i).getView()));
            }
            DrawerLayout drawer = screen.findViewById(R.id.main_drawer);
            if (drawer != null) {
                // Opened without animation, because nothing here drives the drawer's slide.
                drawer.openDrawer(GravityCompat.START, false);
                AppRun.until(() -> false, 500);
                System.out.println("Home menu: " + texts(screen.findViewById(R.id.main_home_menu)));
            }
            save(screen.getWindow().getDecorView(), new File("target/start-screen.png"));
        } finally {
            backend.stop();
        }
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " " + texts(screen.getWindow().getDecorView()));
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Hidden views and their children are left out, so only what a user would see is printed.
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static void save(View view, File file) throws Exception {
        // Needs a laid-out view; the NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
