/*
 * MIDlet entry point that, on the first startApp, creates the single GameCanvas, shows it and
 * starts it on its own thread; later starts reuse it. The instance also works as a sound worker:
 * requestSound leaves one track index in pendingSound, and run polls that field and starts the
 * matching GameCanvas player.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRF07 extends MIDlet implements Runnable {
    public static long seed = 1161981756646125696L;
    public boolean running;
    public static GloftRF07 instance;
    public static GameCanvas gameView;
    private volatile int pendingSound = -1;

    public GloftRF07() {
        this.running = false;
        instance = this;
        seed = seed + 1L;
    }

    public final void startApp() {
        if (gameView == null) {
            gameView = new GameCanvas();
            Display.getDisplay(this).setCurrent(gameView);
            new Thread(gameView).start();
        }
    }

    public final void pauseApp() {
        this.notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
        gameView = null;
    }

    /**
     * A request made while another is still pending is dropped, not queued.
     */
    public final void requestSound(int trackIndex) {
        if (this.pendingSound == -1)
            this.pendingSound = trackIndex;
    }

    public final void run() {
        this.running = true;
        while (this.running) {
            if (this.pendingSound != -1)
                try {
                    GameCanvas.activePlayer = this.pendingSound;
                    this.pendingSound = -1;
                    // Track 0 gets a loop count of 3; every other track plays once.
                    GameCanvas.musicPlayers[GameCanvas.activePlayer].setLoopCount(GameCanvas.activePlayer == 0 ? 3 : 1);
                    GameCanvas.musicPlayers[GameCanvas.activePlayer].start();
                } catch (Exception exception) {}
            else
                Thread.yield();
        }
    }
}
