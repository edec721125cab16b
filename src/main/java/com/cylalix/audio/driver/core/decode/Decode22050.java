/*
 * Classifies a window for a six-sample symbol width by the gap between its gain and frameSize. It
 * pushes one to three equal symbols, +1 when muted and -1 otherwise, or a single 0 when the gap is
 * out of range.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.AudioParams;

import java.util.LinkedList;

public class Decode22050 extends FindThread {

    public Decode22050(LinkedList lis, DecodeManager sf) {
        super(lis, sf);
        symbolWidth = 6;
    }

    @Override
    protected int classifyWindow(AudioParams w) {
        // Example: gain 30 and frameSize 18 give 12, which lands in 9–15 and pushes two symbols.
        int distance = w.gain - w.frameSize;

        // Gaps below 4 push a 0 and return 0 but, unlike the over-20 case, leave bufferSize
        // untouched.
        if (distance < 4) {
            pushSymbol(0);
            return 0;
        }

        int count;
        int s0;
        int s1;
        int s2;

        if (distance <= 8) {
            s0 = w.muted ? 1 : -1;
            pushSymbol(s0);
            count = 1;
            w.bufferSize = count;
            return count;
        }

        if (distance <= 15) {
            s0 = w.muted ? 1 : -1;
            s1 = w.muted ? 1 : -1;
            pushSymbol(s0);
            pushSymbol(s1);
            count = 2;
            w.bufferSize = count;
            return count;
        }

        if (distance <= 20) {
            s0 = w.muted ? 1 : -1;
            s1 = w.muted ? 1 : -1;
            s2 = w.muted ? 1 : -1;
            pushSymbol(s0);
            pushSymbol(s1);
            pushSymbol(s2);
            count = 3;
            w.bufferSize = count;
            return count;
        }

        pushSymbol(0);
        w.bufferSize = 0;
        return 0;
    }
}
