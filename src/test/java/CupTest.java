/*
 * Drives the game's cup modes end to end in the shared emulator and checks the rules inside them.
 * It presses keys through Emu and reads or writes the game's static GameCanvas fields by
 * reflection. toDraw and newCup walk from the main menu through the cup setup screens to the draw.
 * playMatch takes the hub into a match whose score LeagueTest.endMatch forces, and afterMatch
 * steps through the result screens. cupProgressRules skips the menus and calls the game's cup
 * logic directly on the event thread. Any step that changes several fields or calls game methods
 * runs inside Emu.onGameThread, so no frame runs halfway through it, and tests that touch saved
 * records put them back in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;

/** Cups (jobs 5, 6, 8, 21, 24) through the menus; each match result is forced (endPeriod). */
public class CupTest {
    /**
     * On failure, saves the last painted screen as target/CupTest.<method>.png.
     */
    @Rule
    public TestWatcher shots = Emu.screenshotOnFailure();

    @Before
    public void mainMenu() throws Exception {
        // If the game is stuck, this restarts it, so each test begins on screen 101 with the
        // cursor on the first entry.
        Emu.toMainMenu();
        // two matches played, so the first match is not the forced tutorial
        Emu.matchesPlayed(2);
    }

    static Object get(String f) throws Exception {
        // Reads any static GameCanvas field by reflection.
        return Emu.get("GameCanvas", f);
    }

    static int geti(String f) throws Exception {
        // Unboxes through Number, so byte, short and int fields all read as int.
        return ((Number) get(f)).intValue();
    }

    static void set(String f, Object v) throws Exception {
        // Writes a static GameCanvas field. Outside onGameThread, the write can fall between the
        // reads of a running frame.
        Emu.set("GameCanvas", f, v);
    }

    /** 101 entry -> 129 row -> 110 New -> 102 -> 103. */
    static void toDraw(int entry, int row) throws Exception {
        // Entry 1 takes one Down from the first menu entry and every other entry takes two, which
        // relies on toMainMenu leaving the cursor at 0.
        Emu.press(entry == 1 ? new int[] {Emu.DOWN} : new int[] {Emu.DOWN, Emu.DOWN});
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(129);
        // row is the number of Down presses on 129. The tests show row 2 under entry 1 giving type
        // 2, and row 0 under entry 2 giving type 3.
        for (int i = 0; i < row; i++)
            Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(110);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(102);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(103);
    }

    /** toDraw, then on 103: Fire picks a team, LSK draws, LSK -> 114. */
    static int newCup(int entry, int row) throws Exception {
        toDraw(entry, row);
        // The team under the cursor before Fire becomes the player's team, and it is checked
        // against indexMap below.
        int team = ((int[]) get("cursorPos"))[0];
        Emu.press(Emu.FIRE);
        // moveDone being true shows that Fire moved to the draw view.
        assertEquals("draw view", Boolean.TRUE, get("moveDone"));
        Emu.press(Emu.LSK);
        Emu.press(Emu.LSK);
        Emu.waitForScreen(114);
        // indexMap maps a slot to a team id. The player's slot must hold the picked team.
        byte[] map = (byte[]) get("indexMap");
        assertEquals("the picked team is the player's slot", team, map[geti("playerTeam")]);
        int cells = geti("competitionSize");
        // Team ids index this array, so any id of 94 or more fails through an exception. Each slot
        // must hold a non-negative team that appears only once.
        boolean[] seen = new boolean[94];
        for (int s = 0; s < cells; s++) {
            assertFalse("slot " + s + " team " + map[s], map[s] < 0 || seen[map[s]]);
            seen[map[s]] = true;
        }
        return team;
    }

    /**
     * Builds the hub's stat-leader tables again from team t's goals 6t, with the player in slot 0, every
     * form 5 and no player ratings: on the second page each team's row keeps the key t, also past the
     * player's slot, and the third page shows 8.05.
     */
    static void statLeaders() throws Exception {
        // Runs on the event thread, so no frame rebuilds the tables between these writes and the
        // build.
        Emu.onGameThread(new Callable<Void>() {
            public Void call() throws Exception {
                byte[][] goals = (byte[][]) get("standings");
                for (int t = 0; t < 16; t++)
                    goals[t][7] = (byte) (6 * t);
                Arrays.fill((byte[]) get("teamForm"), (byte) 5);
                Arrays.fill((short[]) get("squadRatings"), (short) 0);
                // playerTeam is forced to 0 only for the build and then put back, so the running
                // cup keeps the real slot.
                Object player = get("playerTeam");
                set("playerTeam", Integer.valueOf(0));
                Emu.call("buildSortedEntries");
                set("playerTeam", player);
                return null;
            }
        });
        // Only rows whose row[1] has a nonzero high byte are checked, so a row keyed by team 0 is
        // skipped.
        short[][][] tables = (short[][][]) get("sortedEntries");
        for (short[] row : tables[1])
            if (row[1] >> 8 != 0)
                assertEquals("second page, team " + (row[1] >> 8), row[1] >> 8, row[0]);
    }

    /** 114 -> 116 -> 104 -> 107 -> 105 -> LSK: the match, ended with this score -> 106. */
    static void playMatch(int home, int away) throws Exception {
        // Each step waits for its screen before the next key, because a press made during a screen
        // change could be read by the wrong screen.
        Emu.press(Emu.LSK);
        Emu.waitForScreen(116);
        Emu.press(Emu.LSK);
        Emu.waitForScreen(104);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(107);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(105);
        Emu.press(Emu.LSK);
        // Mode 4 means the match is running, and only then can endMatch force the score.
        Emu.waitForMode(4);
        LeagueTest.endMatch(home, away);
    }

    /** 106 -> 115 -> (126 ->) 111, which leads to 114, 112 or 113. */
    static int afterMatch() throws Exception {
        // Fire leaves 106 for 115. The second Fire sometimes shows 126, which needs one more Fire.
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(115);
        Emu.press(Emu.FIRE);
        if (Emu.screenId() == 126)
            Emu.press(Emu.FIRE);
        // Two frames let the next screen settle before its id is returned: 114 is the hub, 112 or
        // 113 comes after the cup.
        Emu.frames(2);
        return Emu.screenId();
    }

    /**
     * Job 5: the draw fills the open slots with random teams from the grid columns listStart to
     * listLength, the last one included: over some draws of the 16-team cup (columns 32-39, 24 teams),
     * each of them is drawn. 103 -> Fire, LSK draws; RSK -> 102 -> Fire -> 103 clears the draw.
     */
    @Test
    public void drawReachesEveryTeam() throws Exception {
        // Stops on 103 without picking a team, so each loop below can redraw freely.
        toDraw(1, 2);
        assertEquals(2, geti("competitionType"));
        byte[][] grid = (byte[][]) get("teamGrid");
        // listLength is used as the last column, inclusive.
        int first = geti("listStart"), last = geti("listLength");
        assertEquals(32, first);
        assertEquals(39, last);
        // Teams are seen across all draws together. Ids come from bytes, so 128 covers every
        // non-negative id.
        boolean[] seen = new boolean[128];
        String missing = "";
        // Up to 30 draws, stopping early once every team in the columns has appeared in at least
        // one draw.
        for (int draw = 0; draw < 30; draw++) {
            Emu.press(Emu.FIRE);
            Emu.press(Emu.LSK);
            // After LSK, emptyCount must equal competitionSize.
            assertEquals("all drawn", geti("competitionSize"), geti("emptyCount"));
            byte[] map = (byte[]) get("indexMap");
            for (int s = 0; s < 16; s++)
                seen[map[s]] = true;
            // missing is rebuilt on each draw, so after the loop it lists only the teams still
            // never drawn.
            missing = "";
            for (int r = 0; r < grid.length; r++)
                for (int c = first; c <= last; c++)
                    if (grid[r][c] != -1 && !seen[grid[r][c]])
                        missing += " " + grid[r][c] + " (row " + r + ", column " + c + ")";
            if (missing.isEmpty())
                break;
            // RSK back to 102 and Fire again give a fresh, empty draw on 103.
            Emu.press(Emu.RSK);
            Emu.waitForScreen(102);
            Emu.press(Emu.FIRE);
            Emu.waitForScreen(103);
        }
        assertEquals("teams never drawn in 30 draws", "", missing);
    }

    /**
     * Jobs 5, 21, 24: the 16-team cup (type 2): draw, groups, QF, SF, final -> 113 and the unlock page;
     * trophy (game_sav) and unlock (lockinfo) stay after a restart.
     */
    @Test
    public void cupToTrophy() throws Exception {
        // Cloned because the game later writes into this same array. Both values are restored in
        // finally.
        final byte[] cups0 = ((byte[]) get("cupWinners")).clone();
        final Object last0 = get("lastSavedCup");
        try {
            int team = newCup(1, 2);
            assertEquals(2, geti("competitionType"));
            assertEquals(16, geti("competitionSize"));
            int screen = 114, matches = 0;
            // round 7 or more, or any screen other than the hub, ends the loop.
            while (screen == 114 && geti("round") < 7) {
                if (geti("round") == 1) {
                    statLeaders();
                    // job 21: '*' cycles the hub's pages: table, three stat-leader pages, table
                    for (int page = 1; page <= 4; page++) {
                        Emu.press(42);
                        // Presses 1 to 4 give pages 1, 2, 3, then 0 again.
                        assertEquals(page % 4, geti("infoPage"));
                        if (page == 3)
                            assertEquals("the first row's form 8.05 in four blocks", 4, MatchTest.letters(Emu.screen(), 2 * 96 + 4, 240, 320, 0xffffff)[0]);
                        Emu.press(Emu.DOWN);
                    }
                }
                // The player wins every match 2-0, so it goes through each round.
                playMatch(2, 0);
                matches++;
                // From round 5 on, Fire stops on 115 so the list can be checked before leaving.
                if (geti("round") >= 5) {
                    // job 21: after a knockout match the round results have no group rows
                    Emu.press(Emu.FIRE);
                    Emu.waitForScreen(115);
                    set("listOffset", Integer.valueOf(0));
                    Emu.frames(2);
                    // listOffset is reset to 0 first, so a value above 100 can only come from the
                    // game's own redraw.
                    assertTrue("knock-out list without group rows", geti("listOffset") > 100);
                    Emu.press(Emu.FIRE);
                    Emu.frames(2);
                    screen = Emu.screenId();
                } else {
                    screen = afterMatch();
                }
            }
            // Six matches means three group games and the quarter-final, semi-final and final.
            assertEquals("3 group matches and 3 knock-out rounds", 6, matches);
            assertEquals(114, screen);
            // the final played: the hub's confirm goes to round 8 and 111 awards the trophy
            Emu.press(Emu.LSK);
            Emu.waitForScreen(113);
            assertEquals(-1, geti("round"));
            // 0x1fe is 510, which is 511 with its lowest bit cleared. finally puts 511 back.
            assertEquals("one hidden team unlocked", 0x1fe, geti("lockedTeams"));
            assertEquals("first hidden team", 44, geti("selectedPlayer"));
            assertEquals(Boolean.TRUE, get("showExtraPage"));
            Emu.press(Emu.FIRE);
            assertEquals("unlock page", Boolean.TRUE, get("extraPageShown"));
            Emu.press(Emu.FIRE);
            Emu.waitForScreen(101);
            byte[] cups = (byte[]) get("cupWinners");
            // cupWinners[4] counts this cup's wins and cupWinners[5] holds the winning team.
            assertEquals(1, cups[4]);
            assertEquals(team, cups[5]);
            // A first value of -1 in the cl_sav2 record means no cup is left to continue.
            assertEquals("the cup is over", -1, MenuTest.record("cl_sav2")[0]);
            Emu.restartKeepingRecords();
            Emu.toMainMenu();
            assertEquals("lockinfo kept", 0x1fe, geti("lockedTeams"));
            assertEquals("trophy kept", team, ((byte[]) get("cupWinners"))[5]);
        } finally {
            // Writes into the game's own cupWinners array in place, then stores the lock state and
            // the game, so later tests start with the original records.
            Emu.onGameThread(new Callable<Void>() {
                public Void call() throws Exception {
                    set("lockedTeams", Integer.valueOf(511));
                    Emu.call("storeLockState", Boolean.TRUE);
                    byte[] cups = (byte[]) get("cupWinners");
                    System.arraycopy(cups0, 0, cups, 0, cups.length);
                    set("lastSavedCup", last0);
                    Emu.call("saveGame", Boolean.TRUE);
                    return null;
                }
            });
        }
    }

    /**
     * Jobs 6 and 8: the two-leg cup (entry 2, type 3). After a group match, a shortcut to the last 16:
     * the first leg, a restart, Continue (129 -> 110 -> 114), the second leg; level on aggregate, the
     * team drawn second goes through on away goals.
     */
    @Test
    public void twoLegCupContinueAndAwayGoals() throws Exception {
        // Entry 2, row 0 opens the two-leg cup, type 3.
        newCup(2, 0);
        assertEquals(3, geti("competitionType"));
        final int slot = geti("playerTeam");
        // Cloned so the check after the restart compares against the draw as it was before.
        byte[] map = ((byte[]) get("indexMap")).clone();
        playMatch(1, 0);
        assertEquals("group first legs: the team listed first plays at home", slot % 2 == 0, get("flipped"));
        assertEquals(114, afterMatch());
        assertEquals(1, geti("round"));
        assertEquals(Boolean.FALSE, get("secondLeg"));
        // shortcut to the last 16: the player is drawn second against the slot next to it
        final int other = slot ^ 1;
        Emu.onGameThread(new Callable<Void>() {
            public Void call() throws Exception {
                byte[] cupBracket = (byte[]) get("cupBracket");
                cupBracket[0] = (byte) other;
                cupBracket[1] = (byte) slot;
                // The other 14 slots fill indices 2 to 15 in order, so the player's tie is the
                // first pair of round 3.
                for (int k = 2, s = 0; k < 16; s++)
                    if (s != slot && s != other)
                        cupBracket[k++] = (byte) s;
                set("round", Integer.valueOf(3));
                // Shows the hub again so it redraws with the rewritten round and bracket.
                Emu.call("setScreen", Integer.valueOf(114));
                return null;
            }
        });
        // first leg away 2-2, second leg at home 1-1: 3-3 on aggregate, 2 away goals to 1
        playMatch(2, 2);
        // flipped is false in the first leg, so the player, drawn second, plays away.
        assertEquals(Boolean.FALSE, get("flipped"));
        assertEquals(114, afterMatch());
        assertEquals(Boolean.TRUE, get("secondLeg"));
        // job 8: the autosave on 114 is continued after a restart
        Emu.restartKeepingRecords();
        Emu.toMainMenu();
        Emu.matchesPlayed(2);
        // Down, Down, Fire opens entry 2. On 110, Down then Fire chooses the second item, where
        // toDraw chose the first with Fire alone.
        Emu.press(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.waitForScreen(129);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(110);
        Emu.press(Emu.DOWN, Emu.FIRE);
        Emu.waitForScreen(114);
        // The autosave must bring back the round, the leg, the player's slot, its team and the
        // group points.
        assertEquals(3, geti("round"));
        assertEquals(Boolean.TRUE, get("secondLeg"));
        assertEquals(slot, geti("playerTeam"));
        assertEquals(map[slot], ((byte[]) get("indexMap"))[slot]);
        // The 1-0 group win gave 3 points in column 1.
        assertEquals("3 points from the group match", 3, ((byte[][]) get("standings"))[slot][1]);
        // A 1-1 home draw gives 3-3 on aggregate. The player scored 2 away goals against 1, so it
        // goes through.
        playMatch(1, 1);
        assertEquals(Boolean.TRUE, get("flipped"));
        assertEquals("through on away goals", 114, afterMatch());
        assertEquals(4, geti("round"));
        assertEquals(Boolean.FALSE, get("eliminated"));
        // The first pair's winner goes to index 16, the start of the next round.
        assertEquals("in the next round's bracket", slot, ((byte[]) get("cupBracket"))[16]);
    }

    /**
     * Cup progress (playCupRound): round robin in groups of four, the top two by points to the
     * bracket, each knock-out round halves the field, the player's result decides elimination.
     */
    @Test
    public void cupProgressRules() throws Exception {
        // Everything runs on the event thread, and the listed fields are put back even when an
        // assertion fails.
        Emu.onGameThread(new Callable<Void>() {
            public Void call() throws Exception {
                String[] kept = {"competitionType", "competitionSize", "groupFormat", "round", "playerTeam", "matchResult", "eliminated"};
                Object[] old = new Object[kept.length];
                for (int i = 0; i < kept.length; i++)
                    old[i] = get(kept[i]);
                try {
                    // Formats 0 and 1 make the bracket start at index 0 or 16 (base = format *
                    // 16).
                    cup(0, 32, 0);
                    cup(2, 16, 1);
                    shootOut();
                } finally {
                    for (int i = 0; i < kept.length; i++)
                        set(kept[i], old[i]);
                }
                return null;
            }
        });
    }

    /** Second leg: first leg 2-1, 1-2 after extra time, then 4 of 5 kicks each: level, sudden death follows. */
    private static void shootOut() throws Exception {
        // These fields are saved because the running game relies on them after the test.
        String[] kept = {"secondLeg", "previousHomeScore", "previousAwayScore", "matchPeriod"};
        Object[] old = new Object[kept.length];
        for (int i = 0; i < kept.length; i++)
            old[i] = get(kept[i]);
        try {
            set("secondLeg", Boolean.TRUE);
            set("previousHomeScore", Integer.valueOf(2));
            set("previousAwayScore", Integer.valueOf(1));
            set("matchPeriod", Integer.valueOf(99));
            // The second-leg goals 1 and 2 each get the 4 scored kicks added, giving 5 and 6.
            LeagueTest.score(1 + 4, 2 + 4);
            Emu.set("GameState", "kickCount", Integer.valueOf(9));
            // nextPenalty is a private static method of GameState, so it is opened by reflection
            // and invoked with no instance.
            Method next = Emu.gameClass("GameState").getDeclaredMethod("nextPenalty");
            next.setAccessible(true);
            next.invoke(null);
            // State 8 means another kick follows, because the shoot-out is still level.
            assertEquals("the next kick, not the end of the shoot-out", 8, ((Integer) Emu.get("GameState", "state")).intValue());
        } finally {
            for (int i = 0; i < kept.length; i++)
                set(kept[i], old[i]);
            // These reset GameState so the running game is not left in the shoot-out.
            Emu.set("GameState", "state", Integer.valueOf(0));
            Emu.set("GameState", "transitioning", Boolean.FALSE);
            Emu.set("GameState", "pendingType", Integer.valueOf(-1));
        }
    }

    /**
     * Plays the three group matchdays and every knock-out round of one cup configuration, then
     * checks standings and bracket. The player is slot 5.
     */
    private static void cup(int type, int cells, int format) throws Exception {
        set("competitionType", Integer.valueOf(type));
        set("competitionSize", Integer.valueOf(cells));
        set("groupFormat", Integer.valueOf(format));
        set("playerTeam", Integer.valueOf(5));
        ((int[]) get("cursorPos"))[0] = 5;
        set("matchResult", Byte.valueOf((byte) 1));
        // resetCup reads the type, size and format set above, so it has to come after them.
        Emu.call("resetCup");
        byte[][] table = (byte[][]) get("standings");
        // t*37 % 40 is evaluated first, and since 37 and 40 share no factor, slots 0 to 31 get
        // distinct values from 50 to 89. For example, t=1 gives 87 and t=2 gives 84.
        for (int t = 0; t < cells; t++)
            table[t][0] = (byte) (50 + t * 37 % 40);
        // Rounds 0 to 2 are the three group matchdays. With matchResult 1, the player must be
        // eliminated after them.
        for (int r = 0; r < 3; r++) {
            set("round", Integer.valueOf(r));
            Emu.call("playCupRound");
        }
        assertEquals("type " + type + ": the player lost its three group matches", Boolean.TRUE, get("eliminated"));
        byte[] cupBracket = (byte[]) get("cupBracket");
        boolean[] in = new boolean[cells];
        for (int t = 0; t < cells; t++) {
            byte[] row = table[t];
            // Columns 2 to 4 must add up to 3 games, and column 1 must equal 3 × column 2 + column
            // 3.
            assertEquals("games of slot " + t, 3, row[2] + row[3] + row[4]);
            assertEquals("points of slot " + t, 3 * row[2] + row[3], row[1]);
        }
        int base = format * 16;
        // The first cells/2 entries from base are the qualifiers, and no slot may appear twice.
        for (int k = 0; k < cells / 2; k++) {
            int s = cupBracket[base + k];
            assertFalse("qualifier " + s, in[s]);
            in[s] = true;
        }
        // Groups are four consecutive slots. Ties are allowed between the weakest qualifier and
        // the best team left out.
        for (int g = 0; g < cells / 4; g++) {
            int q = 0, worstIn = 99, bestOut = -1;
            for (int t = g * 4; t < g * 4 + 4; t++) {
                if (in[t]) {
                    q++;
                    worstIn = Math.min(worstIn, table[t][1]);
                } else
                    bestOut = Math.max(bestOut, table[t][1]);
            }
            assertEquals("two qualifiers in group " + g, 2, q);
            assertTrue("group " + g + " qualifiers by points", worstIn >= bestOut);
        }
        // starts[r - 3] is where round r begins in cupBracket, and starts[r - 2] is where its
        // winners go.
        byte[] starts = (byte[]) get("bracketRoundStarts");
        // The 32-slot cup starts its knock-outs at round 3 and the 16-slot cup at round 4. Both
        // end with the final in round 6.
        for (int r = 3 + format; r < 7; r++) {
            set("round", Integer.valueOf(r));
            // the player first in the round's first pair, winning by matchResult
            set("playerTeam", Integer.valueOf(cupBracket[starts[r - 3]]));
            ((int[]) get("cursorPos"))[0] = cupBracket[starts[r - 3]];
            set("matchResult", Byte.valueOf((byte) (r == 6 ? 1 : 3)));
            Emu.call("playCupRound");
            assertEquals("round " + r, Boolean.valueOf(r == 6), get("eliminated"));
            // Round r has 1 << (6 - r) pairs: round 3 has 8 and round 6 has 1.
            for (int k = 0; k < 1 << (6 - r); k++) {
                int a = cupBracket[starts[r - 3] + 2 * k], b = cupBracket[starts[r - 3] + 2 * k + 1], w = cupBracket[starts[r - 2] + k];
                assertTrue("round " + r + " pair " + k + ": " + a + "-" + b + " won by " + w, a != b && (w == a || w == b));
                // Before the final, matchResult 3 makes the player win the first pair. In round 6,
                // matchResult 1 eliminates the player.
                if (r < 6 && k == 0)
                    assertEquals(a, w);
            }
        }
    }
}
