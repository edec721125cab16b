/*
 * Plain public fields grouping one audio setup; no logic, all defaults zero or false.
 */
package com.cylalix.audio.driver.core.VI.util;

public class AudioConfig {
    public boolean ready;
    public boolean enabled;
    public int frameCount;
    public short volume;
    public int offset;
    public int length;
    public int bufferSize;
}
