/*
 * Plays queued sample buffers through the shared Player, then hands control to the receive thread.
 * While the decoder is not idle, the loop sleeps in 2 ms steps. Otherwise it takes the latest
 * buffer from pending and, under AudioUtils.trackLock, resets the decoder's sample offset and work
 * state, writes the buffer to the track, optionally waits Config.delayMillis, and stops playback.
 * finishSend then enables audio, notifies trackLock and waits on it, so this thread stays parked
 * until ReceiveThread notifies it from pauseReceive.
 */
package com.cylalix.audio.driver.core.D.decode;

import android.media.AudioTrack;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.cylalix.audio.driver.core.D.device.AudioUtils;
import com.cylalix.audio.driver.core.D.device.Player;
import com.cylalix.audio.driver.core.D.device.PlayerHandler;
import com.cylalix.audio.driver.core.D.util.Config;
import com.cylalix.audio.driver.core.D.util.DecodeHooks;
import com.cylalix.audio.driver.core.D.util.Log2;

import java.util.LinkedList;

public class SendThread extends Thread {
    private String TAG = "SendThread";
    DecodeManager decoder = null;
    int loopCount = 0;
    /**
     * Holds at most one buffer, because enqueue clears it before adding.
     */
    private LinkedList pending = new LinkedList();
    private int sendIndex = -1;
    /**
     * Volatile so that refreshTrack, called from another thread, is seen by the loop; run copies
     * it into a local for each send.
     */
    private volatile Player track = AudioUtils.getTrackHandler();


    /**
     * Called while holding trackLock inside run. Audio is enabled before the notify, so a receive
     * thread woken from its disabled-audio wait goes on to read. The wait releases trackLock until
     * pauseReceive notifies back.
     */
    private void finishSend() {
        AudioUtils.setEnabled(true);
        DecodeHooks.endSend();
        DecodeHooks.resetSend();
        AudioUtils.trackLock.notify();
        try {
            AudioUtils.trackLock.wait();
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public SendThread(DecodeManager c) {
        this.decoder = c;
    }

    public int getSendIndex() {
        return this.sendIndex;
    }

    /**
     * Replaces any buffer not yet sent. For example, if A and then B are enqueued before the loop
     * polls, only B is written.
     */
    public synchronized void enqueue(short[] args) {
        synchronized (this.pending) {
            this.pending.clear();
            this.pending.add(args);
        }
    }

    public void refreshTrack() {
        this.track = AudioUtils.getTrackHandler();
        if (this.track == null) {
            Log2.info(getName(),"track is null");
        }
    }

    public void run() {
        while (true) {
            short[] poll;
            this.loopCount++;
            //如果解码状态有变就休眠
            if (this.decoder.getDecodeState() != DecodeManager.STATE_IDLE) {
                try {
                    sleep(2);
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else {
                synchronized (this.pending) {
                    // A 2 ms timed wait, rather than an untimed one, lets the loop recheck the
                    // decode state and the track even when nothing is queued.
                    if (this.pending.size() == 0) {
                        try {
                            this.pending.wait(2);
                        } catch (InterruptedException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                    // continue leaves the synchronized block and releases pending's monitor; any
                    // queued buffer stays for the next pass.
                    if (this.track == null) {
                        this.track = AudioUtils.getTrackHandler();
                        continue;
                    }
                    poll = (short[]) this.pending.poll();
                }
                // 本轮发送使用同一个播放器实例
                Player track = this.track;
                // While the track reports ERROR_CODE, the loop backs off 20 ms and the polled
                // buffer is not written.
                if (track != null && track.getState() == PlayerHandler.ERROR_CODE) {
                    try {
                        sleep(20);
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                } else if (poll != null && track != null) {
                    synchronized (AudioUtils.trackLock) {
                        Log2.debug(TAG,"send");
                        DecodeHooks.beginSend();
                        DecodeHooks.prepareSend();
                        // Cleared before playback, so the decoder's sample offset counts from this
                        // send.
                        this.decoder.shiftedSamples = 0;
                        this.decoder.setWorkState(DecodeManager.STATE_IDLE);

                        track.play();
                        int length = poll.length;
                        int totalWrote = 0;
                        // Writes resume at totalWrote until the whole buffer is written or the
                        // track stops playing. For example, 1000 samples accepted as 600 and then
                        // 400 take two calls. A return of -3 or -2 ends the loop and leaves the
                        // rest unwritten.
                        while (totalWrote < length && track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            int writeRet = track.write(poll, totalWrote + 0, length - totalWrote);
                            Log2.debug(TAG, "writeRet:" + writeRet);
                            if (-3 == writeRet || -2 == writeRet) {
                                break;
                            }
                            totalWrote += writeRet;
                        }
                        // flush and the optional delay both come before stop, so playback is
                        // stopped only after the delay.
                        track.flush();
                        if (Config.delayMillis > 0) {
                            try {
                                sleep((long) Config.delayMillis);
                            } catch (InterruptedException e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                        track.stop();
                        finishSend();
                    }
                }
            }
        }
    }
}
