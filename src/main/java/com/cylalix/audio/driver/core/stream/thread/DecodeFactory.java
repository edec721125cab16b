package com.cylalix.audio.driver.core.stream.thread;

import com.cylalix.audio.driver.core.util3.Logger;

import java.util.LinkedList;

/**
 * DecodeFactory creates Decoder instances based on the sample rate, bit rate, and sampleQueue
 * passed as parameters.
 */
class DecodeFactory {

    private static final String TAG = "DecodeFactory";

    /**
     * Create decoder based on sample rate, bit rate and queue.
     *
     * @return the decoder, or null if the combination is not supported.
     */
    public static SyncFindThread createDecoder(int sampleRate, int baudRate, LinkedList sampleQueue,
            DecodeManager decodeManager) {

        // Integer division gives samples per bit. Mode 0 yields 12 at 44100, 6 at 22050 and 3 at
        // 11025. Mode 3 yields 3 at 44100 and 1 at 22050. Any other mode leaves 0.
        int rateFactor = 0;
        switch (baudRate) {
            case 0:
                // 3675
                rateFactor = sampleRate / 3675;
                break;
            case 3:
                // 14700
                rateFactor = sampleRate / 14700;
                break;
            default:
                break;
        }

        SyncFindThread decThread = null;
        // the rate factor is the number of samples in a bit
        switch (rateFactor) {

            // The decoder is chosen by samples per bit, not by mode. So mode 0 at 22050 gets
            // Decode22050, while mode 0 at 11025 and mode 3 at 44100 both get Decode14700.
            case 12:
                Logger.logDebug(TAG, "create D3675 thread!");
                decThread = new Decode3675(sampleQueue, decodeManager);
                break;

            case 6:
                Logger.logDebug(TAG, "create D22050 thread!");
                decThread = new Decode22050(sampleQueue, decodeManager);
                break;

            case 3:
                Logger.logDebug(TAG, "create D14700 thread!");
                decThread = new Decode14700(sampleQueue, decodeManager);
                break;

            // Factors 9 and 5, like every unlisted factor, produce null.
            case 9:
            case 5:
            default:
                break;
        }

        return decThread;
    }

}
