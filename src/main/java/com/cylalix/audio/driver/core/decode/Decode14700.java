/*
 * Turns analysed windows into runs of ±1 symbols for a three-sample symbol width, and steps a pair
 * of reusable window objects forward. advanceWindow looks for the next peak and then classifies
 * the pending window. On success it swaps the two windows so the classified one becomes current. A
 * missing peak or an out-of-range window resets the sync state to 0 instead.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.AudioParams;
import com.cylalix.audio.driver.core.util.PerfTimer;
import com.cylalix.audio.driver.core.util.RecentLog;

import java.util.LinkedList;

public class Decode14700 extends FindThread {

    public Decode14700(LinkedList lis, DecodeManager sf) {
        super(lis, sf);
        symbolWidth = 3;
    }

    @Override
    protected int advanceWindow() {
        PerfTimer.markAnalyseStart();
        // -1 means no further peak was found, so sync is reset and the windows are left as they
        // are.
        int idx = findNextPeekIndex();
        if (idx == -1) {
            setSyncState(0);
            return 0;
        }

        AudioParams tp;

        tp = nextWindow;
        // classifyWindow returns 0 only when the distance exceeds 11, so only that case drops
        // sync; short, zero or negative distances still count as one symbol.
        if (classifyWindow(tp) == 0) {
            setSyncState(0);
            return 0;
        }

        tp.enabled = true;

        // The two objects are swapped rather than copied, so the old current window is reused as
        // the next one, and sampleIndex then takes its gain.
        tp = currentWindow;
        currentWindow = nextWindow;
        nextWindow = tp;

        sampleIndex = nextWindow.gain;

        PerfTimer.markAnalyseEnd();
        return 0;
    }

    @Override
    protected int classifyWindow(AudioParams w) {
        // Example: gain 20 and frameSize 14 give distance 7, which pushes two symbols of the same
        // sign and returns 2.
        int distance = (w.gain - w.frameSize) + 1;
        RecentLog.add(String.valueOf(distance) + "/" + symbolCount + "/" + symbolStart);

        if (distance <= 4) {
            int symbol = w.muted ? 1 : -1;
            pushSymbol(symbol);
            int count = 1;
            w.bufferSize = count;
            return count;
        } else if (distance <= 7) {
            int s0 = w.muted ? 1 : -1;
            int s1 = w.muted ? 1 : -1;
            pushSymbol(s0);
            pushSymbol(s1);
            int count = 2;
            w.bufferSize = count;
            return count;
        } else if (distance <= 11) {
            int s0 = w.muted ? 1 : -1;
            int s1 = w.muted ? 1 : -1;
            int s2 = w.muted ? 1 : -1;
            pushSymbol(s0);
            pushSymbol(s1);
            pushSymbol(s2);
            int count = 3;
            w.bufferSize = count;
            return count;
        }

        pushSymbol(0);
        w.bufferSize = 0;
        return 0;
    }
}
