import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;

/** Jobs 1 and 2: from a fresh start through the sound question and the title to the main menu. */
public class StartTest {
    @Rule
    public TestWatcher shots = Emu.screenshotOnFailure();

    /** Job 1: logo, loading, sound question (mode 9), title (mode 8), main menu (mode 2, screen 101). */
    @Test
    public void startReachesMainMenu() throws Exception {
        Emu.restart();
        Emu.waitForMode(9);
        Emu.press(Emu.FIRE);
        Emu.waitForMode(8);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(101);
        Emu.frames(3);
        assertTrue("main menu drawn", colours(Emu.screen()) > 4);
    }

    /** Job 2: the question starts on No; 2/8 switch the answer, and the answer is the sound option. */
    @Test
    public void soundAnswerSetsSoundOption() throws Exception {
        Emu.restart();
        Emu.waitForMode(9);
        assertEquals("cursor starts on No", 1, Emu.selected());
        Emu.press(Emu.UP);
        assertEquals(0, Emu.selected());
        Emu.press(Emu.FIRE);
        Emu.waitForMode(8);
        assertEquals("Yes turns sound on", Boolean.TRUE, Emu.get("GameCanvas", "audioReady"));
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(101);
        assertEquals(Boolean.TRUE, Emu.get("GameCanvas", "audioReady"));
    }

    /** Number of distinct colours on a coarse grid of the screen. */
    static int colours(BufferedImage img) {
        java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
        for (int y = 0; y < img.getHeight(); y += 8)
            for (int x = 0; x < img.getWidth(); x += 8)
                seen.add(img.getRGB(x, y) & 0xffffff);
        return seen.size();
    }
}
