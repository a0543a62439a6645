/*
 * Small stand-in for the Nokia Sound API class of this name, written from its callers in this
 * game and the MIDP 2.0 media API; it is not Nokia's code. Only the members the game calls are
 * here.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * A WAV clip (type 5) played through an MMAPI Player. A new Player is made for every play,
 * since the emulator's players close at the end of their media. Playback failures are
 * swallowed: the sound then stays silent.
 */
public class Sound implements PlayerListener {

    /** getState while the clip plays. */
    public static final int SOUND_PLAYING = 0;

    /** getState when the clip does not play. */
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;

    /** 0..255. */
    private int gain = 255;

    private Player player;

    private volatile int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /** gain 0..255, applied through the Player's VolumeControl where it has one. */
    public void setGain(int gain) {
        this.gain = gain;
        applyGain();
    }

    /** Plays the clip loops times, 0 for ever. */
    public void play(int loops) {
        stop();
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(this.data), "audio/x-wav");
            this.player = p;
            p.addPlayerListener(this);
            p.realize();
            applyGain();
            if (loops != 1) {
                p.setLoopCount(loops == 0 ? -1 : loops);
            }
            this.state = SOUND_PLAYING;
            p.start();
        } catch (Exception e) {
            this.state = SOUND_STOPPED;
        }
    }

    public void stop() {
        Player p = this.player;
        this.player = null;
        this.state = SOUND_STOPPED;
        if (p == null) {
            return;
        }
        try {
            p.stop();
            p.close();
        } catch (Exception e) {
        }
    }

    public int getState() {
        return this.state;
    }

    public void playerUpdate(Player p, String event, Object eventData) {
        if (p == this.player && (PlayerListener.END_OF_MEDIA.equals(event)
                || PlayerListener.STOPPED.equals(event) || PlayerListener.CLOSED.equals(event))) {
            this.state = SOUND_STOPPED;
        }
    }

    private void applyGain() {
        Player p = this.player;
        if (p == null) {
            return;
        }
        try {
            VolumeControl volume = (VolumeControl) p.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(this.gain * 100 / 255);
            }
        } catch (Exception e) {
        }
    }
}
