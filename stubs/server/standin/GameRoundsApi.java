// Part of the backend stand-in (see BackendStandIn): the game server of the ladder, dari-dari and
// snail race games, a plain stand-in. It plays rounds on the stand-in's clock: ladder and snail every
// 300 s, dari every 180 s, numbered from 1 each (Korean) day. Each round's result is drawn with a
// SecureRandom once the round is over (when first asked for) and then kept. It serves the histories
// (the round in play first, as READY, then the last ten results), the last snail race, and each
// game's options: its maintenance window, which a test may set, empty otherwise.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import static standin.BackendStandIn.json;

public final class GameRoundsApi {
    private static final long KST = 9 * 3600_000L;
    private static final String WINDOW = "yyyyMMddHHmmss";
    private final BackendStandIn s;
    private final Random random = new SecureRandom();
    /** Drawn results by game and round (rounds counted from the epoch). */
    private final Map<String, JsonObject> results = new ConcurrentHashMap<>();
    private final Map<String, long[]> stops = new ConcurrentHashMap<>();

    GameRoundsApi(BackendStandIn s) {
        this.s = s;
        s.route("POST", "/named/v1/game/(ladder|dari|racing)/get(?:Ladder|Dari|Snail)History", false, c -> json(history(c.path.group(1))));
        s.route("GET", "/data/games/racing/result.json", false, c -> {
            long round = s.now() / 300_000L - 1;
            JsonObject r = result("racing", round), race = new JsonObject(), record = new JsonObject();
            race.addProperty("reg_dt", format("yyyy-MM-dd HH:mm:ss", round * 300_000L));
            race.addProperty("round", String.valueOf(number(round, 300)));
            race.add("rank", r.get("rank"));
            for (int p = 1; p <= 3; p++) record.add("p" + p, r.get("p" + p));
            race.add("record", record);
            return json(race);
        });
        s.route("GET", "/data/json/(?:games/)?(ladder|dari|racing)/options.json", false, c -> {
            long[] stop = stops.get(c.path.group(1));
            int seconds = seconds(c.path.group(1));
            JsonObject o = new JsonObject();
            o.addProperty("CHK_START_TIME", stop == null ? "" : format(WINDOW, stop[0]));
            o.addProperty("CHK_END_TIME", stop == null ? "" : format(WINDOW, stop[1]));
            o.addProperty("CHK_START_NO", stop == null ? "" : roundId(stop[0] / 1000 / seconds, seconds));
            o.addProperty("CHK_END_NO", stop == null ? "" : roundId(stop[1] / 1000 / seconds, seconds));
            return json(o);
        });
    }

    /** Moves the stand-in's clock so that the rounds in play of all three games end in the given seconds. */
    public void endRoundsIn(int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        s.clockOffset = (900_000L - end % 900_000L) % 900_000L;
    }

    /** The server's time in epoch milliseconds. */
    public long now() {
        return s.now();
    }

    /** Sets a game's ("ladder", "dari" or "racing") maintenance window, in epoch milliseconds. */
    public void stop(String game, long from, long to) {
        stops.put(game, new long[]{from, to});
    }

    /** The round in play of a game ("ladder", "dari" or "racing"): its number of the day. */
    public int roundInPlay(String game) {
        return number(s.now() / 1000 / seconds(game), seconds(game));
    }

    /** The last finished round of a game: its result (left, three, odd; for racing rank) and number. */
    public JsonObject lastResult(String game) {
        long round = s.now() / 1000 / seconds(game) - 1;
        JsonObject r = result(game, round).deepCopy();
        r.addProperty("round", number(round, seconds(game)));
        return r;
    }

    /** A finished round's result, drawn on first call. */
    private JsonObject result(String game, long round) {
        return results.computeIfAbsent(game + round, k -> {
            JsonObject r = new JsonObject();
            boolean left = random.nextBoolean(), three = random.nextBoolean();
            r.addProperty("left", left);
            r.addProperty("three", three);
            // Left with three rungs ends right (even), with four left (odd); from the right the opposite.
            r.addProperty("odd", left != three);
            // Snails: eleven segment times each (the app skips the first); the lowest total wins.
            int[] total = new int[4];
            for (int p = 1; p <= 3; p++) {
                JsonArray times = new JsonArray();
                for (int i = 0; i <= 10; i++) {
                    int t = 1000 + random.nextInt(1500);
                    times.add(t);
                    if (i > 0) total[p] += t;
                }
                r.add("p" + p, times);
                r.addProperty("record" + p, String.format(Locale.ROOT, "%.2f", total[p] / 1000f));
            }
            Integer[] order = {1, 2, 3};
            Arrays.sort(order, Comparator.comparingInt(p -> total[p]));
            JsonArray rank = new JsonArray();
            for (int p : order) rank.add("p" + p);
            r.add("rank", rank);
            return r;
        });
    }

    private static int seconds(String game) {
        return game.equals("dari") ? 180 : 300;
    }

    /** A round's number of the day: 1 for the first round after midnight in Korea. */
    private static int number(long round, int seconds) {
        return (int) ((round * seconds * 1000L + KST) % 86_400_000L / 1000 / seconds) + 1;
    }

    private static String roundId(long round, int seconds) {
        return format("yyyyMMdd", round * seconds * 1000L) + number(round, seconds);
    }

    /** Korean time; the options' window is written in the device's zone, which the app parses it in. */
    private static String format(String pattern, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        if (!pattern.equals(WINDOW)) f.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return f.format(new Date(millis));
    }

    private JsonArray history(String game) {
        int seconds = seconds(game);
        long inPlay = s.now() / 1000 / seconds;
        JsonArray list = new JsonArray();
        for (long round = inPlay; round > inPlay - 11; round--) {
            boolean ready = round == inPlay;
            JsonObject r = ready ? null : result(game, round), item = new JsonObject();
            String number = String.valueOf(number(round, seconds)), date = format("yyyy-MM-dd HH:mm:ss", round * seconds * 1000L);
            boolean left = !ready && r.get("left").getAsBoolean(), three = !ready && r.get("three").getAsBoolean();
            boolean odd = !ready && r.get("odd").getAsBoolean();
            if (game.equals("ladder")) {
                item.addProperty("date", format("yyyyMMdd", round * seconds * 1000L) + "-" + number);
                item.addProperty("start", ready ? "" : left ? "0" : "1");
                item.addProperty("line", ready ? "" : three ? "3" : "4");
                item.addProperty("answer", ready ? "" : odd ? "ODD" : "EVEN");
                item.addProperty("answerString", ready ? "대기중" : odd ? "홀" : "짝");
            } else if (game.equals("dari")) {
                item.addProperty("regDate", date);
                item.addProperty("round", number);
                item.addProperty("start", ready ? "" : left ? "left" : "right");
                item.addProperty("line", ready ? "" : three ? "row3" : "row4");
                item.addProperty("answer", ready ? "" : odd ? "odd" : "even");
                item.addProperty("status", ready ? "READY" : "COMPLETE");
            } else {
                item.addProperty("reg_dt", date);
                item.addProperty("round_no", number);
                item.addProperty("state", ready ? "READY" : "COMPLETE");
                StringBuilder order = new StringBuilder();
                for (int i = 0; !ready && i < 3; i++)
                    order.append(i > 0 ? "," : "").append("PLAYER").append(r.getAsJsonArray("rank").get(i).getAsString().substring(1));
                item.addProperty("result", order.toString());
                for (int p = 1; p <= 3; p++) item.addProperty("player" + p + "_record", ready ? "" : r.get("record" + p).getAsString());
            }
            list.add(item);
        }
        return list;
    }
}
