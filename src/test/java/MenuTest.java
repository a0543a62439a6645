import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Jobs reached from the main menu: 9, 15, 18, 19, 23, 24, 25. */
public class MenuTest {
    @Rule
    public TestWatcher shots = Emu.screenshotOnFailure();

    @Before
    public void mainMenu() throws Exception {
        Emu.toMainMenu();
    }

    /** Main-menu entries are counted from the end: Options, About, Exit are the last three. */
    private static void selectFromEnd(int fromEnd) throws Exception {
        int size = ((Integer) Emu.get("GameCanvas", "menuSize")).intValue();
        // the menu reopens on the entry picked last
        for (int i = 0; i < size && Emu.selected() != size - fromEnd; i++)
            Emu.press(Emu.UP);
        assertEquals(size - fromEnd, Emu.selected());
        Emu.press(Emu.FIRE);
    }

    /**
     * Job 23: 2 4 4 6 2 on the main menu turns on cheat mode and shows its message (white text at y 20)
     * over the menu, which stays in sight.
     */
    @Test
    public void cheatCode() throws Exception {
        try {
            Emu.press(50, 52, 52, 54);
            assertEquals(Boolean.FALSE, Emu.get("GameCanvas", "cheatUnlocked"));
            Emu.press(50);
            assertEquals(Boolean.TRUE, Emu.get("GameCanvas", "cheatUnlocked"));
            assertEquals(101, Emu.screenId());
            assertTrue("message drawn", whitePixels(Emu.screen(), 0, 36, 220, 30) > 100);
            assertTrue("the menu under the message, not one colour", colours(Emu.screen(), 80, 416) > 3);
        } finally {
            // the game never turns it off; cheatStep first, as runCheatCode indexes with it while locked
            Emu.set("GameCanvas", "cheatStep", Integer.valueOf(0));
            Emu.set("GameCanvas", "cheatUnlocked", Boolean.FALSE);
        }
    }

    /** Job 24: the secret code 0, 1, 3, 0 on team selection (103) clears the hidden-team lock mask; the teams stay in sight. */
    @Test
    public void secretCodeUnlocksTeams() throws Exception {
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(103);
        try {
            assertEquals(511, ((Integer) Emu.get("GameCanvas", "lockedTeams")).intValue());
            Emu.press(48, 49, 51);
            assertEquals(511, ((Integer) Emu.get("GameCanvas", "lockedTeams")).intValue());
            Emu.press(48);
            assertEquals("all teams unlocked", 0, ((Integer) Emu.get("GameCanvas", "lockedTeams")).intValue());
            // the message lies at y 180, under the team grid (y 120-170), which is not one colour
            assertTrue("teams still shown", colours(Emu.screen(), 240, 340) > 3);
        } finally {
            Emu.set("GameCanvas", "secretUnlocked", Boolean.FALSE);
            Emu.set("GameCanvas", "lockedTeams", Integer.valueOf(511));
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

    /** Distinct colours in the display rows y0..y1-1 (every second pixel). */
    static int colours(BufferedImage img, int y0, int y1) {
        java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
        for (int y = y0; y < y1; y += 2)
            for (int x = 0; x < img.getWidth(); x += 2)
                seen.add(img.getRGB(x, y) & 0xffffff);
        return seen.size();
    }

    /** Job 19: About (119) shows text 194 centred on x 88, its empty fifth line the MIDlet-Version; Fire goes back. */
    @Test
    public void aboutPage() throws Exception {
        selectFromEnd(2);
        Emu.waitForScreen(119);
        pageText(194, true);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(101);
    }

    /** Job 19: Options (120) -> Help (row 4) -> 121 shows text 224 from x 20 -> back to Options -> back to the main menu. */
    @Test
    public void helpPage() throws Exception {
        selectFromEnd(3);
        Emu.waitForScreen(120);
        Emu.press(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(121);
        pageText(224, false);
        Emu.press(Emu.RSK);
        Emu.waitForScreen(120);
        Emu.press(Emu.RSK);
        Emu.waitForScreen(101);
    }

    /**
     * The page's text scrolls up the panel (x 5-171, y 56-158) in lines 15 apart, drawn while y is 60-150.
     * Its lines are the texts table's, wrapped by the game (fitText) where wider than the panel; About fills
     * an empty fifth line with the MIDlet-Version. Each line in sight is white, font 2 high (7), centred on
     * x 88 or from x 20; nothing else in the panel is white.
     */
    static void pageText(final int id, final boolean centred) throws Exception {
        final String[] lines = Emu.onGameThread(new Callable<String>() {
            public String call() throws Exception {
                String text = (String) Emu.call("getString", Integer.valueOf(id));
                int left = centred ? 88 - ((Integer) Emu.call("maxLineWidth", text)).intValue() / 2 : 20;
                return (String) Emu.call("fitText", text, Integer.valueOf(left), Integer.valueOf(173));
            }
        }).split("\\^", -1);
        if (centred && lines[4].length() == 0)
            lines[4] = MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version");
        final boolean[] inText = new boolean[416];
        final int[][] px = new int[1][];
        Emu.waitFor("three lines in sight", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emu.onGameThread(new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        px[0] = Emu.screen().getRGB(0, 0, 352, 416, null, 0, 352);
                        // the frame drew at the scroll before its step of -2
                        int scroll = ((Integer) Emu.get("GameCanvas", "redirectScene")).intValue() + 2, n = 0;
                        java.util.Arrays.fill(inText, false);
                        for (int i = 0; i < lines.length; i++) {
                            int y = scroll + 15 * i;
                            if (y >= 60 && y <= 150 && lines[i].length() > 0) {
                                java.util.Arrays.fill(inText, 2 * y, 2 * y + 14, true);
                                n++;
                            }
                        }
                        return Boolean.valueOf(n >= 3);
                    }
                });
            }
        });
        for (int y = 2 * 57; y < 2 * 157; y++) {
            int l = -1, r = -1;
            for (int x = 12; x < 340; x++)
                if ((px[0][y * 352 + x] & 0xffffff) == 0xffffff) {
                    r = x;
                    if (l < 0)
                        l = x;
                }
            assertEquals("text on display row " + y, inText[y], l >= 0);
            // spaces measure one pixel more than they are drawn
            if (l >= 0)
                assertTrue("row " + y + " from x " + l + " to " + r, centred ? Math.abs(l + r + 1 - 2 * 176) <= 8 : l == 40);
        }
    }

    /** Job 18: left/right toggle names, radar, vibration, sound; leaving Options saves game_sav. */
    @Test
    public void optionsToggleAndSave() throws Exception {
        selectFromEnd(3);
        Emu.waitForScreen(120);
        String[] flags = {"showNames", "radarEnabled", "vibrationOn", "audioReady"};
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

    /**
     * Job 9: on 103 the slot being picked (activeSlot, drawn highlighted) moves to the away side after
     * the home pick, and every visit (also back from 104, after 104 -> 102 -> back) starts on the home side.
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
            Emu.press(Emu.FIRE);
            Emu.waitForScreen(102);
            Emu.press(Emu.RSK);
            Emu.waitForScreen(104);
            Emu.press(Emu.RSK);
            Emu.waitForScreen(103);
            assertEquals("back on the home side", 0, ((Integer) Emu.get("GameCanvas", "activeSlot")).intValue());
            Emu.press(Emu.RSK);
            Emu.waitForScreen(101);
        }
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
        // the loop clears instance only after destroyApp has ended the MIDlet
        Emu.waitFor("the MIDlet to be destroyed and instance cleared", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != midlet && Emu.get("GloftRF07", "instance") == null;
            }
        });
        assertEquals(Boolean.FALSE, Emu.get("GameCanvas", "active"));
    }

    /** The URL of the last platformRequest, which MicroEmulator reports as a message. */
    static volatile String requested;

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                String prefix = "MIDlet requests that the device handle the following URL: ";
                if (text != null && text.startsWith(prefix))
                    requested = text.substring(prefix.length());
            }
        });
    }

    /**
     * Job 25: More Games (132) -> page 4, a list of links -> second row -> 133 -> RSK back -> 133 -> Fire
     * ends the MIDlet and asks the phone to open that row's URL (the JAD's URL-WH-GANG).
     */
    @Test
    public void moreGames() throws Exception {
        selectFromEnd(4);
        Emu.waitForScreen(132);
        Emu.press(Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(133);
        Emu.press(Emu.RSK);
        Emu.waitForScreen(132);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(133);
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        String url = ((MIDlet) midlet).getAppProperty("URL-WH-GANG");
        requested = null;
        Emu.display().keyPressed(Emu.FIRE);
        Emu.display().keyReleased(Emu.FIRE);
        Emu.waitFor("the MIDlet to end and the URL requested", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != midlet && requested != null;
            }
        });
        assertEquals(Boolean.FALSE, Emu.get("GameCanvas", "active"));
        assertEquals("the picked row's URL", url, requested);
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
