/*
 * Drives the game's league mode through the emulator harness, reading and writing GameCanvas
 * fields by name. One test walks the menus into a first league match, books the other rounds
 * directly on the game thread, then checks the season's end: table order, promotion and
 * relegation, the trophy, the cleared table and the next season. Another records a trophy, views
 * it in the cabinet before and after a restart, and saves the original records back. A third
 * builds and plays a whole season on the game thread and checks fixtures, points, goal difference
 * and the sort. The last two restore what they change in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;

/**
 * Job 7, a league season played from the main menu, and job 20, the trophy cabinet; the league rules
 * in the running game: the fixture table (buildPairTable), the results of a whole season of simulated
 * rounds (playLeagueRound) and the table order (sortIndices), two divisions of 16.
 */
public class LeagueTest {
    @Rule
    public TestWatcher shots = Emu.screenshotOnFailure();

    @Before
    public void mainMenu() throws Exception {
        Emu.toMainMenu();
    }

    private static Object get(String f) throws Exception {
        return Emu.get("GameCanvas", f);
    }

    private static void set(String f, Object v) throws Exception {
        Emu.set("GameCanvas", f, v);
    }

    /**
     * Only for fields held as an Integer; any other type fails at the cast with a
     * ClassCastException.
     */
    private static int num(String f) throws Exception {
        return ((Integer) get(f)).intValue();
    }

    /** Ends the running match as its second half with this score (endPeriod; mode 5 opens 106). */
    static void endMatch(final int home, final int away) throws Exception {
        // The score, the period and the endPeriod call run together in one task on the game
        // thread. Period 2 marks this as the second half, so the wait below expects screen 106.
        Emu.onGameThread(new Callable<Void>() {
            public Void call() throws Exception {
                score(home, away);
                set("matchPeriod", Integer.valueOf(2));
                Emu.call("endPeriod");
                return null;
            }
        });
        Emu.waitForScreen(106);
    }

    static void score(int home, int away) throws Exception {
        Class<?> team = Emu.gameClass("GameState");
        // score is a field of each team object, which GameState holds as homeTeam and awayTeam.
        team.getField("score").setInt(Emu.get("GameState", "homeTeam"), home);
        team.getField("score").setInt(Emu.get("GameState", "awayTeam"), away);
    }

    /**
     * The keys go first and the wait second, so the screen reached is the one those keys lead to.
     */
    static void keys(int screen, int... keys) throws Exception {
        Emu.press(keys);
        Emu.waitForScreen(screen);
    }

    /**
     * Job 7: League (entry 2) -> 129 -> 110 New -> 123 -> 102 -> 103 (Fire takes a team, Fire puts it in
     * slot 0, LSK draws the rest, LSK) -> 122 -> 114 -> 116 -> 104 -> 107 -> 105 -> match won 3-0 -> 106 ->
     * 122 -> 115 -> 114. Rounds 2-15 are booked as 106 books them (all won); Fire on 114 then ends the
     * season (122): the bottom two of division 1 and the top two of division 2 change places, the champion
     * gets the trophy (113), and 123 leads into the next season.
     */
    @Test
    public void leagueSeason() throws Exception {
        keys(129, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        keys(110, Emu.DOWN, Emu.FIRE);
        assertEquals("league type", 4, num("competitionType"));
        keys(123, Emu.FIRE);
        assertEquals("new league message", 3, num("leaguePhase"));
        keys(102, Emu.FIRE);
        keys(103, Emu.FIRE);
        keys(114, Emu.FIRE, Emu.FIRE, Emu.LSK, Emu.LSK);
        assertEquals("our team in slot 0", 0, num("playerTeam"));
        // Slots 0 to 31 must hold 32 distinct team ids. The check slots[i] >= 0 runs before the
        // index into seen, so a negative byte fails the assertion and does not throw.
        final byte[] slots = (byte[]) get("indexMap");
        boolean[] seen = new boolean[128];
        for (int i = 0; i < 32; i++) {
            assertTrue("slot " + i + " holds team " + slots[i], slots[i] >= 0 && !seen[slots[i]]);
            seen[slots[i]] = true;
        }
        // Kept to check the champion against cups[9] after the season ends.
        int own = slots[0];
        keys(116, Emu.FIRE);
        keys(104, Emu.FIRE);
        keys(107, Emu.FIRE);
        keys(105, Emu.FIRE);
        Emu.press(Emu.LSK);
        MatchTest.matchRuns();
        endMatch(3, 0);
        keys(115, Emu.FIRE);
        byte[][] table = (byte[][]) get("standings");
        // After the 3-0 win, row 0's column 1 holds 3 points.
        assertTrue("round 1 won", num("round") == 1 && table[0][1] == 3);
        keys(114, Emu.FIRE);
        final int[] moved = new int[4];
        // Rounds 2 to 15 are booked as 3-0 wins. With round 1 this makes 15 wins, or 45 points.
        Emu.onGameThread(new Callable<Void>() {
            public Void call() throws Exception {
                for (int r = 2; r <= 15; r++) {
                    score(3, 0);
                    set("matchResult", Byte.valueOf((byte) 3));
                    set("round", Integer.valueOf(r));
                    Emu.call("playLeagueRound");
                }
                // Places 14 and 15 of standingsOrder are division 1's bottom two, and places 16
                // and 17 are division 2's top two. They are mapped to team ids here, before Fire
                // ends the season and slots, the same array as indexMap, is shuffled.
                Emu.call("sortIndices");
                for (int p = 0; p < 4; p++)
                    moved[p] = slots[((byte[]) get("standingsOrder"))[14 + p]];
                return null;
            }
        });
        assertEquals("45 points", 45, table[0][1]);
        keys(113, Emu.FIRE);
        byte[] cups = (byte[]) get("cupWinners");
        assertTrue("champion's trophy", num("leaguePhase") == 1 && cups[8] == 1 && cups[9] == own);
        // After the season end, slots 0 to 15 hold division 1, so the relegated ids must be
        // outside this set and the promoted ids inside it.
        boolean[] top = new boolean[128];
        for (int i = 0; i < 16; i++)
            top[slots[i]] = true;
        assertTrue("relegated teams in division 2", !top[moved[0]] && !top[moved[1]]);
        assertTrue("promoted teams in division 1", top[moved[2]] && top[moved[3]]);
        assertEquals("our team stays in slot 0", 0, ((int[]) get("cursorPos"))[0]);
        // Columns 1 to 4 of every row sum to zero, so the whole table was reset for the new
        // season.
        for (int t = 0; t < 32; t++)
            assertEquals("table cleared", 0, table[t][1] + table[t][2] + table[t][3] + table[t][4]);
        // Up to two Fire presses leave 113 if it is still shown, then the test waits for 123.
        for (int i = 0; i < 2 && Emu.screenId() == 113; i++)
            Emu.press(Emu.FIRE);
        Emu.waitForScreen(123);
        keys(114, Emu.FIRE);
        int opponent = ((int[]) get("cursorPos"))[1];
        // The first opponent must sit in slots 1 to 15, which is our own division.
        assertTrue("next season, first opponent " + opponent, num("round") == 0 && opponent > 0 && opponent < 16);
    }

    /**
     * Job 20: a trophy awarded (recordTrophy, type 5) shows with its winner in Options row 5 ->
     * 125, also after a restart (game_sav); 4/6 browse the six competitions, RSK goes back to 120.
     */
    @Test
    public void trophyCabinet() throws Exception {
        // Copies are taken because the test saves the game, and the finally block writes these
        // values back.
        final byte[] cups0 = ((byte[]) get("cupWinners")).clone();
        final Object last0 = get("lastSavedCup");
        String name = null;
        // The name is the third field of the line that starts with "T;20;". If no line matches,
        // name stays null and the asserts compare against null.
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("src/main/data/teams.txt")))
            if (line.startsWith("T;20;"))
                name = line.split(";")[2];
        Emu.onGameThread(new Callable<Void>() {
            public Void call() throws Exception {
                // cupWinners[10] is cleared, then recordTrophy runs with type 5 and team 20 in our
                // slot 0. The old competition type is put back afterwards. After the restart,
                // cupWinners[10] must read 1.
                Object level0 = get("competitionType");
                ((byte[]) get("cupWinners"))[10] = 0;
                set("competitionType", Integer.valueOf(5));
                ((int[]) get("cursorPos"))[0] = 0;
                ((byte[]) get("indexMap"))[0] = 20;
                Emu.call("recordTrophy");
                set("competitionType", level0);
                return null;
            }
        });
        try {
            // Pass 0 checks the cabinet as recorded. Pass 1 checks it after a restart reloads the
            // records.
            for (int start = 0; start < 2; start++) {
                keys(120, Emu.UP, Emu.UP, Emu.UP, Emu.FIRE);
                keys(125, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
                Emu.frames(2);
                assertEquals("opens on the last trophy", 5, Emu.selected());
                assertEquals("winner shown", name, ((String[]) get("titles"))[0]);
                // From row 5, RIGHT, LEFT, LEFT ends on 4; the next RIGHT returns to 5.
                Emu.press(Emu.RIGHT, Emu.LEFT, Emu.LEFT);
                assertEquals(4, Emu.selected());
                Emu.press(Emu.RIGHT);
                assertEquals("winner shown again", name, ((String[]) get("titles"))[0]);
                keys(120, Emu.RSK);
                keys(101, Emu.RSK);
                if (start == 0) {
                    Emu.restartKeepingRecords();
                    Emu.toMainMenu();
                    assertEquals("trophy read at start (game_sav)", 1, ((byte[]) get("cupWinners"))[10]);
                }
            }
        } finally {
            Emu.onGameThread(new Callable<Void>() {
                public Void call() throws Exception {
                    System.arraycopy(cups0, 0, (byte[]) get("cupWinners"), 0, 12);
                    set("lastSavedCup", last0);
                    // Saving after the restore puts the original records back into storage for
                    // later runs.
                    Emu.call("saveGame", Boolean.TRUE);
                    return null;
                }
            });
        }
    }

    private static int gd(byte[] row) {
        // Reads a signed 16-bit value with byte 5 as the high byte. The low byte is masked so its
        // sign does not spread: bytes -1 and -3 give 0xfffd, which is -3.
        return (short) ((row[5] << 8) | (row[6] & 0xff));
    }

    /** Each pair meets once, in rounds 1..15; points are 3 a win and 1 a draw; the table is sorted. */
    @Test
    public void seasonPointsAndOrder() throws Exception {
        Emu.onGameThread(new Callable<Void>() {
            public Void call() throws Exception {
                // These four fields are overwritten by season(), so they are saved here and
                // restored even if an assertion fails.
                String[] kept = {"competitionType", "competitionSize", "round", "playerTeam"};
                Object[] old = new Object[kept.length];
                for (int i = 0; i < kept.length; i++)
                    old[i] = get(kept[i]);
                try {
                    season();
                } finally {
                    for (int i = 0; i < kept.length; i++)
                        set(kept[i], old[i]);
                }
                return null;
            }
        });
    }

    private static void season() throws Exception {
        set("competitionType", Integer.valueOf(4));
        set("competitionSize", Integer.valueOf(32));
        set("playerTeam", Integer.valueOf(99));
        // pairTable and standings are read only after these three calls.
        Emu.call("allocLeagueTables");
        Emu.call("buildPairTable");
        Emu.call("clearCounts");
        byte[][] table = (byte[][]) get("standings");
        for (int t = 0; t < 32; t++)
            table[t][0] = (byte) (40 + (t % 16) * 3);
        byte[][] pairs = (byte[][]) get("pairTable");
        // For each team, the rounds against its 15 rivals must cover 1 to 15 exactly once, so each
        // team plays once per round.
        for (int i = 0; i < 16; i++) {
            boolean[] used = new boolean[16];
            for (int j = 0; j < 16; j++) {
                if (i == j)
                    continue;
                // Only the upper triangle is read: pairs[smaller][larger].
                int r = i < j ? pairs[i][j] : pairs[j][i];
                assertTrue("round of " + i + "-" + j + " is " + r, r >= 1 && r <= 15 && !used[r]);
                used[r] = true;
            }
        }
        for (int r = 1; r <= 15; r++) {
            set("round", Integer.valueOf(r));
            Emu.call("playLeagueRound");
        }
        for (int div = 0; div < 2; div++) {
            int gdSum = 0;
            for (int t = div * 16; t < div * 16 + 16; t++) {
                byte[] row = table[t];
                assertEquals("games of team " + t, 15, row[2] + row[3] + row[4]);
                assertEquals("points of team " + t, 3 * row[2] + row[3], row[1]);
                // Every goal counts for one team and against another in the same division, so each
                // division's goal differences sum to zero.
                gdSum += gd(row);
            }
            assertEquals("goal difference in division " + div, 0, gdSum);
        }
        Emu.call("sortIndices");
        byte[] order = (byte[]) get("standingsOrder");
        // Places 0 to 15 must hold division 0's teams and places 16 to 31 division 1's, each team
        // once. Within a division, points must not rise down the table, and on equal points the
        // goal difference must not rise.
        for (int div = 0; div < 2; div++) {
            boolean[] seen = new boolean[32];
            for (int p = div * 16; p < div * 16 + 16; p++) {
                int t = order[p];
                assertTrue("place " + p + " holds team " + t, t >= div * 16 && t < div * 16 + 16 && !seen[t]);
                seen[t] = true;
                if (p > div * 16) {
                    byte[] above = table[order[p - 1]], row = table[t];
                    assertTrue("order at place " + p, above[1] > row[1] || above[1] == row[1] && gd(above) >= gd(row));
                }
            }
        }
    }
}
