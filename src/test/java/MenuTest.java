import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.microemu.MIDletBridge;

/** Jobs reached from the main menu: 3 and 5 (set-up), 9, 15, 18, 19, 23, 25. */
public class MenuTest {
    @Rule
    public TestWatcher shots = Emu.screenshotOnFailure();

    static final String BLOCKED = "calls drawFrame() on its first frame (the pieces' drawHud, bound to the in-match"
            + " overlay): outside a match it reaches drawScore -> drawSmallIcon(fontSheet) with fontSheet null (only"
            + " createTeamIcons makes it, while a match loads): NullPointerException in Painter.drawImage at"
            + " drawSmallIcon <- drawScore <- drawFrame <- renderScreen; paint then keeps painting=true and the game freezes";
    static final String BLOCKED_120 = "blocked: Options screen 120 " + BLOCKED;

    @Before
    public void mainMenu() throws Exception {
        Emu.toMainMenu();
    }

    /** Main-menu entries are counted from the end: Options, About, Exit are the last three. */
    private static void selectFromEnd(int fromEnd) throws Exception {
        int size = ((Integer) Emu.get("GameCanvas", "menuSize")).intValue();
        for (int i = 0; i < fromEnd; i++)
            Emu.press(Emu.UP);
        assertEquals(size - fromEnd, Emu.selected());
        Emu.press(Emu.FIRE);
    }

    /** Job 23: 2 4 4 6 2 on the main menu turns on cheat mode and shows its message (white text at y 20). */
    @Test
    public void cheatCode() throws Exception {
        try {
            Emu.press(50, 52, 52, 54);
            assertEquals(Boolean.FALSE, Emu.get("GameCanvas", "cheatUnlocked"));
            Emu.press(50);
            assertEquals(Boolean.TRUE, Emu.get("GameCanvas", "cheatUnlocked"));
            assertEquals(101, Emu.screenId());
            assertTrue("message drawn", whitePixels(Emu.screen(), 0, 36, 220, 30) > 100);
        } finally {
            // the game never turns it off; cheatStep first, as runCheatCode indexes with it while locked
            Emu.set("GameCanvas", "cheatStep", Integer.valueOf(0));
            Emu.set("GameCanvas", "cheatUnlocked", Boolean.FALSE);
        }
    }

    /** Job 24: the secret code 0, 1, 3, 0 on team selection (103) clears the hidden-team lock mask. */
    @Test
    public void secretCodeUnlocksTeams() throws Exception {
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(103);
        try {
            assertEquals(511, ((Integer) Emu.get("GameCanvas", "keyMask2")).intValue());
            Emu.press(48, 49, 51);
            assertEquals(511, ((Integer) Emu.get("GameCanvas", "keyMask2")).intValue());
            Emu.press(48);
            assertEquals("all teams unlocked", 0, ((Integer) Emu.get("GameCanvas", "keyMask2")).intValue());
        } finally {
            Emu.set("GameCanvas", "secretUnlocked", Boolean.FALSE);
            Emu.set("GameCanvas", "keyMask2", Integer.valueOf(511));
        }
        Emu.press(Emu.RSK);
        Emu.waitForScreen(101);
    }

    static int whitePixels(BufferedImage img, int x0, int y0, int w, int h) {
        int n = 0;
        for (int y = y0; y < y0 + h; y++)
            for (int x = x0; x < x0 + w; x++)
                if ((img.getRGB(x, y) & 0xffffff) == 0xffffff)
                    n++;
        return n;
    }

    /** Job 19: About (119, text 194) and back. */
    @Test
    public void aboutPage() throws Exception {
        selectFromEnd(2);
        Emu.waitForScreen(119);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(101);
    }

    /** Job 19: Options (120) -> Help (row 4) -> 121 -> back to Options -> back to the main menu. */
    @Test
    public void helpPage() throws Exception {
        selectFromEnd(3);
        Emu.waitForScreen(120);
        Emu.press(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(121);
        Emu.press(Emu.RSK);
        Emu.waitForScreen(120);
        Emu.press(Emu.RSK);
        Emu.waitForScreen(101);
    }

    /** Job 18: left/right toggle names, radar, vibration, sound; leaving Options saves game_sav. */
    @Test
    public void optionsToggleAndSave() throws Exception {
        selectFromEnd(3);
        Emu.waitForScreen(120);
        String[] flags = {"hintShown", "hasBadge1", "autoPlay", "audioReady"};
        boolean[] before = new boolean[4];
        for (int i = 0; i < 4; i++) {
            before[i] = ((Boolean) Emu.get("GameCanvas", flags[i])).booleanValue();
            assertEquals(i, Emu.selected());
            Emu.press(Emu.RIGHT);
            assertEquals(flags[i], Boolean.valueOf(!before[i]), Emu.get("GameCanvas", flags[i]));
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.RSK);
        Emu.waitForScreen(101);
        byte[] rec = record("game_sav");
        assertEquals(307, rec.length);
        for (int i = 0; i < 3; i++)
            assertEquals(flags[i] + " saved", before[i] ? 0 : 1, rec[296 + i]);
        // put the options back (through the game, so the record matches again)
        selectFromEnd(3);
        Emu.waitForScreen(120);
        for (int i = 0; i < 4; i++) {
            Emu.press(Emu.LEFT);
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.RSK);
        Emu.waitForScreen(101);
        for (int i = 0; i < 4; i++)
            assertEquals(flags[i], Boolean.valueOf(before[i]), Emu.get("GameCanvas", flags[i]));
    }

    /** Job 3, set-up: Single match -> 103 home team, away team -> 104 kits -> 102 match settings, and back. */
    @Test
    public void singleMatchSetup() throws Exception {
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(103);
        Emu.press(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        Emu.waitForScreen(104);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(102);
        Emu.press(Emu.RSK);
        Emu.waitForScreen(104);
        Emu.press(Emu.RSK);
        Emu.waitForScreen(103);
    }

    /**
     * Job 9: on 103 the slot being picked (activeSlot, drawn highlighted) moves to the away side after
     * the home pick, and every visit (also back from 104) starts on the home side.
     */
    @Test
    public void teamSelectSides() throws Exception {
        for (int visit = 0; visit < 2; visit++) {
            Emu.press(Emu.FIRE);
            Emu.waitForScreen(103);
            assertEquals("home side first", 0, ((Integer) Emu.get("GameCanvas", "activeSlot")).intValue());
            Emu.press(Emu.FIRE);
            assertEquals("then the away side", 1, ((Integer) Emu.get("GameCanvas", "activeSlot")).intValue());
            Emu.press(Emu.RIGHT, Emu.FIRE);
            Emu.waitForScreen(104);
            Emu.press(Emu.RSK);
            Emu.waitForScreen(103);
            assertEquals("back on the home side", 0, ((Integer) Emu.get("GameCanvas", "activeSlot")).intValue());
            Emu.press(Emu.RSK);
            Emu.waitForScreen(101);
        }
    }

    /**
     * Job 5, set-up: Competitions (entry 1) -> 129 first cup -> 110 New -> 102 -> 103 your team -> 114 hub,
     * which saves cl_sav0 -> 116 fixtures -> 104 kits.
     */
    @Test
    public void cupSetup() throws Exception {
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(129);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(110);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(102);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(103);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(114);
        assertEquals(0, ((Integer) Emu.get("GameCanvas", "levelIndex")).intValue());
        assertEquals("round in the saved cup", 0, record("cl_sav0")[0]);
        Emu.press(Emu.LSK);
        Emu.waitForScreen(116);
        Emu.press(Emu.LSK);
        Emu.waitForScreen(104);
    }

    /** Job 15: Exit -> confirm 124 (cursor on No) -> Yes ends the game loop and destroys the MIDlet. */
    @Test
    public void exitGame() throws Exception {
        selectFromEnd(1);
        Emu.waitForScreen(124);
        assertEquals("cursor starts on No", 1, Emu.selected());
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        Emu.press(Emu.UP);
        assertEquals(0, Emu.selected());
        Emu.display().keyPressed(Emu.FIRE);
        Emu.display().keyReleased(Emu.FIRE);
        Emu.waitFor("the MIDlet to be destroyed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        assertEquals(Boolean.FALSE, Emu.get("GameCanvas", "active"));
        assertTrue(((Object) Emu.get("GloftRF07", "instance")) == null);
    }

    /** Job 25: More Games (132) -> a page with a link -> 133 -> RSK back -> 133 -> Fire ends the game to open the URL. */
    @Test
    public void moreGames() throws Exception {
        selectFromEnd(4);
        Emu.waitForScreen(132);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(133);
        Emu.press(Emu.RSK);
        Emu.waitForScreen(132);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(133);
        int page = ((Integer) Emu.get("GameCanvas", "pageIndex")).intValue();
        String url = ((String[]) Emu.get("GameCanvas", "optionStates"))[page];
        assertTrue(url, url.startsWith("http://localhost/"));
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        Emu.display().keyPressed(Emu.FIRE);
        Emu.display().keyReleased(Emu.FIRE);
        Emu.waitFor("the MIDlet to end", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        assertEquals(Boolean.FALSE, Emu.get("GameCanvas", "active"));
    }

    /** A record store's first record, read through the emulator's record store manager. */
    static byte[] record(String name) throws Exception {
        RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore(name, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}
