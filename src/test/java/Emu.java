import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The MIDlet GloftRF07 running headless in MicroEmulator, shared by all test classes (the emulator
 * is a singleton). The game's classes live in the MIDlet's class loader, so its state is read and
 * written by reflection.
 */
public final class Emu {
    /** Key codes as the device sends them. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    private static MIDlet midlet;

    private Emu() {
    }

    /** Starts the MIDlet, unless the one started before is still running. */
    public static synchronized void start() throws Exception {
        if (running())
            return;
        Headless.main(new String[] {"--device", "device/device.xml", "--propertiesjad",
                "target/classes/GloftRF07.jad", "GloftRF07"});
        if (keptRecords != null) {
            // the MIDlet has just started; its loader reads the records some frames later
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(keptRecords);
            keptRecords = null;
        }
        waitFor("the MIDlet shows its canvas", 20000, new Callable<Boolean>() {
            public Boolean call() {
                MIDletAccess access = MIDletBridge.getMIDletAccess();
                if (access == null || access.getDisplayAccess() == null)
                    return false;
                Displayable d = access.getDisplayAccess().getCurrent();
                return d instanceof Canvas && d.isShown()
                        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftRF07");
            }
        });
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Stops the running game (its loop ends and destroys the MIDlet) and starts a new one. */
    public static synchronized void restart() throws Exception {
        if (running()) {
            set("GameCanvas", "active", Boolean.FALSE);
            waitFor("the MIDlet to be destroyed", 10000, new Callable<Boolean>() {
                public Boolean call() {
                    return MIDletBridge.getCurrentMIDlet() != midlet;
                }
            });
        }
        midlet = null;
        start();
    }

    private static RecordStoreManager keptRecords;

    /** Like restart, but the new MIDlet finds the records (RMS) the old one wrote, as on a phone. */
    public static synchronized void restartKeepingRecords() throws Exception {
        keptRecords = MIDletBridge.getRecordStoreManager();
        restart();
    }

    /** Sets the matches played (playedMatches: fewer than two force the first-match tutorial) and saves them to game_sav. */
    public static void matchesPlayed(final int n) throws Exception {
        onGameThread(new Callable<Object>() {
            public Object call() throws Exception {
                set("GameCanvas", "playedMatches", Integer.valueOf(n));
                return Emu.call("saveGame", Boolean.TRUE);
            }
        });
    }

    /** True while the MIDlet started here runs its game loop. */
    public static boolean running() throws Exception {
        return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet && Boolean.TRUE.equals(get("GameCanvas", "active"));
    }

    /**
     * Starts the game if needed and brings it to the main menu (mode 2, screen 101) with the cursor
     * on the first entry. A game left stuck by an earlier test is started again.
     */
    public static void toMainMenu() throws Exception {
        try {
            reachMainMenu();
        } catch (AssertionError stuck) {
            restart();
            reachMainMenu();
        }
    }

    private static void reachMainMenu() throws Exception {
        start();
        waitFor("the start-up question, a menu or a match", 60000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int m = mode();
                return m == 9 || m == 8 || m == 2 || m == 4;
            }
        });
        if (mode() == 9) {
            press(FIRE);
            waitForMode(8);
        }
        if (mode() == 8) {
            press(FIRE);
            waitForMode(2);
        }
        for (int i = 0; i < 6 && !(mode() == 2 && screenId() == 101); i++)
            press(RSK);
        if (!(mode() == 2 && screenId() == 101))
            fail("cannot get back to the main menu from mode " + mode() + " screen " + screenId());
        // the cursor back on the first entry
        for (int i = 0; i < 10 && selected() != 0; i++)
            press(DOWN);
    }

    /** The menu cursor (GameCanvas.selectedItem). */
    public static int selected() throws Exception {
        return ((Integer) get("GameCanvas", "selectedItem")).intValue();
    }

    public static int mode() throws Exception {
        return ((Integer) get("GameCanvas", "mode")).intValue();
    }

    public static int screenId() throws Exception {
        return ((Integer) get("GameCanvas", "screenId")).intValue();
    }

    public static void waitForMode(final int mode) throws Exception {
        waitFor("mode " + mode, 60000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return mode() == mode;
            }
        });
    }

    public static void waitForScreen(final int screen) throws Exception {
        waitFor("mode 2, screen " + screen, 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return mode() == 2 && screenId() == screen;
            }
        });
    }

    /** Polls every 20 ms until the condition holds; fails with the game's mode and screen after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + state());
            Thread.sleep(20);
        }
    }

    private static String state() {
        try {
            return midlet == null ? "" : " (mode " + mode() + ", screen " + screenId() + ", frame " + frames()
                    + ", frameCounter " + get("GameCanvas", "frameCounter") + ", painting " + get("GameCanvas", "painting") + ")";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Presses and releases a key, then waits until the game has read both: the canvas queues each
     * key state (keyPressed/keyReleased) and paint takes one per frame (updateKeyEdges). A press is
     * only queued while no key was down at the last frame, so this first waits for that.
     */
    public static void press(int keyCode) throws Exception {
        waitKeysIdle();
        final long frame = frames();
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sync();
        waitKeysIdle();
        waitFor("two frames after the key", 5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return frames() >= frame + 3;
            }
        });
    }

    /** Presses the keys one after another. */
    public static void press(int... keyCodes) throws Exception {
        for (int k : keyCodes)
            press(k);
    }

    private static void waitKeysIdle() throws Exception {
        waitFor("the game to read the keys", 5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) get("GameCanvas", "keysDown")).intValue() == 0
                        && get("GameCanvas", "keyQueueHead").equals(get("GameCanvas", "keyQueueTail"));
            }
        });
    }

    /** Frames painted so far (GameCanvas.startTime counts run-loop frames). */
    public static long frames() throws Exception {
        return ((Long) get("GameCanvas", "startTime")).longValue();
    }

    /** Waits for n more frames. */
    public static void frames(int n) throws Exception {
        final long end = frames() + n;
        waitFor(n + " frames", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return frames() >= end;
            }
        });
    }

    /** The game's own class (the MIDlet's class loader). */
    public static Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A static field of a game class, e.g. get("GameCanvas", "mode"). */
    public static Object get(String className, String field) throws Exception {
        return field(className, field).get(null);
    }

    public static void set(String className, String field, Object value) throws Exception {
        field(className, field).set(null, value);
    }

    /** Calls a static method of GameCanvas, e.g. call("saveGame", true). Use inside onGameThread. */
    public static Object call(String method, Object... args) throws Exception {
        for (Method m : gameClass("GameCanvas").getDeclaredMethods())
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(method);
    }

    /** Runs the job on MicroEmulator's event thread, which also runs paint, so no frame runs meanwhile. */
    public static <T> T onGameThread(final Callable<T> job) throws Exception {
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    result[0] = job.call();
                } catch (Throwable t) {
                    result[1] = t;
                }
                done.countDown();
            }
        });
        assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
        if (result[1] instanceof Exception)
            throw (Exception) result[1];
        if (result[1] instanceof Error)
            throw (Error) result[1];
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    private static Field field(String className, String name) throws Exception {
        Field f = gameClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until every event queued so far on MicroEmulator's event thread has run. */
    public static void sync() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
    }

    /** The 352x416 screen as last painted by the game. */
    public static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    /** Use as {@code @Rule public TestWatcher shots = Emu.screenshotOnFailure();}: saves target/<test>.png. */
    public static TestWatcher screenshotOnFailure() {
        return new TestWatcher() {
            protected void failed(Throwable e, Description d) {
                try {
                    if (midlet != null)
                        ImageIO.write(screen(), "png", new File("target/" + d.getTestClass().getSimpleName() + "."
                                + d.getMethodName() + ".png"));
                } catch (Exception ignored) {
                }
            }
        };
    }
}
