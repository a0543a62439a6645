import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;

/** Jobs 1 and 2: from a fresh start through the sound question and the title to the main menu. */
public class StartTest {
    @Rule
    public TestWatcher shots = Emu.screenshotOnFailure();

    /**
     * Jobs 1 and 2: logo, loading, sound question (mode 9) on No; Up moves to Yes and Fire turns the sound
     * on; title (mode 8); main menu (mode 2, screen 101), whose six rows show their labels from x 18,
     * the first (selected) gold, the others white or, More Games, orange.
     */
    @Test
    public void startReachesMainMenu() throws Exception {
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
        Emu.frames(3);
        BufferedImage img = Emu.screen();
        for (int row = 0; row < 6; row++) {
            // labels (font 1, 10 high) at y 65 + 19 * row, the selected one a pixel higher
            int y = 2 * (65 + 19 * row) + 4, x = 0;
            while (x < 100 && (img.getRGB(x, y) & 0xffffff) != (row == 0 ? 0xffd700 : row == 5 ? 0xffa400 : 0xffffff))
                x++;
            assertEquals("label of row " + row + " from x 18", 36, x);
        }
    }
}
