/*
 * Picks a decoder from the rate and mode: mode 0 divides the rate by 3675 and mode 3 divides it by
 * 14700. The integer quotient 3, 6 or 12 selects Decode14700, Decode22050 or Decode3675, and any
 * other mode or quotient yields null.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.Logger;

import java.util.LinkedList;

class DecodeFactory {
    private static final String TAG = "DecodeFactory";

    public static FindThread create(int baud, int k, LinkedList lis, DecodeManager sf) {
        FindThread thread = null;
        int res;
        if(k == 0){
            // Example: 44100 / 3675 = 12 gives Decode3675, while 48000 gives 13 and so null.
            res = baud / 3675;
        } else if(k == 3){
            // Example: 44100 / 14700 = 3 gives Decode14700; 22050 gives 1, which has no case.
            res = baud / 14700;
        } else {
            return null;
        }
        switch (res) {
            case 3:
                Logger.logDebug(TAG, "create D14700 thread!");
                thread = new Decode14700(lis, sf);
                break;
            case 5:
                break;
            case 6:
                Logger.logDebug(TAG, "create D22050 thread!");
                thread = new Decode22050(lis, sf);
                break;
            case 9:
                break;
            case 12:
                Logger.logDebug(TAG, "create D3675 thread!");
                thread = new Decode3675(lis, sf);
                break;
        }
        return thread;
    }
}
