/*
 * Mutable per-frame record of voice flags, volume, buffer positions, sample count and frame index.
 */
package com.cylalix.audio.driver.core.IV.common;

public class FrameState {
    public boolean silent;
    public boolean speaking;
    public short volume;

    public int writePos;
    public int readPos;
    public int sampleCount;
    public int frameIndex;
}
