import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;

/**
 * Jobs that start a match: 3 (single match), 4 (penalty shoot-out), 16 (training). The next test's
 * Emu.toMainMenu starts the game again if it cannot leave the match with RSK.
 */
public class MatchTest {
    @Rule
    public TestWatcher shots = Emu.screenshotOnFailure();

    @Before
    public void mainMenu() throws Exception {
        Emu.toMainMenu();
    }

    /** Waits for the match (mode 4) and checks that it keeps running: tickCount counts match frames. */
    static void matchRuns() throws Exception {
        Emu.waitFor("the match (mode 4)", 60000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emu.mode() == 4;
            }
        });
        final long start = ((Long) Emu.get("GameCanvas", "tickCount")).longValue();
        Emu.waitFor("20 match frames", 20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Long) Emu.get("GameCanvas", "tickCount")).longValue() >= start + 20;
            }
        });
    }

    /** Whether the last kickOff met the forced tutorial (job 17) and skipped it. */
    static boolean tutorialSkipped;

    /** Job 3 up to open play: a short friendly match with the ball in play (state 0). */
    static void kickOff() throws Exception {
        toOpeningDialog();
        kickOffFromDialog();
    }

    /** Job 3 up to the match's opening dialog. */
    static void toOpeningDialog() throws Exception {
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(103);
        Emu.press(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        Emu.waitForScreen(104);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(102);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(107);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(105);
        // A short match (10 s of play) with neither extra time nor penalties after a draw.
        Emu.set("GameCanvas", "timeLeftMs", Integer.valueOf(10000));
        Emu.set("GameCanvas", "extraTimeEnabled", Boolean.FALSE);
        Emu.set("GameCanvas", "penaltiesEnabled", Boolean.FALSE);
        Emu.press(Emu.LSK);
        matchRuns();
        // Job 17: before two matches are played, the first one is the tutorial (type 6); RSK skips it.
        tutorialSkipped = ((Integer) Emu.get("GameCanvas", "matchType")).intValue() == 6;
        if (tutorialSkipped) {
            Emu.press(Emu.RSK);
            matchRuns();
        }
        assertEquals("normal match", 0, ((Integer) Emu.get("GameCanvas", "matchType")).intValue());
    }

    static void kickOffFromDialog() throws Exception {
        // Fire closes the opening dialog. The cut-scenes before the match follow in turn and Fire skips each:
        // the walk-out (state 11), the line-ups (12), the teams' flags on the pitch (13) and the card show in
        // the stand (14), which holds 60 frames unless a key ends it. The kick-off (state 2) waits for the
        // player's fire once it is ready (sub-phase 6); then the ball is in play (state 0).
        Emu.press(Emu.FIRE);
        for (int state = 11; state <= 14; state++) {
            waitForState(state, 0);
            final long entered = Emu.frames();
            final int wait = state < 14 ? 30 : 5;
            Emu.waitFor("cut-scene " + state + " under way", 10000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return ((Integer) Emu.get("GameState", "timer")).intValue() > wait;
                }
            });
            if (state > 12)
                cellsInView(state);
            Emu.press(Emu.FIRE);
            if (state == 14) {
                waitForState(2, -1);
                assertTrue("14 ended by the key", Emu.frames() - entered < 50);
            }
        }
        waitForState(2, 6);
        Emu.press(Emu.FIRE);
        waitForState(0, -1);
    }

    /** Job 3: 101 -> 103 -> 104 -> 102 -> 107 tactics -> 105 line-up -> LSK starts the match (modes 6, 3, 4). */
    @Test
    public void singleMatch() throws Exception {
        // no match played yet, so job 17's tutorial comes first; 102's weather row is on cloudy (1), saved with it
        Object weather = Emu.get("GameCanvas", "weather");
        Emu.set("GameCanvas", "weather", Integer.valueOf(1));
        Emu.matchesPlayed(0);
        toOpeningDialog();
        assertTrue("tutorial first", tutorialSkipped);
        // behind the opening dialog the clouds' particles drift over the pitch
        assertEquals(Boolean.TRUE, Emu.get("GameState", "dialogOpen"));
        java.util.Set<Integer> dots = dots(Emu.screen());
        Emu.frames(2);
        java.util.Set<Integer> later = dots(Emu.screen());
        assertTrue("particles drawn: " + dots.size() + ", " + later.size(), dots.size() > 20 && later.size() > 20);
        assertTrue("particles moving", !dots.equals(later));
        kickOffFromDialog();
        // two throw-ins in a row (the ball put over a touchline): each draws its band with its name
        for (int i = 0; i < 2; i++) {
            ballTo(0, 90000);
            restartBand(5);
        }
        // a goal for the home side; the goal box then shows both three-letter codes at the kick-off that
        // follows and at the period's end
        boolean right = ((Boolean) field(Emu.get("GameState", "homeTeam"), "attacking")).booleanValue();
        ballTo(right ? 136000 : -136000, 0);
        waitForState(1, 0);
        goalBox(2);
        goalBox(9);
        // Job 22: both halves are played to the result screen 106, whose Fire books the result.
        Emu.waitFor("the result screen", 150000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (Emu.mode() == 2 && Emu.screenId() == 106) {
                    return Boolean.TRUE;
                }
                Emu.press(Emu.FIRE);
                return Boolean.FALSE;
            }
        });
        assertEquals("second half played", 2, ((Integer) Emu.get("GameCanvas", "matchPeriod")).intValue());
        // 106 rates the players 7, 6 or 5 as the home team is stronger, equal or weaker (GameState.power)
        Class<?> team = Emu.gameClass("GameState");
        int homePower = team.getField("power").getInt(Emu.get("GameState", "homeTeam"));
        int awayPower = team.getField("power").getInt(Emu.get("GameState", "awayTeam"));
        assertTrue("teams of different strength", homePower != awayPower);
        assertEquals(homePower > awayPower ? 7 : 5, ((Integer) Emu.get("GameCanvas", "detailValue")).intValue());
        int home = ((int[]) Emu.get("GameCanvas", "cursorPos"))[0];
        int before = results(home);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(101);
        assertEquals("one result booked for the home team", before + 1, results(home));
        assertEquals("matches played", 1, ((Integer) Emu.get("GameCanvas", "playedMatches")).intValue());
        Emu.set("GameCanvas", "weather", weather);
        Emu.matchesPlayed(1);
    }

    /** Single white pixels (2x2 on the display) with no white beside them, over the pitch (y 24 to 149). */
    static java.util.Set<Integer> dots(BufferedImage img) {
        java.util.Set<Integer> dots = new java.util.HashSet<Integer>();
        for (int y = 24; y < 150; y++)
            for (int x = 1; x < 175; x++)
                if (white(img, x, y) && !white(img, x - 1, y) && !white(img, x + 1, y) && !white(img, x, y - 1) && !white(img, x, y + 1))
                    dots.add(Integer.valueOf(y * 176 + x));
        return dots;
    }

    /**
     * The cells that 13 draws (the teams' flags on the pitch) and 14 (the card show in the stand) cover more than
     * 10000 pixels of the letterbox (y 24..184) in some frame of the cut-scene: pixels in the colours of
     * GameCanvas.cellFrames (ARGB 4444, the teams' shirts and shorts), whatever they are and however far the
     * card show's animation has gone.
     */
    static void cellsInView(final int state) throws Exception {
        final java.util.Set<Integer> colours = new java.util.HashSet<Integer>();
        for (short[] frame : (short[][]) Emu.get("GameCanvas", "cellFrames"))
            for (short p : frame)
                if ((p & 0xf000) != 0)
                    colours.add(Integer.valueOf((p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11));
        Emu.waitFor("flags or cards in view in " + state, 5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emu.onGameThread(new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        BufferedImage img = Emu.screen();
                        int n = 0;
                        for (int y = 48; y < 368; y++)
                            for (int x = 0; x < 352; x++)
                                if (colours.contains(Integer.valueOf(img.getRGB(x, y) & 0xffffff)))
                                    n++;
                        return Boolean.valueOf(n > 10000 && ((Integer) Emu.get("GameState", "state")).intValue() == state);
                    }
                });
            }
        });
    }

    static boolean white(BufferedImage img, int x, int y) {
        return (img.getRGB(2 * x, 2 * y) & 0xffffff) == 0xffffff;
    }

    /** The letters (blocks in the placeholder font) of colour c on display row y from x0 to x1 - 1: {how many, first x, last x}. */
    static int[] letters(BufferedImage img, int y, int x0, int x1, int c) {
        int[] text = {0, -1, -1};
        for (int x = x0; x < x1; x++)
            if ((img.getRGB(x, y) & 0xffffff) == c) {
                if (text[1] < 0 || text[2] != x - 1)
                    text[0]++;
                text[2] = x;
                if (text[1] < 0)
                    text[1] = x;
            }
        return text;
    }

    /**
     * Puts the ball, with nobody on it, at (x, y) once play is open (Fire takes a restart on the way): over a
     * line, it raises the goal or restart there.
     */
    static void ballTo(final int x, final int y) throws Exception {
        openPlay();
        Emu.onGameThread(new Callable<Object>() {
            public Object call() throws Exception {
                Method release = Emu.gameClass("Unit").getDeclaredMethod("releaseBall");
                release.setAccessible(true);
                release.invoke(null);
                // on the ground and still
                Emu.gameClass("Level").getMethod("placeBall", int.class, int.class).invoke(null, x, y);
                return null;
            }
        });
    }

    /** Waits for open play (state 0), pressing Fire, which takes a restart. */
    static void openPlay() throws Exception {
        Emu.waitFor("open play", 20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (((Integer) Emu.get("GameState", "state")).intValue() == 0)
                    return Boolean.TRUE;
                Emu.press(Emu.FIRE);
                return Boolean.FALSE;
            }
        });
    }

    /**
     * In the restart's sub-phase 0 (here a throw-in, state 5), its band (GameCanvas.drawIntro): orange from
     * y 66, with its name centred on x 65 at y 76.
     */
    static void restartBand(final int state) throws Exception {
        waitForState(state, 0);
        final int[] name = new int[3];
        Emu.waitFor("the band of restart " + state + " or its end", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emu.onGameThread(new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        if (((Integer) Emu.get("GameState", "state")).intValue() != state
                                || ((Integer) Emu.get("GameState", "subPhase")).intValue() != 0)
                            return Boolean.TRUE;
                        BufferedImage img = Emu.screen();
                        int[] text = letters(img, 2 * 76 + 4, 0, 352, 0xffffff);
                        if ((img.getRGB(4, 2 * 80) & 0xffffff) != 0xffa400 || text[0] == 0)
                            return Boolean.FALSE;
                        System.arraycopy(text, 0, name, 0, 3);
                        return Boolean.TRUE;
                    }
                });
            }
        });
        assertTrue("the band's name centred on x 65: " + name[0] + " blocks from x " + name[1] + " to " + name[2],
                name[0] > 0 && Math.abs(name[1] + name[2] + 1 - 4 * 65) <= 8);
    }

    /**
     * The goal box (GameCanvas.drawVersus, the orange band at y 159) of the next kick-off's sub-phase 5 (state 2)
     * or period's end (9), over timer 35 to 54: from introStep 5 the home code ends at x 40 and the away code starts
     * at x 136. On the way there a goal's scene plays to its end, and Fire takes the restarts.
     */
    static void goalBox(final int state) throws Exception {
        final int[] codes = new int[2];
        final boolean[] reached = new boolean[1];
        Emu.waitFor("the goal box in state " + state + " or its end", 60000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int now = ((Integer) Emu.get("GameState", "state")).intValue();
                int sub = ((Integer) Emu.get("GameState", "subPhase")).intValue();
                if (now == state && (state != 2 || sub == 5)) {
                    reached[0] = true;
                } else if (reached[0]) {
                    return Boolean.TRUE;
                } else {
                    if (now != 1 && (now != 2 || sub == 6))
                        Emu.press(Emu.FIRE);
                    return Boolean.FALSE;
                }
                return Emu.onGameThread(new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        int timer = ((Integer) Emu.get("GameState", "timer")).intValue();
                        int step = ((Integer) Emu.get("GameCanvas", "introStep")).intValue();
                        if (timer > 54)
                            return Boolean.TRUE;
                        if (timer < 36 || step < 6 || step > 44)
                            return Boolean.FALSE;
                        BufferedImage img = Emu.screen();
                        codes[0] = letters(img, 2 * 169 + 4, 0, 84, 0xffffff)[0];
                        codes[1] = letters(img, 2 * 169 + 4, 268, 352, 0xffffff)[0];
                        return Boolean.valueOf(codes[0] == 3 && codes[1] == 3);
                    }
                });
            }
        });
        assertTrue("in state " + state + " home code ending at x 40 and away code from x 136: " + codes[0] + ", " + codes[1]
                + " blocks", codes[0] == 3 && codes[1] == 3);
    }

    /**
     * The player's footballer runs with the arrows; a tap of Fire passes, a held Fire near the
     * goal shoots (Unit.playerInput, playerKick).
     */
    @Test
    public void playerRunsPassesAndShoots() throws Exception {
        kickOff();
        final Object unit = onBall();
        final Field worldX = unit.getClass().getField("worldX");
        final int dir = ((Boolean) field(unit.getClass().getField("team").get(unit), "attacking")).booleanValue() ? 1 : -1;
        final int x = worldX.getInt(unit);
        Emu.display().keyPressed(dir > 0 ? Emu.RIGHT : Emu.LEFT);
        Emu.frames(8);
        Emu.display().keyReleased(dir > 0 ? Emu.RIGHT : Emu.LEFT);
        Emu.frames(2);
        assertTrue("ran toward the goal", (worldX.getInt(unit) - x) * dir > 2048);
        final int shots = unit.getClass().getField("shots").getInt(unit);
        Emu.press(Emu.FIRE);
        assertEquals("the tap kicked the ball away", unit, Emu.get("Unit", "lastKicker"));
        assertTrue("a pass, not a shot", Emu.get("Unit", "ballOwner") != unit && unit.getClass().getField("shots").getInt(unit) == shots);
        onBall();
        Emu.onGameThread(new Callable<Object>() {
            public Object call() throws Exception {
                worldX.setInt(unit, dir * 100000);
                unit.getClass().getField("worldY").setInt(unit, 0);
                unit.getClass().getField("facing").setInt(unit, dir > 0 ? 2 : 6);
                return null;
            }
        });
        Emu.display().keyPressed(Emu.FIRE);
        Emu.frames(12);
        Emu.display().keyReleased(Emu.FIRE);
        Emu.waitFor("the shot", 5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return unit.getClass().getField("shots").getInt(unit) == shots + 1;
            }
        });
        assertTrue("with power from the hold", ((Integer) Emu.get("Unit", "shotMarker")).intValue() > 3);
    }

    /**
     * A CPU footballer wins the ball in a tackle from the player's idle man (after a foul on him,
     * Fire takes the free kick, and back in open play the man gets the ball again); keepers save shots.
     */
    @Test
    public void cpuTacklesAndKeeperSaves() throws Exception {
        kickOff();
        final Object[] teams = (Object[]) Emu.get("GameState", "teams");
        Emu.set("GameCanvas", "timeLeftMs", Integer.valueOf(600000));
        onBall();
        // tackles won count in Unit.tacklesWon
        Emu.waitFor("a CPU footballer on the ball after a tackle won", 30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int won = 0;
                for (Object cpu : (Object[]) field(teams[1], "players"))
                    won += cpu.getClass().getField("tacklesWon").getInt(cpu);
                Object owner = Emu.get("Unit", "ballOwner");
                if (won > 0 && owner != null && owner.getClass().getField("team").get(owner) == teams[1])
                    return Boolean.TRUE;
                if (((Integer) Emu.get("GameState", "state")).intValue() != 0)
                    Emu.press(Emu.FIRE);
                else if (won == 0 && owner != Emu.get("Unit", "controlled"))
                    onBall();
                return Boolean.FALSE;
            }
        });
        // CPU shots from inside the area straight at the player's keeper on his line, until one is saved
        final Object keeper = ((Object[]) field(teams[0], "players"))[0];
        for (int shot = 0; shot < 20 && keeper.getClass().getField("saves").getInt(keeper) == 0; shot++) {
            openPlay();
            Emu.onGameThread(new Callable<Object>() {
                public Object call() throws Exception {
                    Object shooter = ((Object[]) field(teams[1], "players"))[9];
                    int goal = keeper.getClass().getField("worldX").getInt(keeper) > 0 ? 1 : -1;
                    keeper.getClass().getField("worldX").setInt(keeper, goal * 131072);
                    shooter.getClass().getField("worldX").setInt(shooter, goal * 112640);
                    shooter.getClass().getField("worldY").setInt(shooter, keeper.getClass().getField("worldY").getInt(keeper));
                    Object ball = Emu.get("Level", "ball");
                    ball.getClass().getField("worldX").setInt(ball, goal * 114688);
                    ball.getClass().getField("worldY").setInt(ball, keeper.getClass().getField("worldY").getInt(keeper));
                    gain(shooter);
                    Method shoot = shooter.getClass().getDeclaredMethod("shoot", int.class, int.class, int.class);
                    shoot.setAccessible(true);
                    shoot.invoke(shooter, 4, keeper.getClass().getField("worldY").getInt(keeper), goal);
                    return null;
                }
            });
            Emu.waitFor("the shot decided", 10000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return !((Boolean) Emu.get("Unit", "shotLive")).booleanValue();
                }
            });
        }
        assertTrue("the keeper saved one of 20 shots", keeper.getClass().getField("saves").getInt(keeper) > 0);
    }

    /** Gives the ball to the footballer the player moves, in open play; returns that unit. */
    static Object onBall() throws Exception {
        inPlay();
        final Object unit = Emu.get("Unit", "controlled");
        Emu.onGameThread(new Callable<Object>() {
            public Object call() throws Exception {
                return gain(unit);
            }
        });
        return unit;
    }

    /** Unit.gain: the footballer takes the ball. Call on the game thread. */
    static Object gain(Object unit) throws Exception {
        Method gain = unit.getClass().getDeclaredMethod("gain");
        gain.setAccessible(true);
        return gain.invoke(unit);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Job 12: LSK pauses open play (screen 3), Fire on Resume plays on; hideNotify/showNotify pause it too. */
    @Test
    public void pauseAndResume() throws Exception {
        kickOff();
        Emu.press(Emu.LSK);
        Emu.waitForScreen(3);
        assertEquals(Boolean.TRUE, Emu.get("GameCanvas", "guestMode"));
        Emu.press(Emu.FIRE);
        playsOn();
        final Object canvas = Emu.display().getCurrent();
        Emu.onGameThread(new Callable<Object>() {
            public Object call() throws Exception {
                canvas.getClass().getMethod("hideNotify").invoke(canvas);
                return null;
            }
        });
        Emu.waitForScreen(3);
        Emu.onGameThread(new Callable<Object>() {
            public Object call() throws Exception {
                canvas.getClass().getMethod("showNotify").invoke(canvas);
                return null;
            }
        });
        Emu.press(Emu.FIRE);
        playsOn();
    }

    /** The match is back in mode 4, counts frames and its clock (GameState.timer) runs. */
    static void playsOn() throws Exception {
        matchRuns();
        final int timer = ((Integer) Emu.get("GameState", "timer")).intValue();
        Emu.waitFor("the match clock", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) Emu.get("GameState", "timer")).intValue() != timer;
            }
        });
    }

    /** Job 14: pause -> Quit match (entry 5) -> 124 -> Yes unloads the match (mode 5) back to the main menu. */
    @Test
    public void quitMatch() throws Exception {
        kickOff();
        Emu.press(Emu.LSK);
        Emu.waitForScreen(3);
        Emu.press(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.waitForScreen(124);
        assertEquals(0, ((Integer) Emu.get("GameCanvas", "quitTarget")).intValue());
        for (int i = 0; i < 3 && Emu.selected() != 0; i++)
            Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitForMode(5);
        Emu.waitForScreen(101);
    }

    /** Job 13: pause -> Replay (entry 1) -> 51 rewinds -> 50 plays the recorded frames back; LSK returns to the match. */
    @Test
    public void actionReplay() throws Exception {
        kickOff();
        Emu.frames(40);
        inPlay();
        Emu.press(Emu.LSK);
        Emu.waitForScreen(3);
        Emu.press(Emu.DOWN, Emu.FIRE);
        Emu.waitForScreen(50);
        if (!((Boolean) Emu.get("GameCanvas", "replayPlaying")).booleanValue())
            Emu.press(Emu.FIRE);
        Emu.waitFor("the replay to reach its end", 20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emu.get("GameCanvas", "currentCursor").equals(Emu.get("GameCanvas", "replayEnd"));
            }
        });
        // a frame is [length, camera x, camera y, 4 words per sprite, length]
        assertTrue("sprites were played back", ((Integer) Emu.get("GameCanvas", "replayFrameLength")).intValue() > 4);
        Emu.press(Emu.LSK);
        playsOn();
    }

    /** Wins, draws and losses booked for a team. */
    static int results(int team) throws Exception {
        byte[] counts = (byte[]) Emu.get("GameCanvas", "resultCounts");
        return (counts[3 * team] & 0xff) + (counts[3 * team + 1] & 0xff) + (counts[3 * team + 2] & 0xff);
    }

    /** Waits for open play (state 0); a restart the player takes (states 3-6) waits for his Fire, which it gets. */
    static void inPlay() throws Exception {
        Emu.waitFor("open play", 20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int state = ((Integer) Emu.get("GameState", "state")).intValue();
                if (state >= 3 && state <= 6 && ((Integer) Emu.get("GameState", "subPhase")).intValue() != 0
                        && Emu.get("GameState", "restartTaker") == Emu.get("Unit", "controlled"))
                    Emu.press(Emu.FIRE);
                return state == 0;
            }
        });
    }

    static void waitForState(final int state, final int subPhase) throws Exception {
        Emu.waitFor("match state " + state + "/" + subPhase, 20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) Emu.get("GameState", "state")).intValue() == state
                        && (subPhase < 0 || ((Integer) Emu.get("GameState", "subPhase")).intValue() == subPhase);
            }
        });
    }

    /**
     * Job 4: entry 3 -> 103 -> 104 -> Fire starts a match that is a shoot-out from the first frame (period 99).
     * Fire takes the player's kicks (his keeper stays in the middle) until one side cannot be caught within
     * five kicks each or, after them, a pair of kicks differs. Then 106 shows the score (its digits as blocks
     * in the placeholder font, centred on x 88 at y 59). The next test starts the game again.
     */
    @Test
    public void penaltyShootOut() throws Exception {
        Emu.press(Emu.DOWN, Emu.DOWN, Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(103);
        assertEquals(Boolean.TRUE, Emu.get("GameCanvas", "confirmed"));
        Emu.press(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        Emu.waitForScreen(104);
        Emu.press(Emu.FIRE);
        matchRuns();
        assertEquals("shoot-out period", 99, ((Integer) Emu.get("GameCanvas", "matchPeriod")).intValue());
        Emu.waitFor("the result screen", 600000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (Emu.mode() == 2 && Emu.screenId() == 106)
                    return Boolean.TRUE;
                Emu.press(Emu.FIRE);
                return Boolean.FALSE;
            }
        });
        Class<?> team = Emu.gameClass("GameState");
        int home = team.getField("score").getInt(Emu.get("GameState", "homeTeam"));
        int away = team.getField("score").getInt(Emu.get("GameState", "awayTeam"));
        int kicks = ((Integer) Emu.get("GameState", "kickCount")).intValue();
        // the home side kicks first
        int loser = Math.min(home, away), loserLeft = 5 - (home < away ? (kicks + 1) / 2 : kicks / 2);
        assertTrue(home + "-" + away + " after " + kicks + " kicks",
                home != away && (kicks <= 10 ? loser + loserLeft < Math.max(home, away) : kicks % 2 == 0));
        Emu.frames(3);
        int[] score = letters(Emu.screen(), 2 * 59 + 4, 104, 248, 0xffffff);
        assertEquals("score drawn as home, dash, away", String.valueOf(home).length() + 1 + String.valueOf(away).length(), score[0]);
        assertTrue("centred, from x " + score[1] + " to " + score[2], Math.abs(score[1] + score[2] + 1 - 2 * 176) <= 8);
    }

    /** Job 16: Training (entry 4) -> 131 -> practice (row 2) starts a type-2 match; the tutorial (row 0) leaves with RSK. */
    @Test
    public void training() throws Exception {
        Emu.press(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(131);
        Emu.press(Emu.DOWN, Emu.DOWN);
        Emu.press(Emu.FIRE);
        matchRuns();
        assertEquals("practice", 2, ((Integer) Emu.get("GameCanvas", "matchType")).intValue());
        // Practice has no RSK exit: pause, Quit match (entry 2 of the short list), Yes -> back to 131.
        Emu.press(Emu.LSK);
        Emu.waitForScreen(3);
        Emu.press(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.waitForScreen(124);
        for (int i = 0; i < 3 && Emu.selected() != 0; i++)
            Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitForScreen(131);
        // The tutorial (row 0, type 6) is left with RSK (leaveTutorial = leaveMatch, mode 5) to
        // 131.
        for (int i = 0; i < 3 && Emu.selected() != 0; i++)
            Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        matchRuns();
        assertEquals("tutorial", 6, ((Integer) Emu.get("GameCanvas", "matchType")).intValue());
        Emu.press(Emu.RSK);
        Emu.waitForMode(5);
        Emu.waitForScreen(131);
    }

    /**
     * Job 16: the basics tutorial (row 0) by keys: each instruction, its exercise (run with the ball, pass,
     * shoot, score) and 278, closed by LSK; then 289, which only LSK closes, back to 131.
     */
    @Test
    public void basicsTutorial() throws Exception {
        Emu.press(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.waitForScreen(131);
        Emu.press(Emu.FIRE);
        matchRuns();
        for (int id = 279; id <= 282; id++) {
            play(id, false);
            play(278, id == 280);
            Emu.press(Emu.LSK);
        }
        play(289, false);
        Emu.frames(12);
        Emu.press(Emu.FIRE);
        assertEquals("289 waits for LSK", Boolean.TRUE, Emu.get("GameState", "dialogOpen"));
        Emu.press(Emu.LSK);
        Emu.waitForMode(5);
        Emu.waitForScreen(131);
    }

    /**
     * Plays by keys until the tutorial opens dialog id: on the ball, passes back ('7', then a tap of Fire)
     * or runs toward the goal at +x; from the shooting exercise on it is put in front of the goal and shoots
     * (5 held). Off the ball, Fire takes a restart;
     * in open play the player is given a loose ball, or, waiting for his pass, runs to the ball and taps Fire.
     */
    static void play(final int id, final boolean pass) throws Exception {
        Emu.waitFor("dialog " + id, 120000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (((Boolean) Emu.get("GameState", "dialogOpen")).booleanValue()) {
                    if (((Integer) Emu.get("GameState", "messageId")).intValue() == id)
                        return Boolean.TRUE;
                    // any key closes an instruction
                    Emu.press(Emu.FIRE);
                    return Boolean.FALSE;
                }
                final Object unit = Emu.get("Unit", "controlled");
                boolean loose = Emu.get("Unit", "ballOwner") != unit && !pass;
                if (loose || ((Integer) Emu.get("GameState", "state")).intValue() != 0) {
                    // a restart waits for Fire; a loose ball is given to the player, who may not reach it
                    if (loose && ((Integer) Emu.get("GameState", "state")).intValue() == 0) {
                        Emu.onGameThread(new Callable<Object>() {
                            public Object call() throws Exception {
                                return gain(unit);
                            }
                        });
                    } else {
                        Emu.press(Emu.FIRE);
                    }
                    return Boolean.FALSE;
                }
                Object ball = Emu.get("Level", "ball");
                int x = unit.getClass().getField("worldX").getInt(unit);
                int y = unit.getClass().getField("worldY").getInt(unit);
                boolean owner = Emu.get("Unit", "ballOwner") == unit;
                int dx = owner ? 135168 - x : ball.getClass().getField("worldX").getInt(ball) - x;
                int dy = owner ? -y : ball.getClass().getField("worldY").getInt(ball) - y;
                // facing 0..7 from -y clockwise, and the digit that runs that way on screen
                int key = "12369874".charAt((int) Math.round(Math.atan2(dy, dx) / (Math.PI / 4) + 10) % 8);
                if (owner && !pass && ((Integer) Emu.get("GameState", "scriptStep")).intValue() >= 6) {
                    // the shooting exercises start in front of the goal, past the line the CPU's defenders
                    // form in front of a ball at 110000, where in some runs every shot met that wall
                    Emu.onGameThread(new Callable<Object>() {
                        public Object call() throws Exception {
                            unit.getClass().getField("worldX").setInt(unit, 124000);
                            unit.getClass().getField("worldY").setInt(unit, 0);
                            // facing the goal at an angle, toward a post (Unit.playerKick)
                            Field facing = unit.getClass().getDeclaredField("facing");
                            facing.setAccessible(true);
                            facing.setInt(unit, 1);
                            return gain(unit);
                        }
                    });
                    x = 124000;
                }
                boolean shot = owner && !pass && x > 75000;
                Emu.display().keyPressed(shot ? '5' : owner && pass ? '7' : key);
                Emu.frames(shot ? 12 : 6);
                Emu.display().keyReleased(shot ? '5' : owner && pass ? '7' : key);
                if (!owner || pass)
                    Emu.press(Emu.FIRE);
                return Boolean.FALSE;
            }
        });
    }
}
