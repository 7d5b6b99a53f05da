/*
 * Drives MainActivity against a local backend whose round schedule the test controls. It checks
 * that each game tab plays a round into a history row whose pictures match the backend's drawn
 * result, that each tab's chat relays lines and refuses guests, low chat levels and filtered
 * words, and that a maintenance window appears on every tab. play advances the main looper in 200
 * ms steps with short real sleeps in between, so replies from the backend's threads arrive while
 * the looper's clock moves forward. Choreographer frames are paused, so frames are drawn only as
 * that clock advances. open resets the stored login and app state before each launch, and the
 * @After hook destroys whichever activity is still running.
 */
package com.norvodor.app.games;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norvodor.app.AppRun;
import com.norvodor.app.R;
import com.norvodor.app.activity.main.MainActivity;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.application.AppState;
import com.norvodor.app.manager.connection.GameManager;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.CommonApiManager;
import com.norvodor.app.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game pages, MainActivity's tabs 1-3 (ladder, dari-dari, snail race): a round plays
 * out on the stand-in's clock and its result enters the history; the game's chat channel relays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a tall screen: the chat shows all its lines
public class GamePagesTest {
    /**
     * Set after the first throwaway launch in open, so later calls skip it.
     */
    private static boolean warm;
    private final BackendStandIn backend = new BackendStandIn();
    /**
     * The activity launched last; open and stopBackend destroy it, so a previous MainActivity is
     * torn down before the next one opens.
     */
    private ActivityController<MainActivity> started;

    @Before
    public void startBackend() throws Exception {
        backend.start();
        CommonApiManager.INSTANCE.setLoggedInUpdate(true);
        // Cleared before each test so that no value left over from an earlier test carries into
        // this one.
        AppConfig.ladderCheckStartTime = AppConfig.dariCheckStartTime = AppConfig.snailCheckStartTime = 0;
        // The host plays the pages' sounds (a second each).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Frames come as the clock goes (an animation's redraws would otherwise push the clock on by themselves).
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void stopBackend() throws Exception {
        // Tears down the activity first and stops the backend last, so the activity's requests and
        // channels close while the server is still up.
        if (started != null) started.pause().stop().destroy();
        backend.stop();
    }

    /** Runs the main looper, its clock going ten times as fast as the wall clock (the servers'). */
    private static boolean play(BooleanSupplier condition, long timeoutMillis) {
        // The timeout counts wall-clock milliseconds, while each pass moves the looper's clock by
        // 200 ms and sleeps 20 ms, which gives the ten-to-one pace. A 5000 ms timeout therefore
        // allows at most 250 passes, or up to about 50 s of looper time.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The condition is checked only after each idle step. Callers that pass () -> false
            // just run the clock for the whole timeout.
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false, the same result as a timeout; the
                // interrupt flag is not restored.
                return false;
            }
        }
        return false;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // isShown requires the view and all its ancestors to be visible and attached. EditText and
        // Button are TextViews, so an input box's text is collected too.
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static boolean shows(View view, String text) {
        // A substring match, so a line is found even when it is embedded in a longer row text.
        return texts(view).stream().anyMatch(t -> t.contains(text));
    }

    /**
     * MainActivity as Splash opens it (for a guest, or with a stored login whose user has loaded),
     * with the given game's tab selected. The rounds in play end 12 s after the start: a first start
     * loads the classes beforehand so that it takes little of that, and the app reads the server's
     * clock anew.
     */
    private MainActivity open(String token, String userId, int tab) {
        if (started != null) started.pause().stop().destroy();
        // One launch and teardown loads the classes, so that the timed launch below takes little
        // of the 12 s before the rounds end.
        if (!warm) Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        warm = true;
        AppSettings.clearAuth();
        AppState.currentUser = null;
        AppState.lastRefreshTime = 0;
        backend.rounds.endRoundsIn(12);
        if (token != null) {
            AppSettings.setAuthToken(token);
            // The stored user has only an id and an empty nick; the wait below is for
            // AppState.currentUser, which is filled once the app has loaded that user.
            AppSettings.setUserInfo(new Gson().fromJson("{\"id\":\"" + userId + "\",\"nick\":\"\"}", User.class));
            // These two words are the ones the filtered-word check in
            // gameChatRefusesGuestsLowChatLevelsAndFilteredWords expects to be refused.
            AppSettings.setChatWordFilter("바보,멍청이");
        }
        started = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity main = started.get();
        // For a guest the condition holds after the first pass; with a login it waits up to 5 s
        // for the user to load. The result is not asserted.
        play(() -> token == null || AppState.currentUser != null, 5000);
        // The two 300 ms runs (about 3 s of looper time each) let the hub settle before the tab is
        // selected and let the page load afterwards.
        play(() -> false, 300);
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(tab).select();
        play(() -> false, 300);
        return main;
    }

    private static View page(MainActivity main, int tab) {
        // Builds the tag under which a FragmentPagerAdapter stores the page at this position. If
        // that page has not been created, findFragmentByTag returns null and this line throws.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_view_pager + ":" + tab).getView();
    }

    private static String subtitle(MainActivity main) {
        // String.valueOf turns a null subtitle into "null", so equals in watchRound does not throw
        // before the subtitle is set.
        return String.valueOf(((Toolbar) main.findViewById(R.id.main_toolbar)).getSubtitle());
    }

    private static void say(View page, String line) {
        ((TextView) page.findViewById(R.id.chat_message_input_edit_text)).setText(line);
        AppRun.click(page.findViewById(R.id.chat_message_send_button));
    }

    /** Joins the page's chat and says a line there; the lobby relays it back. */
    private static void chat(View page, String joined) {
        View list = page.findViewById(R.id.content_recycler);
        // The room's entry notice has to appear before sending, or the line could be typed before
        // the channel is joined.
        assertTrue(play(() -> shows(list, joined), 5000));
        say(page, "안녕하세요");
        // The list must show both the line and the text 테스터, checked in the same pass.
        assertTrue(play(() -> shows(list, "테스터") && shows(list, "안녕하세요"), 5000));
    }

    /** Plays until the page's round is over: its countdown shows, then the toolbar tells the round under way. */
    private static void watchRound(MainActivity main, View countDown, String underWay) {
        // A one-element array lets the lambda latch a flag. The |= runs on every pass, so once the
        // countdown has been seen visible, counted stays true after it hides. The round then
        // counts as over only when the subtitle equals underWay in a later pass, or in the same
        // one.
        boolean[] counted = {false};
        assertTrue(play(() -> (counted[0] |= countDown.getVisibility() == View.VISIBLE) && subtitle(main).equals(underWay), 20000));
    }

    /** After the round's run, the page's history tab shows the round's row. */
    private static View historyRow(View page, int dateId, String round) {
        ((TabLayout) page.findViewById(R.id.tab)).getTabAt(1).select();
        RecyclerView history = page.findViewById(R.id.history_recycler);
        View[] row = {null};
        play(() -> {
            // Only rows currently laid out are scanned, not the adapter's whole data, and the date
            // text must equal the round label exactly. play's result is ignored here; the
            // assertNotNull below fails the test if no row matched within 30 s.
            for (int i = 0; i < history.getChildCount(); i++)
                if (((TextView) history.getChildAt(i).findViewById(dateId)).getText().toString().equals(round)) row[0] = history.getChildAt(i);
            return row[0] != null;
        }, 30000);
        assertNotNull(row[0]);
        return row[0];
    }

    private static int image(View row, int id) {
        // Compares which drawable resource the app set on the image, not its pixels.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void gameHistoriesLoadWhileTheHubIsPaused() {
        AppSettings.clearAuth();
        // Created as a guest and paused at once, so the 2 s run below happens while the hub is not
        // resumed; it is assigned to started so stopBackend destroys it.
        started = Robolectric.buildActivity(MainActivity.class).create().start().resume().pause();
        play(() -> false, 2000);
        started.resume();
        // The ladder history must be loaded within 3 s after resuming.
        assertTrue(play(() -> !GameManager.INSTANCE.getLadderHistory().isEmpty(), 3000));
    }

    @Test
    public void ladderRoundPlaysIntoTheHistoryAndItsChatRelays() {
        MainActivity main = open("seed-token-tester", "u1001", 1);
        // Read right after open, so it is the round the page started with; the backend ends it 12
        // s after open reset the schedule.
        int round = backend.rounds.roundInPlay("ladder");
        View page = page(main, 1);
        chat(page, "사다리 방에 들어왔습니다.");

        // If round is 57, the subtitle to wait for is "57" followed by the in-progress suffix.
        watchRound(main, page.findViewById(R.id.game_ladder_count_down), round + "회차 진행 중");
        JsonObject drawn = backend.rounds.lastResult("ladder");
        // The backend's last result must belong to this round, not to an earlier one.
        assertEquals(round, drawn.get("round").getAsInt());
        View row = historyRow(page, R.id.ladder_history_date_text_view, round + "회차");
        // The backend's odd flag picks the expected odd or even picture in the row's third image
        // slot, and its three flag picks the 3 or 4 picture in the second slot.
        assertEquals(drawn.get("odd").getAsBoolean() ? R.drawable.ladder_history_result_odd : R.drawable.ladder_history_result_even,
                image(row, R.id.ladder_history_result_image_view3));
        assertEquals(drawn.get("three").getAsBoolean() ? R.drawable.ladder_history_result_3 : R.drawable.ladder_history_result_4,
                image(row, R.id.ladder_history_result_image_view2));
    }

    @Test
    public void dariRoundPlaysIntoTheHistoryAndItsChatRelays() {
        MainActivity main = open("seed-token-tester", "u1001", 2);
        int round = backend.rounds.roundInPlay("dari");
        View page = page(main, 2);
        chat(page, "다리다리 방에 들어왔습니다.");

        watchRound(main, page.findViewById(R.id.game_dari_count_down), round + "회차 진행 중");
        JsonObject drawn = backend.rounds.lastResult("dari");
        assertEquals(round, drawn.get("round").getAsInt());
        View row = historyRow(page, R.id.dari_history_date_text_view, round + "회차");
        assertEquals(drawn.get("odd").getAsBoolean() ? R.drawable.dari_history_result_odd : R.drawable.dari_history_result_even,
                image(row, R.id.dari_history_result_image_view3));
        // For dari, the left flag picks left or right in the first slot, alongside odd or even in
        // the third.
        assertEquals(drawn.get("left").getAsBoolean() ? R.drawable.dari_history_result_left : R.drawable.dari_history_result_right,
                image(row, R.id.dari_history_result_image_view1));
    }

    @Test
    public void snailRacePlaysIntoTheHistoryAndItsChatRelays() {
        MainActivity main = open("seed-token-tester", "u1001", 3);
        int round = backend.rounds.roundInPlay("racing");
        View page = page(main, 3);
        chat(page, "달팽이 방에 들어왔습니다.");

        watchRound(main, page.findViewById(R.id.game_snail_count_down), round + "회차 경주 중");
        JsonObject drawn = backend.rounds.lastResult("racing");
        assertEquals(round, drawn.get("round").getAsInt());
        // The result's history refetches tell the page nothing; the tab is opened once the round's result has come.
        play(() -> GameManager.INSTANCE.getSnailHistory().stream().anyMatch(h -> String.valueOf(round).equals(h.getRound_no()) && "COMPLETE".equals(h.getState())), 10000);
        View row = historyRow(page, R.id.snail_history_date_text_view, round + "회차");
        // The snails in the order they finished: player n's picture is snail_history_result_n.
        int[] pictures = {R.drawable.snail_history_result_1, R.drawable.snail_history_result_2, R.drawable.snail_history_result_3};
        int[] slots = {R.id.snail_history_result_image_view1, R.id.snail_history_result_image_view2, R.id.snail_history_result_image_view3};
        for (int i = 0; i < 3; i++)
            assertEquals(pictures[drawn.getAsJsonArray("rank").get(i).getAsString().charAt(1) - '1'], image(row, slots[i]));
    }

    @Test
    public void aMaintenanceWindowStopsEachGameAndShowsItsRoundsAndSchedule() {
        // The window runs from one hour before to one hour after the backend's clock, so every
        // game is already stopped when the app opens.
        long from = backend.rounds.now() - 3_600_000L, to = backend.rounds.now() + 3_600_000L;
        for (String game : new String[]{"ladder", "dari", "racing"}) backend.rounds.stop(game, from, to);
        MainActivity main = open(null, null, 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss", Locale.KOREA);
        // Dividing by 1000 and multiplying back drops the milliseconds, to match a format that
        // shows whole seconds; for example 1234567 becomes 1234000. SimpleDateFormat uses the
        // JVM's default time zone, the same one the app uses.
        String schedule = "일정 : " + format.format(new Date(from / 1000 * 1000)) + " ~ " + format.format(new Date(to / 1000 * 1000));
        for (int tab = 1; tab <= 3; tab++) {
            ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(tab).select();
            View page = page(main, tab);
            TextView stop = page.findViewById(R.id.game_stop_time);
            // endsWith, because the text starts with the round range and only ends with the
            // schedule line.
            assertTrue(play(() -> stop.isShown() && stop.getText().toString().endsWith(schedule), 5000));
            // matches must cover the whole text, and .* does not cross line breaks by default, so
            // everything after the CRLF must fit on one line.
            assertTrue(stop.getText().toString().matches("회차 : \\d+회차 ~ \\d+회차\r\n.*"));
        }
    }

    @Test
    public void gameChatRefusesGuestsLowChatLevelsAndFilteredWords() {
        // A guest is opened on the ladder tab.
        View page = page(open(null, null, 1), 1);
        assertTrue(play(() -> shows(page.findViewById(R.id.content_recycler), "사다리 방에 들어왔습니다."), 5000));
        say(page, "안녕하세요");
        assertEquals("로그인이 필요합니다. 로그인 하시겠습니까?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // open destroys the guest's activity and signs in the second seeded account, u1002.
        View low = page(open("seed-token-friend", "u1002", 1), 1);
        View lowList = low.findViewById(R.id.content_recycler);
        assertTrue(play(() -> shows(lowList, "사다리 방에 들어왔습니다."), 5000));
        say(low, "안녕하세요");
        // The refusal arrives as two separate lines in the chat list.
        assertTrue(play(() -> shows(lowList, "지원하지 않는 등급입니다.") && shows(lowList, "등급을 올린 뒤 이용해 주세요."), 5000));

        View member = page(open("seed-token-tester", "u1001", 1), 1);
        View list = member.findViewById(R.id.content_recycler);
        assertTrue(play(() -> shows(list, "사다리 방에 들어왔습니다."), 5000));
        say(member, "이 바보야");
        // The filter reply names the word it matched.
        assertTrue(play(() -> shows(list, "금지어가 있습니다: 바보"), 5000));
        // A clean line from the same member still goes out and comes back, so the refusal does not
        // block the channel.
        say(member, "반가워요");
        assertTrue(play(() -> shows(list, "반가워요"), 5000));
        // Neither refused line reached the lobby: only the last one came back.
        assertFalse(shows(lowList, "안녕하세요") || shows(list, "이 바보야"));
    }
}
