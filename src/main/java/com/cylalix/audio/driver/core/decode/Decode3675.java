/*
 * Classifies a window for a twelve-sample symbol width and logs each distance with the current
 * symbol count and start. It pushes one, two or three equal symbols, +1 when muted and -1
 * otherwise, or a single 0 when the distance is past 40.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.AudioParams;
import com.cylalix.audio.driver.core.util.RecentLog;

import java.util.LinkedList;

public class Decode3675 extends FindThread {

    public Decode3675(LinkedList lis, DecodeManager sf) {
        super(lis, sf);
        symbolWidth = 12;
    }

    @Override
    protected int classifyWindow(AudioParams w) {
        int distance = w.gain - w.frameSize;
        RecentLog.add(String.valueOf(distance) + "/" + symbolCount + "/" + symbolStart);

        // Any distance up to 16, including zero or negative, counts as one symbol, so the next
        // test only ever sees 17 to 28.
        if (distance <= 16) {
            int s0 = w.muted ? 1 : -1;
            pushSymbol(s0);
            int count = 1;
            w.bufferSize = count;
            return count;
        }

        if (distance >= 16 && distance <= 28) {
            int s0 = w.muted ? 1 : -1;
            int s1 = w.muted ? 1 : -1;
            pushSymbol(s0);
            pushSymbol(s1);
            int count = 2;
            w.bufferSize = count;
            return count;
        }

        // Example: distance 35 falls past 28 and up to 40, giving three symbols; 41 or more pushes
        // 0 and returns 0.
        if (distance <= 40) {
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
