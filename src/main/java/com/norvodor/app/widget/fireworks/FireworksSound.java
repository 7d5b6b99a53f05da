/*
 * Plays the fireworks sound effects through six MediaPlayers created from raw resources, two of
 * them loading the same background track so one can take over as the other ends. Clip durations
 * are read once at construction. Each player rewinds to 0 on completion, so its next start plays
 * from the beginning. The public play methods take an offset into the clip, skip when sound is
 * silenced or the player is already playing, and swallow exceptions. playFly also launches a
 * PlaybackMonitor thread that chains fly into the background track and then alternates the two
 * background players.
 */
package com.norvodor.app.widget.fireworks;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.norvodor.app.R;
import com.norvodor.app.manager.prefs.AppSettings;

public class FireworksSound {

    private final AudioManager audioManager;
    private final MediaPlayer wickPlayer;
    private final MediaPlayer matPlayer;
    private final MediaPlayer flyPlayer;
    private final MediaPlayer bgPlayer;
    private final MediaPlayer bgPlayerSecond;
    private final MediaPlayer boomPlayer;
    private final long flyDuration;
    private final long bgDuration;
    private final long wickDuration;
    private final long matDuration;
    private final long boomDuration;

    /**
     * At most one monitor thread is held, because startMonitor stops the previous one before
     * replacing it.
     */
    private PlaybackMonitor monitor;

    public FireworksSound(Context context) {
        System.currentTimeMillis();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        wickPlayer = MediaPlayer.create(context, R.raw.fireworks_wick);
        matPlayer = MediaPlayer.create(context, R.raw.fireworks_matexplosion);
        boomPlayer = MediaPlayer.create(context, R.raw.fireworks_explosion);
        bgPlayer = MediaPlayer.create(context, R.raw.fireworks_bg);
        bgPlayerSecond = MediaPlayer.create(context, R.raw.fireworks_bg);
        flyPlayer = MediaPlayer.create(context, R.raw.fireworks_fly);
        flyDuration = flyPlayer.getDuration();
        bgDuration = bgPlayer.getDuration();
        wickDuration = wickPlayer.getDuration();
        matDuration = matPlayer.getDuration();
        boomDuration = boomPlayer.getDuration();

        // Rewinding on completion lets a later start() without a seek begin at 0, which the
        // background players rely on.
        boomPlayer.setOnCompletionListener(mp -> {
            boomPlayer.seekTo(0);
        });
        matPlayer.setOnCompletionListener(mp -> {
            matPlayer.seekTo(0);
        });
        wickPlayer.setOnCompletionListener(mp -> {
            wickPlayer.seekTo(0);
        });
        flyPlayer.setOnCompletionListener(mp -> {
            flyPlayer.seekTo(0);
        });
        bgPlayer.setOnCompletionListener(mp -> {
            bgPlayer.seekTo(0);
        });
        bgPlayerSecond.setOnCompletionListener(mp -> {
            bgPlayerSecond.seekTo(0);
        });
    }

    public void playExplosion(long explodeOffset) {
        try {
            if (!isSilent()) {
                // Offsets past the clip length are dropped. With boomDuration 1200, offset 300
                // seeks to 300 ms and plays, while offset 1500 plays nothing.
                if (explodeOffset <= boomDuration) {
                    if (boomPlayer != null) {
                        if (!boomPlayer.isPlaying()) {
                            boomPlayer.seekTo((int) explodeOffset);
                            boomPlayer.start();
                        }
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    private void resetBoom() {
        try {
            if (boomPlayer != null) {
                // Pauses rather than stops, which keeps the player prepared so it can start again
                // after the seek to 0.
                if (boomPlayer.isPlaying())
                    boomPlayer.pause();
                boomPlayer.seekTo(0);
            }
        } catch (Exception exception) {
        }
    }

    private void playBg(int offset) {
        try {
            if (!isSilent()) {
                if (bgPlayer != null) {
                    if (!bgPlayer.isPlaying()) {
                        // Starts from wherever the player sits, which is 0 after a completion or a
                        // reset.
                        bgPlayer.start();
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    private void playBgSecond(int offset) {
        try {
            if (!isSilent()) {
                if (bgPlayerSecond != null) {
                    if (!bgPlayerSecond.isPlaying()) {
                        bgPlayerSecond.start();
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    private void resetBg() {
        try {
            if (bgPlayer != null) {
                if (bgPlayer.isPlaying())
                    bgPlayer.pause();
                bgPlayer.seekTo(0);
            }

            if (bgPlayerSecond != null) {
                if (bgPlayerSecond.isPlaying())
                    bgPlayerSecond.pause();
                bgPlayerSecond.seekTo(0);
            }
        } catch (Exception exception) {
        }
    }

    public void playFly(long offsetSound) {
        try {
            if (!isSilent()) {
                // Once the offset is beyond the fly clip, playback jumps straight to the
                // background track and the monitor takes over its looping.
                if (offsetSound > flyDuration) {
                    playBg(0);
                    startMonitor();
                } else {
                    if (flyPlayer != null) {
                        if (!flyPlayer.isPlaying()) {
                            flyPlayer.seekTo((int) offsetSound);
                            flyPlayer.start();
                            startMonitor();
                        }
                    }
                }
            }

        } catch (Exception exception) {
        }
    }

    public void stopFlyAndBg() {
        try {
            stopMonitor();
            resetBg();
            if (flyPlayer != null) {
                if (flyPlayer.isPlaying())
                    flyPlayer.pause();
                flyPlayer.seekTo(0);
            }
        } catch (Exception exception) {
        }
    }

    public void playMatExplosion(int offsetSound) {
        try {
            if (!isSilent()) {
                // The check compares the offset's magnitude with the clip length, then seeks to
                // the offset as given.
                if (Math.abs(offsetSound) <= matDuration) {
                    if (matPlayer != null) {
                        if (!matPlayer.isPlaying()) {
                            matPlayer.seekTo(offsetSound);
                            matPlayer.start();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void resetMat() {
        try {
            if (matPlayer != null) {
                if (matPlayer.isPlaying())
                    matPlayer.pause();
                matPlayer.seekTo(0);
            }
        } catch (Exception exception) {
        }
    }

    public void playWick(int offsetSound) {
        try {
            if (!isSilent()) {
                if (Math.abs(offsetSound) <= wickDuration) {
                    if (wickPlayer != null) {
                        if (!wickPlayer.isPlaying()) {
                            // The seek lands 80 ms further into the wick clip than the offset:
                            // offset 200 seeks to 280.
                            wickPlayer.seekTo(offsetSound + 80);
                            wickPlayer.start();
                        }
                    }
                }
            }
        } catch (Exception exception) {
        }
    }
    private void resetWick() {
        try {
            if (wickPlayer != null) {
                if (wickPlayer.isPlaying())
                    wickPlayer.pause();
                wickPlayer.seekTo(0);
            }
        } catch (Exception exception) {
        }
    }

    public void stopAll() {
        // The monitor is stopped first so it cannot start a background player while the players
        // are being rewound.
        stopMonitor();
        resetWick();
        resetMat();
        stopFlyAndBg();
        resetBg();
        resetBoom();
    }

    private boolean isSilent() {
        try {
            // Silent when the ringer mode is not RINGER_MODE_NORMAL (2) or the app's screen audio
            // setting is off. If either query throws, sound is treated as allowed.
            return audioManager.getRingerMode() != 2 || !AppSettings.isScreenAudio();
        } catch (Exception exception) {
        }

        return false;
    }

    public void release() {
        stopMonitor();
        releasePlayer(wickPlayer);
        releasePlayer(matPlayer);

        releasePlayer(flyPlayer);

        releasePlayer(bgPlayer);
        releasePlayer(bgPlayerSecond);
        releasePlayer(boomPlayer);
    }

    private void releasePlayer(MediaPlayer player) {
        if (player != null) {
            try {
                if (player.isPlaying())
                    player.stop();
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startMonitor() {
        try {
            stopMonitor();
            monitor = new FireworksSound.PlaybackMonitor();
            monitor.start();
        } catch (Exception exception) {
        }
    }

    private void stopMonitor() {
        try {
            if (monitor != null) {
                // The flag ends the loop at its next check. The interrupt wakes a sleeping thread,
                // whose InterruptedException then ends run.
                monitor.requestStop();
                monitor.interrupt();
                monitor = null;
            }
        } catch (Exception exception) {
        }
    }

    // Starts the next background track shortly before the currently playing one ends.
    class PlaybackMonitor extends Thread {
        /**
         * Milliseconds before a clip's end at which the next clip is started, so consecutive
         * tracks overlap slightly instead of leaving a gap.
         */
        final int leadTime;

        boolean running;

        PlaybackMonitor() {
            super();
            this.running = true;
            this.leadTime = 150;
        }

        public void requestStop() {
            this.running = false;
        }

        public void run() {
            try {
                // All three flags start true, so the first pass matches no branch, sleeps 500 ms
                // and only then reads the real playing states.
                boolean playingFly = true;
                boolean playingBg1 = true;
                boolean playingBg2 = true;
                // Runs until stopped, or until none of the fly and background players is playing.
                for (; running && (playingFly || playingBg1 || playingBg2); ) {
                    System.currentTimeMillis();
                    long sleep = 500;

                    // While fly plays alone, the thread sleeps until leadTime before its end. For
                    // example, flyDuration 3000 at position 1000 leaves fd 2000, so it sleeps 1850
                    // ms. Within the last 150 ms, the first background player is started.
                    if (playingFly && !playingBg1) {
                        int fp = flyPlayer.getCurrentPosition();
                        int fd = (int) (flyDuration - fp);

                        if (fd >= leadTime || fd <= 0)
                            sleep = fd - leadTime;
                        else
                            playBg(0);

                    } else if (playingBg1 && !playingBg2) {
                        // The background players hand off the same way: bg1 near its end starts
                        // bg2, and bg2 near its end starts bg1. Both use bgDuration because they
                        // load the same resource.
                        int p = bgPlayer.getCurrentPosition();
                        int d = (int) (bgDuration - p);

                        if (d >= leadTime || d <= 0)
                            sleep = d - leadTime;
                        else
                            playBgSecond(0);

                    } else if (playingBg2 && !playingBg1) {
                        int p = bgPlayerSecond.getCurrentPosition();
                        int d = (int) (bgDuration - p);

                        if (d >= leadTime || d <= 0)
                            sleep = d - leadTime;
                        else
                            playBg(0);

                    }

                    FireworksSound.PlaybackMonitor.sleep(sleep);
                    // States are read after the sleep, so a player started during this pass counts
                    // on the next one.
                    playingFly = flyPlayer.isPlaying();
                    playingBg1 = bgPlayer.isPlaying();
                    playingBg2 = bgPlayerSecond.isPlaying();
                }

            } catch (InterruptedException interruptedException) {

            } catch (Exception exception) {

            }

        }
    }

}
