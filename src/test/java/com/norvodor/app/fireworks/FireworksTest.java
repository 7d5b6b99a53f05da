/*
 * Runs the Fireworks page of MainActivity against the backend's game server, with short betting,
 * blocking and ended phases so rounds pass quickly. Each test reaches MainActivity through
 * SplashActivity, selects the fifth tab and takes the FireworksFragment's view. Bets and cash-outs
 * are checked both against the page's texts and against the backend's account GP. Round state is
 * polled from game.round() for CREATE, IN_PROGRESS and ENDED, so the long waits depend on that
 * cycle's timing.
 */
package com.norvodor.app.fireworks;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norvodor.app.AppRun;
import com.norvodor.app.R;
import com.norvodor.app.SplashActivity;
import com.norvodor.app.activity.main.MainActivity;
import com.norvodor.app.activity.main.chatroom.FireworksFragment;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.model.User;
import com.norvodor.app.util.SystemUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;
import standin.FireworksServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Fireworks game, MainActivity's fifth page, against the stand-in's game server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FireworksTest {
    private final BackendStandIn backend = new BackendStandIn();
    /**
     * The game server the backend runs. Its timing fields are changed in startBackend after start.
     */
    private final FireworksServer game = backend.fireworks;
    /**
     * Set by openFireworks. selectPage and shown read it, so they only work after openFireworks
     * has run.
     */
    private MainActivity main;

    @Before
    public void startBackend() throws Exception {
        backend.start();
        AppSettings.clearAuth();
        AppSettings.setFirstLoginDate(SystemUtil.todayStamp());
        AppSettings.setFireworksLastBetting(0);
        // The host plays no sound files: each is taken as a second long, as a device would read it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Phase lengths are in milliseconds: 2 s of betting, 0.3 s of blocking and 0.5 s after the
        // end. Together with a speed of 10, the 30-second waits below cover a round.
        game.bettingMillis = 2000;
        game.blockingMillis = 300;
        game.endedMillis = 500;
        game.speed = 10;
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    /** A returning user: what an earlier login left in the preferences. */
    private static void loggedInBefore(String userId, String token) {
        // Only a token and a user id are stored. The page must load the rest, such as the GP
        // balance, itself.
        AppSettings.setAuthToken(token);
        AppSettings.setUserInfo(new User(userId, ""));
    }

    private View openFireworks() {
        // SplashActivity moves on to MainActivity. The cast fails if a different screen is
        // started.
        main = (MainActivity) AppRun.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 8000);
        // Index 4 is the fifth tab.
        return selectPage(4);
    }

    private View selectPage(int position) {
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(position).select();
        // A condition that is never true just runs the looper for the full 300 ms, and the false
        // result is ignored.
        AppRun.until(() -> false, 300);
        // Returns the first FireworksFragment that has a view, or null if none has.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FireworksFragment && f.getView() != null) return f.getView();
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Each shown text becomes its own entry. A view that is not shown is skipped along with
     * everything under it.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown()) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private boolean shown(String text) {
        // Searches the whole window, so a match can come from outside the game page too.
        return texts(main.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }

    private static String crashText(FireworksServer.Round r) {
        // Crash points are in hundredths: 350 shows as 3.50Km, while 100 or less shows as 불발.
        return r.crashPoint > 100 ? String.format("%.2fKm", r.crashPoint / 100f) : "불발";
    }

    /** Waits for a round to end and for the 기록 tab to show it at the top; returns the round. */
    private FireworksServer.Round endedRound(View page) {
        ((TabLayout) page.findViewById(R.id.tab)).getTabAt(1).select();
        FireworksServer.Round[] ended = new FireworksServer.Round[1];
        // Waits up to 30 s for the server's current round to reach ENDED, keeping that round for
        // the checks below.
        assertTrue(AppRun.until(() -> "ENDED".equals((ended[0] = game.round()).state), 30000));
        RecyclerView list = page.findViewById(R.id.content_recycler);
        // The history list's top row must name that round's id.
        assertTrue(AppRun.until(() -> list.getChildCount() > 0 && texts(list.getChildAt(0)).contains(ended[0].roundId + "회차"), 5000));
        // The top row's crash text must match the server's crash point, formatted as crashText
        // does.
        assertEquals(crashText(ended[0]), text(list.getChildAt(0), R.id.item_fireworks_crash_rate));
        return ended[0];
    }

    private static Rect onScreen(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        // Bounds in screen coordinates, so views with different parents can be compared.
        return new Rect(xy[0], xy[1], xy[0] + view.getWidth(), xy[1] + view.getHeight());
    }

    private Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void guestWatchesRoundsEndInTheGameHistory() {
        View page = openFireworks();
        // The bet button enabling marks an open betting phase. A guest's balance shows as 0.
        assertTrue(AppRun.until(() -> page.findViewById(R.id.fireworks_betting_button).isEnabled(), 10000));
        assertEquals("내 GP 0", text(page, R.id.betting_gp_total));
        endedRound(page);
    }

    @Test
    public void certifiedUserBetsAndCashesOutAtThePointReached() {
        loggedInBefore("u1001", "seed-token-tester");
        View page = openFireworks();
        // The seeded balance for u1001 shows as 20,000 once the page has loaded the account.
        assertTrue(AppRun.until(() -> text(page, R.id.betting_gp_total).equals("내 GP 20,000"), 10000));
        // A round whose fireworks fly past 3.00 (and not for long), so the cash-out comes before the crash.
        View bet = page.findViewById(R.id.fireworks_betting_button), cashOut = page.findViewById(R.id.fireworks_cashout_button);
        // Crash points of 300 to 2000 mean 3.00 to 20.00. Rounds outside that range, or past
        // betting, are waited out for up to 180 s.
        assertTrue(AppRun.until(() -> "CREATE".equals(game.round().state) && game.round().crashPoint >= 300 && game.round().crashPoint <= 2000 && bet.isEnabled(), 180000));
        FireworksServer.Round round = game.round();
        AppRun.click(page.findViewById(R.id.betting_gp_1000));
        assertEquals("1,000", text(page, R.id.betting_gp_edittext));
        AppRun.click(bet);
        // Betting takes the 1,000 from both the page and the backend: 20,000 - 1,000 = 19,000.
        assertTrue(AppRun.until(() -> text(page, R.id.betting_gp_total).equals("내 GP 19,000"), 5000));
        assertEquals(19000, backend.account("u1001").gp);

        assertTrue(AppRun.until(() -> "IN_PROGRESS".equals(round.state) && cashOut.isEnabled(), 10000));
        // Waits 300 ms of looper time into the flight before cashing out.
        AppRun.until(() -> false, 300);
        AppRun.click(cashOut);
        assertTrue(AppRun.until(() -> shown("Km"), 5000));
        assertTrue(AppRun.until(() -> "ENDED".equals(round.state), 30000));
        assertTrue(AppRun.until(() -> shown("GP를 받았습니다."), 5000));
        long gp = backend.account("u1001").gp;
        // The final GP is 19,000 plus the 1,000 bet times the point reached, so these bounds mean
        // a cash-out above 1.00 and below 3.00. At 1.50, for example, it would be 20,500.
        assertTrue(gp > 20000 && gp < 20000 + 2000);
        assertTrue(AppRun.until(() -> text(page, R.id.betting_gp_total).equals(String.format("내 GP %,d", gp)), 5000));

        // Back on the page later, the best profit is the ranking.
        selectPage(0);
        // After leaving for the first tab and coming back, the ranking shows this round and its
        // profit. The profit is the final GP minus the 19,000 left after betting.
        View again = selectPage(4);
        assertTrue(AppRun.until(() -> again.findViewById(R.id.btn_ranking).getVisibility() == View.VISIBLE, 10000));
        AppRun.click(again.findViewById(R.id.btn_ranking));
        assertEquals("테스터 - " + round.roundId + "회차", text(latestDialog().getWindow().getDecorView(), R.id.dialog_ranking_nick));
        assertEquals(String.format("%,d GP", gp - 19000), text(latestDialog().getWindow().getDecorView(), R.id.dialog_ranking_reward_gp));
    }

    @Test
    public void hashCheckGivesTheRoundsCrashPointFromItsSeed() {
        View page = openFireworks();
        FireworksServer.Round round = endedRound(page);
        AppRun.click(((RecyclerView) page.findViewById(R.id.content_recycler)).getChildAt(0).findViewById(R.id.item_fireworks_hash_btn));
        View sheet = latestDialog().getWindow().getDecorView();
        // The hash sheet starts out showing the round's seed.
        assertEquals(round.seed, text(sheet, R.id.dialog_fireworks_hash_value));
        AppRun.click(sheet.findViewById(R.id.dialog_fireworks_hash_search));
        assertTrue(AppRun.until(() -> !text(sheet, R.id.dialog_fireworks_hash_rate).isEmpty(), 5000));
        // Searching turns the seed into a rate that must equal the crash point as two decimals,
        // e.g. 350 gives 3.50.
        assertEquals(String.format("%.2f", round.crashPoint / 100f), text(sheet, R.id.dialog_fireworks_hash_rate));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void gameChatGoesThroughTheFireworksLobby() {
        loggedInBefore("u1001", "seed-token-tester");
        View page = openFireworks();
        // This text appears once the page's chat has joined the game's lobby.
        assertTrue(AppRun.until(() -> shown("불꽃놀이 방에 들어왔습니다."), 10000));
        // On a small screen the betting panel covers none of the game view, the page's tabs and the chat input.
        View panel = page.findViewById(R.id.fireworks_betting_layout);
        assertTrue(panel.isShown());
        // Each view must be shown, lie inside the page's bounds and not overlap the betting panel.
        // The resource name labels any failure.
        for (int id : new int[]{R.id.game_view, R.id.tab, R.id.chat_message_input_edit_text}) {
            View v = page.findViewById(id);
            assertTrue(main.getResources().getResourceEntryName(id), v.isShown()
                    && onScreen(page).contains(onScreen(v)) && !Rect.intersects(onScreen(panel), onScreen(v)));
        }
        ((EditText) page.findViewById(R.id.chat_message_input_edit_text)).setText("불꽃 구경 왔어요");
        AppRun.click(page.findViewById(R.id.chat_message_send_button));
        // Chat rows read nick : text, and the nick here is the tester account's.
        assertTrue(AppRun.until(() -> texts(page.findViewById(R.id.chat_recycler)).contains("테스터 : 불꽃 구경 왔어요"), 5000));
    }

    @Test
    public void maintenanceShowsTheBannerUntilItEnds() {
        View page = openFireworks();
        assertTrue(AppRun.until(() -> page.findViewById(R.id.fireworks_betting_button).isEnabled(), 10000));
        // Maintenance lasting 3000 ms, started while betting is open.
        game.startMaintenance(3000);
        assertTrue(AppRun.until(() -> page.findViewById(R.id.game_stop_layout).getVisibility() == View.VISIBLE, 10000));
        // The banner shows a start stamp as yyyy-MM-dd HH:mm:ss, then ~ and an end.
        assertTrue(text(page, R.id.game_stop_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ~ .+"));
        assertEquals(View.GONE, page.findViewById(R.id.fireworks_betting_layout).getVisibility());
        // Once maintenance is over, the banner hides and the betting panel and button return.
        assertTrue(AppRun.until(() -> page.findViewById(R.id.game_stop_layout).getVisibility() == View.GONE, 10000));
        assertEquals(View.VISIBLE, page.findViewById(R.id.fireworks_betting_layout).getVisibility());
        assertTrue(AppRun.until(() -> page.findViewById(R.id.fireworks_betting_button).isEnabled(), 10000));
    }

    @Test
    public void bettingNeedsALoginThenACertifiedAccount() {
        View page = openFireworks();
        assertTrue(AppRun.until(() -> page.findViewById(R.id.fireworks_betting_button).isEnabled(), 10000));
        AppRun.click(page.findViewById(R.id.fireworks_betting_button));
        // A guest pressing bet gets the login alert.
        assertEquals(main.getString(R.string.app_alert_login), text(latestDialog().getWindow().getDecorView(), android.R.id.message));

        // With no second password on u1002, the chip tap below is refused with the
        // phone-certification alert.
        backend.account("u1002").secondPassword = null;
        loggedInBefore("u1002", "seed-token-friend");
        // openFireworks replaces main with a new screen, so latestDialog and main below refer to
        // the second one.
        View friends = openFireworks();
        assertTrue(AppRun.until(() -> text(friends, R.id.betting_gp_total).equals("내 GP 500"), 10000));
        AppRun.click(friends.findViewById(R.id.betting_gp_1000));
        assertEquals(main.getString(R.string.certified_phone), text(latestDialog().getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void aBetOverTheBalanceIsRefusedAndAnUncashedBetIsLost() {
        loggedInBefore("u1001", "seed-token-tester");
        View page = openFireworks();
        assertTrue(AppRun.until(() -> text(page, R.id.betting_gp_total).equals("내 GP 20,000"), 10000));
        AppRun.click(page.findViewById(R.id.betting_gp_100000));
        // The 100,000 chip is over the 20,000 balance, so it is refused and the amount stays at 0.
        assertTrue(AppRun.until(() -> shown("GP가 부족합니다."), 2000));
        assertEquals("0", text(page, R.id.betting_gp_edittext));

        // The 1,000 chip is set before waiting for the betting phase, so the amount is ready when
        // the button enables.
        AppRun.click(page.findViewById(R.id.betting_gp_1000));
        assertTrue(AppRun.until(() -> "CREATE".equals(game.round().state) && page.findViewById(R.id.fireworks_betting_button).isEnabled(), 30000));
        FireworksServer.Round round = game.round();
        AppRun.click(page.findViewById(R.id.fireworks_betting_button));
        // Without a cash-out, the round ends with the not-cashed message and the 1,000 is not paid
        // back.
        assertTrue(AppRun.until(() -> "ENDED".equals(round.state) && shown("내리지 못했습니다."), 30000));
        assertEquals(19000, backend.account("u1001").gp);
        assertEquals("내 GP 19,000", text(page, R.id.betting_gp_total));
    }
}
