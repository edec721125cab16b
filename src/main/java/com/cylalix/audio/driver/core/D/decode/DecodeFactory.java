package com.cylalix.audio.driver.core.D.decode;

import com.cylalix.audio.driver.core.D.util.Log2;

import java.util.LinkedList;

/**
 * Factory class to create a decode thread that the caller can later start.
 */
class DecodeFactory {

  private static final String TAG = "DecodeFactory";

  static public SyncSearchThread create(final int sampleRate,
      final int codec, LinkedList sampleTransferQueue,
      DecodeManager dataReceiver) {
    int scale;
    // codec 0 counts in 3675 Hz steps, codec 3 in 14700 Hz steps
    if (codec != 0) {
      if (codec != 3) {
        return null;
      }
      scale = sampleRate / 14700;
    } else {
      scale = sampleRate / 3675;
    }
    switch (scale) {
      case 5:
      case 9:
        break;
      case 3:
        Log2.debug(TAG, "create D14700 thread!");
        return new Decoder14700(sampleTransferQueue, dataReceiver);
      case 6:
        Log2.debug(TAG, "create D22050 thread!");
        return new Decoder22050(sampleTransferQueue, dataReceiver);
      case 12:
        Log2.debug(TAG, "create D3675 thread!");
        return new Decoder3675(sampleTransferQueue, dataReceiver);
      default:
        break;
    }
    return null;
  }
}
