import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;

/** Jobs 10 (match settings, 102) and 11 (tactics 107, line-up 105), before a match and from Options or pause; the kits (104). */
public class SetupTest {
    @Rule
    public TestWatcher shots = Emu.screenshotOnFailure();

    /** 102's rows 0-6, their value counts and game_sav bytes (packSaveState); row 7 is showNames. */
    static final String[] SETTINGS = {"matchLengthIndex", "difficultyLevel", "drawRule", "timeOfDay", "weather", "stadiumIndex", "skyIndex", "showNames"};
    static final int[] COUNTS = {5, 5, 3, 3, 4, 3, 5};
    static final int[] SAVED_AT = {300, 299, 306, 302, 303, 304, 305, 296};
    /** Colours of the cursor and of the marked player in the line-up list (105). */
    static final int CURSOR = 0xffa400, MARK = 0xff6200;

    private Object[] old = new Object[SETTINGS.length];

    @Before
    public void mainMenu() throws Exception {
        Emu.toMainMenu();
        for (int i = 0; i < old.length; i++)
            old[i] = get(SETTINGS[i]);
    }

    @org.junit.After
    public void restore() throws Exception {
        Emu.onGameThread(new Callable<Void>() {
            public Void call() throws Exception {
                for (int i = 0; i < old.length; i++)
                    Emu.set("GameCanvas", SETTINGS[i], old[i]);
                Emu.call("saveGame", Boolean.TRUE);
                return null;
            }
        });
    }

    static void keys(int screen, int... keys) throws Exception {
        LeagueTest.keys(screen, keys);
    }

    static Object get(String f) throws Exception {
        return Emu.get("GameCanvas", f);
    }

    static int num(String f) throws Exception {
        return ((Integer) get(f)).intValue();
    }

    static int teamNum(String f) throws Exception {
        Object home = Emu.get("GameState", "homeTeam");
        java.lang.reflect.Field field = home.getClass().getDeclaredField(f);
        field.setAccessible(true);
        return field.getInt(home);
    }

    /** Formation names by GameState's formation index: defenders-midfielders-forwards. */
    static final String[] FORMATIONS = {"4-4-2", "4-3-3", "3-5-2", "5-3-2", "4-5-1"};

    /** The side's formation is its descriptions entry, drawn on row y as five letters of colour c centred on x. */
    static void formationShown(String where, int side, int x, int y, int c) throws Exception {
        Object team = ((Object[]) Emu.get("GameState", "teams"))[side];
        assertEquals(where, FORMATIONS[((Integer) MatchTest.field(team, "formation")).intValue()], ((String[]) get("descriptions"))[side]);
        int[] name = MatchTest.letters(Emu.screen(), 2 * y + 4, 2 * x - 80, 2 * x + 80, c);
        assertTrue(where + ": " + name[0] + " letters from x " + name[1] + " to " + name[2], name[0] == 5
                && Math.abs(name[1] + name[2] + 1 - 4 * x) <= 4);
    }

    /** Left of visible line-up row 0-10 (drawn at 2x). */
    static int rowColour(int visible) {
        return Emu.screen().getRGB(60, 2 * (57 + 12 * visible - 1)) & 0xffffff;
    }

    /** Single match: 101 -> 103 home and away team -> 104 -> 102 match settings. */
    static void toSettings() throws Exception {
        keys(103, Emu.FIRE);
        keys(104, Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        keys(102, Emu.FIRE);
    }

    /** LSK on 105 starts the match; the forced tutorial is skipped with RSK. */
    static void startMatch() throws Exception {
        Emu.press(Emu.LSK);
        MatchTest.matchRuns();
        if (num("matchType") == 6) {
            Emu.press(Emu.RSK);
            MatchTest.matchRuns();
        }
    }

    /**
     * Job 10 from a single match: 4/6 set every row of 102; Fire saves them (game_sav) and sets the match
     * length and extra time/penalties; the match loads the chosen stadium and ends a draw without extra time.
     */
    @Test
    public void matchSettingsReachTheMatch() throws Exception {
        int[] want = {1, 3, 1, 1, 2, 1, 2};
        toSettings();
        for (int row = 0; row < COUNTS.length; row++) {
            for (int i = 0; i < COUNTS[row] && num(SETTINGS[row]) != want[row]; i++)
                Emu.press(Emu.RIGHT);
            assertEquals(SETTINGS[row], want[row], num(SETTINGS[row]));
            Emu.press(Emu.DOWN);
        }
        boolean names = !((Boolean) old[7]).booleanValue();
        Emu.press(Emu.RIGHT);
        assertEquals("row 7, names", Boolean.valueOf(names), get("showNames"));
        keys(107, Emu.FIRE);
        int length = ((byte[]) get("matchMinutes"))[1] * 60000;
        assertEquals("match length", length, num("timeLeftMs"));
        assertEquals("no extra time", Boolean.FALSE, get("extraTimeEnabled"));
        assertEquals("no penalties", Boolean.FALSE, get("penaltiesEnabled"));
        byte[] rec = MenuTest.record("game_sav");
        for (int row = 0; row < SETTINGS.length; row++)
            assertEquals(SETTINGS[row] + " saved", row < 7 ? want[row] : names ? 1 : 0, rec[SAVED_AT[row]]);
        keys(105, Emu.FIRE);
        startMatch();
        assertEquals("match length in the match", length, num("timeLeftMs"));
        assertEquals("goal of stadium 1", 0, Emu.gameClass("Level").getField("screenX").getInt(Emu.get("Level", "goal")));
        LeagueTest.endMatch(1, 1);
        keys(101, Emu.FIRE);
    }

    /** Job 10 from Options row 6: 102 shows minutes and difficulty only, LSK does nothing, Fire saves and returns to 120. */
    @Test
    public void matchSettingsFromOptions() throws Exception {
        keys(120, Emu.UP, Emu.UP, Emu.UP, Emu.FIRE);
        keys(102, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.press(Emu.DOWN, Emu.DOWN);
        assertEquals("two rows only", 0, Emu.selected());
        int minutes = (num("matchLengthIndex") + 1) % 5;
        keys(102, Emu.RIGHT, Emu.LSK);
        keys(120, Emu.FIRE);
        assertEquals("minutes saved", minutes, MenuTest.record("game_sav")[300]);
        keys(101, Emu.RSK);
    }

    /** The shirt colour of a side's kit (colour 3 of its kit colour table, which its players are drawn with). */
    static int shirt(int side) throws Exception {
        return ((int[][]) Emu.get("SpriteSheet", "colorTable"))[side][3] & 0xffffff;
    }

    /**
     * Kits (104): the right key puts the away side in its other kit, which it wears in the match. Job 11:
     * tactics (107: formation and its name, preset -> shifts) and line-up (105: cursor and mark drawn, Fire
     * marks, # clears, a second Fire swaps, the list scrolls to the substitutes) before a match, then again
     * from the pause menu; each change is in GameState.homeTeam, the team of the match.
     */
    @Test
    public void tacticsAndLineUp() throws Exception {
        // 103's panels: text 121, then the side's formation in gold; the away panel once the home team is taken
        keys(103, Emu.FIRE);
        formationShown("home panel on 103", 0, 42, 56, 0xffd700);
        Emu.press(Emu.FIRE);
        formationShown("away panel on 103", 1, 42, 98, 0xffd700);
        keys(104, Emu.RIGHT, Emu.FIRE);
        int kit = shirt(1);
        Emu.press(Emu.RIGHT);
        final int away = shirt(1);
        assertTrue("the away side's other kit", away != kit);
        keys(102, Emu.FIRE);
        keys(107, Emu.FIRE);
        int formation = (num("formation") + 1) % 5;
        Emu.press(Emu.RIGHT);
        assertEquals("formation of the team", formation, teamNum("formation"));
        formationShown("formation row on 107", 0, 55, 133, 0);
        Emu.press(Emu.DOWN, Emu.LEFT);
        assertEquals("preset attack", 1, num("tacticPreset"));
        keys(105, Emu.FIRE);
        assertEquals("attack shift", 4, teamNum("attackShift"));
        assertEquals("defence shift", 4, teamNum("defenceShift"));
        String[] names = ((String[][]) get("names"))[0];
        String second = names[1], fourth = names[3];
        Emu.press(Emu.DOWN);
        assertEquals("cursor drawn once the hint is gone", CURSOR, rowColour(0));
        Emu.press(Emu.DOWN, Emu.FIRE, Emu.DOWN);
        assertEquals("marked", 1, num("swapSource"));
        assertEquals("mark drawn", MARK, rowColour(1));
        Emu.press('#');
        assertTrue("mark cleared", num("swapSource") == -1 && rowColour(1) != MARK);
        Emu.press(Emu.UP, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertTrue("swapped", fourth.equals(names[1]) && second.equals(names[3]));
        for (int row = 3; row < 12; row++)
            Emu.press(Emu.DOWN);
        assertEquals("substitute row 12 scrolled into the last visible row", CURSOR, rowColour(10));
        startMatch();
        // open play has the full pause menu
        MatchTest.kickOffFromDialog();
        java.awt.image.BufferedImage img = Emu.screen();
        int worn = 0;
        for (int y = 0; y < 416; y++)
            for (int x = 0; x < 352; x++)
                if ((img.getRGB(x, y) & 0xffffff) == away)
                    worn++;
        assertTrue("away players in that kit: " + worn + " pixels", worn > 100);
        assertEquals("formation in the match", formation, teamNum("formation"));
        assertEquals("attack shift in the match", 4, teamNum("attackShift"));
        assertEquals("line-up in the match", fourth, ((String[][]) get("names"))[0][1]);
        // pause: 93 Resume, 94 Replay, 95 Line-up, 96 Tactics ...
        keys(3, Emu.LSK);
        keys(107, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        keys(3, Emu.RIGHT, Emu.DOWN, Emu.RIGHT, Emu.RSK);
        assertEquals("formation changed in pause", (formation + 1) % 5, teamNum("formation"));
        assertEquals("preset 2 takes the custom shifts in pause", -4, teamNum("attackShift"));
        keys(105, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        keys(3, Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.RSK);
        names = ((String[][]) get("names"))[0];
        assertTrue("swapped back in pause", second.equals(names[1]) && fourth.equals(names[3]));
        Emu.press(Emu.FIRE);
        MatchTest.playsOn();
        LeagueTest.endMatch(1, 0);
        keys(101, Emu.FIRE);
    }
}
