/*
 * Backs one RecyclerView with three separate lists (betting users, the user's own histories and
 * game histories) and shows only the one picked by currentType; a fourth type, GAME_CHATTING,
 * shows no rows. setHistoryType maps the caller's integer codes to that type. Each mutator edits
 * its list, then calls notifyDataSetChanged only when that list is the one on screen. Every row
 * has the same view type and header id, so the sticky-header library draws one header whose layout
 * also follows currentType. An empty list still yields one row, which binds as a blank
 * placeholder.
 */
package com.norvodor.app.activity.main.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvodor.app.R;
import com.norvodor.app.model.FireworksBettingUser;
import com.norvodor.app.model.FireworksGameHistory;
import com.norvodor.app.model.FireworksUserHistory;
import com.norvodor.app.util.FormatUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter {

    /**
     * Each constant's value is used both as the row view type and as the sticky header id, so the
     * four values must stay distinct.
     */
    public enum HistoryType {
        MY_HISTORY(3),
        GAME_CHATTING(2),
        GAME_HISTORY(1),
        BETTING_HISTORY(0);

        private final int value;
        HistoryType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Caller-supplied codes that setHistoryType matches against; the constructor always overwrites
     * these defaults.
     */
    private int bettingType = 0;
    private int gameHistoryType = 1;
    private int gameChattingType = 2;
    private int myHistoryType = 3;

    /**
     * Crash-rate text colors, resolved once in the constructor and used by both history holders.
     */
    private final int blueColor;
    private final int redColor;

    /**
     * Decides which list getItemCount, the row holders and the header follow; it is set only
     * through setHistoryType.
     */
    private HistoryType currentType;
    private final LayoutInflater inflater;
    /**
     * Each list is kept while another type is shown, so switching back with setHistoryType
     * redisplays its stored contents.
     */
    private ArrayList<FireworksBettingUser> bettingUsers;
    private ArrayList<FireworksUserHistory> myHistories;
    private ArrayList<FireworksGameHistory> gameHistories;
    /**
     * Passed to each BettingUserHolder.bind, where it picks the color of rows that have no reward.
     */
    private boolean highlightSelf;

    /**
     * May be null; the hash button's click handler checks it before calling.
     */
    private final OnHashClickListener hashListener;

    public interface OnHashClickListener{
        void onHashClick(long roundId, String hash);
    }


    /**
     * The codes are stored before setHistoryType runs, because it compares against them; notify is
     * false since the adapter cannot be attached to a RecyclerView while it is still being
     * constructed.
     */
    public HistoryAdapter(Context context, int initType, OnHashClickListener hashClickListener, int bettingType, int gameHistoryType, int gameChattingType, int myHistoryType) {
        this.gameHistoryType = gameHistoryType;
        this.bettingType = bettingType;
        this.myHistoryType = myHistoryType;
        this.gameChattingType = gameChattingType;
        inflater = LayoutInflater.from(context);
        bettingUsers = new ArrayList<>();
        myHistories = new ArrayList<>();
        gameHistories = new ArrayList<>();
        hashListener = hashClickListener;
        setHistoryType(initType, false);

        blueColor = ContextCompat.getColor(context, R.color.color_00a8ff);
        redColor = ContextCompat.getColor(context, R.color.color_ff195a);
    }

    /**
     * Checks the codes in order, so if two codes are equal the earlier type wins, and a value
     * matching none of them leaves currentType unchanged. Pass notify true to redraw with the
     * newly selected list.
     */
    public void setHistoryType(int type, boolean notify) {
        if (type == bettingType)
            currentType = HistoryType.BETTING_HISTORY;
        else if (type == gameHistoryType)
            currentType = HistoryType.GAME_HISTORY;
        else if (type == gameChattingType)
            currentType = HistoryType.GAME_CHATTING;
        else if (type == myHistoryType)
            currentType = HistoryType.MY_HISTORY;
        if (notify)
            notifyDataSetChanged();
    }

    /**
     * Empties all three lists and redraws the visible one; the others show as empty when later
     * selected with notify.
     */
    public void clearAll() {
        bettingUsers.clear();
        myHistories.clear();
        gameHistories.clear();
        notifyIfType(currentType);
    }

    /**
     * An entry is a duplicate when its roundId matches, ignoring gameId and subRoundId. New
     * entries go to the front, and a duplicate returns without a redraw. This method does not cap
     * the list, but getItemCount shows at most 100 rows.
     */
    public void addMyHistory(FireworksUserHistory history) {
        boolean isDuplicated = false;
        for (FireworksUserHistory h : myHistories)
            if (h.getRoundId() == history.getRoundId()) {
                isDuplicated = true;
                break;
            }
        if (!isDuplicated)
            myHistories.add(0, history);
        else
            return;
        notifyIfType(HistoryType.MY_HISTORY);
    }

    /**
     * Marks only the first entry matching all three ids as cancelled. It redraws whenever
     * MY_HISTORY is shown, even if nothing matched.
     */
    public void cancelMyHistory(long gameId, long roundId, int subRoundId) {
        for (FireworksUserHistory h : myHistories)
            if (h.getGameId() == gameId && h.getRoundId() == roundId && h.getSubRoundId() == subRoundId) {
                h.setBetResult(FireworksUserHistory.BetResultStatus.CANCEL);
                break;
            }
        notifyIfType(HistoryType.MY_HISTORY);
    }

    /**
     * Keeps the caller's list object rather than a copy, so later changes to it, including
     * clearBettingUsers, act on that same object. Returns true only when betting users are on
     * screen and a redraw was triggered.
     */
    public boolean setBettingUsers(ArrayList<FireworksBettingUser> users, boolean highlightSelf) {
        bettingUsers = users;
        this.highlightSelf = highlightSelf;
        return notifyIfType(HistoryType.BETTING_HISTORY);
    }

    /**
     * Clears the list object last passed to setBettingUsers.
     */
    public void clearBettingUsers() {
        bettingUsers.clear();
        notifyIfType(HistoryType.BETTING_HISTORY);
    }

    /**
     * Replaces the list reference without copying; it redraws only if MY_HISTORY is on screen.
     */
    public void setMyHistories(ArrayList<FireworksUserHistory> histories) {
        myHistories = histories;
        notifyIfType(HistoryType.MY_HISTORY);
    }

    /**
     * Replaces the list reference without copying; it redraws only if GAME_HISTORY is on screen.
     */
    public void setGameHistories(ArrayList<FireworksGameHistory> histories) {
        gameHistories = histories;
        notifyIfType(HistoryType.GAME_HISTORY);
    }

    /**
     * Drops the last entry once the list holds 100 or more, and this runs before the duplicate
     * check: a list of 100 becomes 99, then 100 again after the front insert. Duplicates are
     * matched by roundId alone, and a duplicate returns without redrawing.
     */
    public void addGameHistory(FireworksGameHistory history) {
        int size = gameHistories.size();
        if (size >= 100)
            gameHistories.remove(size - 1);
        boolean isDuplicated = false;
        for (FireworksGameHistory h : gameHistories)
            if (h.getRoundId() == history.getRoundId()) {
                isDuplicated = true;
                break;
            }
        if (!isDuplicated)
            gameHistories.add(0, history);
        else
            return;
        notifyIfType(HistoryType.GAME_HISTORY);
    }

    /**
     * Sets the status of the first entry matching all three ids to CANCEL. GameHistoryHolder.bind
     * then draws it with the fixed cancel label and the hash button hidden.
     */
    public void cancelGameHistory(long gameId, long roundId, int subRoundId) {
        for (FireworksGameHistory h : gameHistories)
            if (h.getGameId() == gameId && h.getRoundId() == roundId && h.getSubRoundId() == subRoundId) {
                h.setStatus(FireworksGameHistory.GameStatus.CANCEL);
                break;
            }
        notifyIfType(HistoryType.GAME_HISTORY);
    }

    /**
     * Central redraw gate: it does a full notifyDataSetChanged only when the changed list is the
     * one displayed. The return value lets setBettingUsers report whether that happened.
     */
    private boolean notifyIfType(HistoryType type) {
        if (currentType == type) {
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * All rows share one view type, the current enum value, so onCreateViewHolder builds holders
     * of the matching class after a type switch.
     */
    @Override
    public int getItemViewType(int position) {
        return currentType.getValue();
    }

    /**
     * Picks the header layout from currentType, and GAME_CHATTING gets the betting-user header.
     * ViewHolder is abstract, so each branch uses an empty anonymous subclass.
     */
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        RecyclerView.ViewHolder holder;
        if (currentType == HistoryType.BETTING_HISTORY) {
            View view = inflater.inflate(R.layout.item_betting_user_header, parent, false);
            holder = new RecyclerView.ViewHolder(view) {};
        } else if (currentType == HistoryType.MY_HISTORY) {
            View view = inflater.inflate(R.layout.item_fireworks_user_history_header, parent, false);
            holder = new RecyclerView.ViewHolder(view) {};
        } else  if (currentType == HistoryType.GAME_HISTORY){
            View view = inflater.inflate(R.layout.item_fireworks_game_history_header, parent, false);
            holder = new RecyclerView.ViewHolder(view) {};
        } else {
            View view = inflater.inflate(R.layout.item_betting_user_header, parent, false);
            holder = new RecyclerView.ViewHolder(view) {};
        }

        return holder;
    }

    /**
     * Headers are fixed layouts, so nothing is bound into them.
     */
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position){
    }


    /**
     * The first two branches test viewType and the third tests currentType; they agree because
     * getItemViewType always returns currentType's value. GAME_CHATTING gets a BettingUserHolder,
     * though it has no rows to bind.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == HistoryType.BETTING_HISTORY.getValue()) {
            View view = inflater.inflate(R.layout.item_betting_user, parent, false);
            holder = new BettingUserHolder(view);
        }
        else if (viewType == HistoryType.MY_HISTORY.getValue()) {
            View view = inflater.inflate(R.layout.item_fireworks_user_history, parent, false);
            holder = new UserHistoryHolder(view);
        }
        else  if (currentType == HistoryType.GAME_HISTORY){
            View view = inflater.inflate(R.layout.item_fireworks_game_history, parent, false);
            holder = new GameHistoryHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_betting_user, parent, false);
            holder = new BettingUserHolder(view);
        }
        return holder;
    }

    /**
     * The holder's class decides which list to read. A position past the end of that list, such as
     * the single row of an empty list, is cleared rather than bound, so a reused holder shows no
     * old text.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BettingUserHolder) {
            if (position < bettingUsers.size()) {
                FireworksBettingUser user = bettingUsers.get(position);
                BettingUserHolder h = (BettingUserHolder) holder;
                h.bind(user, highlightSelf);
            }
            else {
                BettingUserHolder h = (BettingUserHolder) holder;
                h.clear();
            }
        } else if (holder instanceof UserHistoryHolder) {
            if (position < myHistories.size()) {
                FireworksUserHistory history = myHistories.get(position);
                UserHistoryHolder h = (UserHistoryHolder) holder;
                h.bind(history);
            }
            else {
                UserHistoryHolder h = (UserHistoryHolder) holder;
                h.clear();
            }
        } else if (holder instanceof GameHistoryHolder) {
            if (position < gameHistories.size()) {
                FireworksGameHistory history = gameHistories.get(position);
                GameHistoryHolder h = (GameHistoryHolder) holder;
                h.bind(history);
            }
            else {
                GameHistoryHolder h = (GameHistoryHolder) holder;
                h.clear();
            }
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Header id: each type returns its enum value, so all rows of a type share one header.
        return currentType.getValue();
    }

    /**
     * An empty list reports one row for the blank placeholder, and long lists are cut off. For
     * example, 150 own histories show 100 rows, 500 game histories show 400, and 0 betting users
     * show 1. The betting list has no cap, and GAME_CHATTING shows no rows.
     */
    @Override
    public int getItemCount() {
        int size;
        switch (currentType) {
            case BETTING_HISTORY:
                size = bettingUsers.size();
                return size == 0 ? 1 : size;
            case MY_HISTORY:
                size = myHistories.size();
                size = size == 0 ? 1 : size;
                size = size > 100 ? 100 : size;
                return size;
            case GAME_HISTORY:
                size = gameHistories.size();
                size = size == 0 ? 1 : size;
                size = size >  400 ? 400 : size;
                return size;
            case GAME_CHATTING:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Row for one betting user: name, cash-out rate, bet amount, and reward with bonus.
     */
    class BettingUserHolder extends RecyclerView.ViewHolder {

        final TextView nameText;
        final TextView rateText;
        final TextView gpText;
        final TextView amountText;
        public BettingUserHolder(View view) {
            super(view);
            nameText = (TextView)view.findViewById(R.id.betting_user_name);
            rateText = (TextView)view.findViewById(R.id.betting_user_rate);
            gpText = (TextView)view.findViewById(R.id.betting_user_gp);
            amountText = (TextView)view.findViewById(R.id.betting_user_amount);
        }

        /**
         * Texts and colors are set on every bind because holders are reused. Cash-out is in
         * hundredths, so 250 prints as 2.50Km, and 0 or less prints a dash. All four texts share
         * one color: color_28ca3a when there is a reward; with no reward, color_28ca3a if the user
         * cashed out, otherwise selfColor.
         */
        public void bind(FireworksBettingUser user, boolean highlightSelf) {
            int color = R.color.color_28ca3a;
            int selfColor = highlightSelf ? R.color.color_e51937 : R.color.color_ff9800;
            nameText.setText(user.getUserName());
            if ( user.getCashOut() > 0)
            rateText.setText(String.format("%.2fKm", user.getCashOut() / 100f));
            else
                rateText.setText("-");
            gpText.setText(FormatUtil.formatNumber(user.getBetAmount()));

            int amountColor = user.getCashOut() > 0 ? R.color.color_28ca3a : selfColor;
            if (user.getRewardAmount() > 0) {
                String mainString = FormatUtil.formatNumber(user.getRewardAmount());
                String subString = "\r\n(B:" + FormatUtil.formatNumber(user.getBonusAmount()) + ")";
                String fullString = mainString + subString;
                SpannableString spanString = new SpannableString(fullString);
                // The bonus part begins right after the reward text. With a main string of length
                // 5 and a sub string of length 10, the smaller grey spans cover 5 to 15.
                int startSpan = fullString.length() - subString.length();
                int endSpan = fullString.length();
                spanString.setSpan(new RelativeSizeSpan(0.8f), startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(inflater.getContext(), R.color.color_999999)), startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                amountText.setText(spanString);
            } else {
                amountText.setText("-");
                color = amountColor;
            }

            nameText.setTextColor(ContextCompat.getColor(inflater.getContext(), color));
            rateText.setTextColor(ContextCompat.getColor(inflater.getContext(), color));
            gpText.setTextColor(ContextCompat.getColor(inflater.getContext(), color));
            amountText.setTextColor(ContextCompat.getColor(inflater.getContext(), color));
        }

        public void clear() {
            nameText.setText("");
            rateText.setText("");
            gpText.setText("");
            amountText.setText("");
        }
    }

    /**
     * Row for one of the user's own bets: date and round, chosen rate, crash rate, stake and
     * reward.
     */
    class UserHistoryHolder extends RecyclerView.ViewHolder {

        final TextView roundText;
        final TextView selectRateText;
        final TextView crashRateText;
        final TextView payText;
        final TextView rewardText;
        public UserHistoryHolder(View view) {
            super(view);

            roundText = (TextView)view.findViewById(R.id.item_fireworks_game_round);
            selectRateText = (TextView)view.findViewById(R.id.item_fireworks_select_rate);
            crashRateText = (TextView)view.findViewById(R.id.item_fireworks_crash_rate);
            payText = (TextView)view.findViewById(R.id.item_fireworks_pay_gp);
            rewardText = (TextView)view.findViewById(R.id.item_fireworks_reward_gp);
        }

        /**
         * Any result other than WIN or LOSE, including null, counts as cancelled. A cancelled bet
         * still shows its reward and rate when its cash-out is positive.
         */
        public void bind(FireworksUserHistory history) {
            boolean isCancel = history.getBetResult() == FireworksUserHistory.BetResultStatus.WIN || history.getBetResult() == FireworksUserHistory.BetResultStatus.LOSE ? false : true;
            if (!isCancel)
                bindResult(history.getBetResult() == FireworksUserHistory.BetResultStatus.WIN, history);
            else
                bindResult(history.getCashOut() > 0, history);
            bindCrashRate(isCancel, history);
            // A new Korean-locale date format is built on every bind. The creation time is
            // converted from FormatUtil.isoDateTimeFormat and placed on a line above the round
            // number and its fixed suffix.
            SimpleDateFormat sdf = new SimpleDateFormat("MM월 dd일", Locale.KOREA);
            String roundText = FormatUtil.convertDateWithFormats(history.getCreateAt(), FormatUtil.isoDateTimeFormat, sdf) + "\r\n" + String.valueOf(history.getRoundId()) + "회차";
            this.roundText.setText(roundText);
            payText.setText(FormatUtil.formatNumber(history.getBetAmount()));
        }

        /**
         * On a win, shows the profit with its bonus in the same smaller grey style as betting
         * rows, plus the cash-out rate in hundredths; otherwise both fields get dashes.
         */
        private void bindResult(boolean isWin, FireworksUserHistory history) {
            if (isWin) {
                String mainString = FormatUtil.formatNumber(history.getProfit());
                String subString = "\r\n(B:" + FormatUtil.formatNumber(history.getBonus()) + ")";
                String fullString = mainString + subString;
                SpannableString spanString = new SpannableString(fullString);
                int startSpan = fullString.length() - subString.length();
                int endSpan = fullString.length();
                spanString.setSpan(new RelativeSizeSpan(0.8f), startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(inflater.getContext(), R.color.color_999999)), startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                rewardText.setText(spanString);
                selectRateText.setText(String.format("%.2fKm", history.getCashOut() / 100f));
            } else {
                selectRateText.setText("-");
                rewardText.setText("-");
            }
        }

        /**
         * Crash points are hundredths, so 250 prints 2.50Km, while 100 or less gives 1.00 or below
         * and shows the fixed label instead. The color is black when there is no fire color,
         * redColor for exactly RED, and blueColor for any other value.
         */
        private void bindCrashRate(boolean isCancel, FireworksUserHistory history) {
            if (isCancel) {
                crashRateText.setText("무효");
                crashRateText.setTextColor(Color.BLACK);
            } else {
                float crashValue = (float)(history.getCrashPoint() / 100f);
                if (history.getFireColor() == null)
                    crashRateText.setTextColor(Color.BLACK);
                else
                    crashRateText.setTextColor(history.getFireColor().equals("RED")  ? redColor : blueColor);
                if (crashValue > 1f)
                    crashRateText.setText(String.format("%.2fKm", crashValue));
                else
                    crashRateText.setText("불발");
            }
        }

        public void clear() {
            roundText.setText("");
            selectRateText.setText("");
            crashRateText.setText("");
            payText.setText("");
            rewardText.setText("");
        }
    }

    /**
     * Row for one game round: round number, crash rate, and a button that reports the round's
     * seed.
     */
    class GameHistoryHolder extends RecyclerView.ViewHolder {

        final TextView roundText;
        final TextView crashRateText;
        final TextView hashButton;

        /**
         * Set by bind and read when the button is clicked, so a reused holder reports the round it
         * currently shows.
         */
        FireworksGameHistory game;

        public GameHistoryHolder(View view) {
            super(view);

            roundText = (TextView)view.findViewById(R.id.item_fireworks_game_round);
            crashRateText = (TextView)view.findViewById(R.id.item_fireworks_crash_rate);
            hashButton = (TextView)view.findViewById(R.id.item_fireworks_hash_btn);
            // The listener is attached once per holder. It calls through only when the bound game,
            // its odds and the adapter's listener are all non-null.
            hashButton.setOnClickListener(v -> {
                if (game != null && game.getOdds() != null && hashListener != null)
                    hashListener.onHashClick(game.getRoundId(), game.getOdds().getSeed());
            });
        }

        /**
         * Missing odds count as a crash point of 0, which an ENDED round shows as the fixed label.
         * visible is reset to VISIBLE on every bind, so a holder reused after a cancelled round
         * gets its button back. Only CANCEL hides the button, and INVISIBLE keeps its space.
         * Statuses other than ENDED and CANCEL show a black dash.
         */
        public void bind(FireworksGameHistory game) {
            this.game = game;
            long point = game.getOdds() == null ? 0 : game.getOdds().getCrashPoint();
            int visible = View.VISIBLE;
            if (game.getStatus() == FireworksGameHistory.GameStatus.ENDED) {
                float crashRate = point / 100f;
                if (game.getFireColor() == null)
                    crashRateText.setTextColor(Color.BLACK);
                else
                    crashRateText.setTextColor(game.getFireColor().equals("RED") ? redColor : blueColor);
                if (crashRate > 1f)
                    crashRateText.setText(String.format("%.2fKm", point / 100f));
                else
                    crashRateText.setText("불발");
            } else if (game.getStatus() == FireworksGameHistory.GameStatus.CANCEL) {
                crashRateText.setTextColor(Color.BLACK);
                crashRateText.setText("무효");
                visible = View.INVISIBLE;
            } else {
                crashRateText.setTextColor(Color.BLACK);
                crashRateText.setText("-");
            }
            String roundText = String.valueOf(game.getRoundId()) + "회차";
            this.roundText.setText(roundText);
            hashButton.setVisibility(visible);
        }

        /**
         * Blanks only the two texts; the bound game and the button's visibility keep their last
         * values.
         */
        public void clear() {
            roundText.setText("");
            crashRateText.setText("");
        }
    }
}
