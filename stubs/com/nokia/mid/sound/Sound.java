/*
 * Stand-in for the Nokia sound API, which no registry serves: a WAV clip played through
 * javax.microedition.media. getState() is 0 while it plays and 1 when stopped. Where the device
 * has no audio, creating or starting the player fails and the clip stays silent.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    private Player player;

    public Sound(byte[] data, int type) {
        try {
            // type is ignored; data always plays as WAV, unlike Nokia's Sound.
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.realize();
        } catch (Exception e) {
            player = null;
        }
    }

    public int getState() {
        if (player != null && player.getState() == Player.STARTED) {
            return 0;
        }
        return 1;
    }

    public void play(int loops) {
        if (player == null) {
            return;
        }
        try {
            // The Nokia loop count 0 means forever, as -1 does for a Player.
            player.setLoopCount(loops == 0 ? -1 : loops);
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
    }
}
