import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;

/**
 * League rules in the running game: the fixture table (buildPairTable), the results of a whole
 * season of simulated rounds (countPairs) and the table order (sortIndices), two divisions of 16.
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

    private static int gd(byte[] row) {
        return (short) ((row[5] << 8) | (row[6] & 0xff));
    }

    /** Each pair meets once, in rounds 1..15; points are 3 a win and 1 a draw; the table is sorted. */
    @Test
    public void seasonPointsAndOrder() throws Exception {
        Emu.onGameThread(new Callable<Void>() {
            public Void call() throws Exception {
                String[] kept = {"levelIndex", "boardCells", "round", "playerTeam"};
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
        set("levelIndex", Integer.valueOf(4));
        set("boardCells", Integer.valueOf(32));
        set("playerTeam", Integer.valueOf(99));
        Emu.call("allocBoard");
        Emu.call("buildPairTable");
        Emu.call("clearCounts");
        byte[][] table = (byte[][]) get("cellFlags");
        for (int t = 0; t < 32; t++)
            table[t][0] = (byte) (40 + (t % 16) * 3);
        byte[][] pairs = (byte[][]) get("pairTable");
        for (int i = 0; i < 16; i++) {
            boolean[] used = new boolean[16];
            for (int j = 0; j < 16; j++) {
                if (i == j)
                    continue;
                int r = i < j ? pairs[i][j] : pairs[j][i];
                assertTrue("round of " + i + "-" + j + " is " + r, r >= 1 && r <= 15 && !used[r]);
                used[r] = true;
            }
        }
        for (int r = 1; r <= 15; r++) {
            set("round", Integer.valueOf(r));
            Emu.call("countPairs");
        }
        for (int div = 0; div < 2; div++) {
            int gdSum = 0;
            for (int t = div * 16; t < div * 16 + 16; t++) {
                byte[] row = table[t];
                assertEquals("games of team " + t, 15, row[2] + row[3] + row[4]);
                assertEquals("points of team " + t, 3 * row[2] + row[3], row[1]);
                gdSum += gd(row);
            }
            assertEquals("goal difference in division " + div, 0, gdSum);
        }
        Emu.call("sortIndices");
        byte[] order = (byte[]) get("cellIndexMap");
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
