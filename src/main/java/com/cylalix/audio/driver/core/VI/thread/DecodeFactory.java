/*
 * Chooses the decoder thread for a sample rate and bound code, and hands it the shared sample
 * queue and the manager; any other bound, or a ratio with no matching case, yields null.
 */
package com.cylalix.audio.driver.core.VI.thread;

import com.cylalix.audio.driver.core.VI.util.Logger;

import java.util.LinkedList;

class DecodeFactory
{
    private static final String TAG = "DecodeFactory";

    public static SyncFindThread create(int sampleRate, int bound, LinkedList queue, DecodeManager manager)
    {
        int rate;
        // The ratio uses integer division. Examples: bound 0 at 44100 gives 12, a Decoder3675;
        // bound 3 at 44100 gives 3, a Decoder14700; bound 0 at 22050 gives 6, a Decoder22050.
        if (bound == 0)
        {
            rate = sampleRate / 3675;
        }
        else if (bound == 3)
        {
            rate = sampleRate / 14700;
        }
        else
        {
            return null;
        }
        switch (rate)
        {
            case 12:
                Logger.debug(TAG, "create D3675 thread!");
                return new Decoder3675(queue, manager);
            case 3:
                Logger.debug(TAG, "create D14700 thread!");
                return new Decoder14700(queue, manager);
            case 6:
                Logger.debug(TAG, "create D22050 thread!");
                return new Decoder22050(queue, manager);
        }

        return null;
    }
}
