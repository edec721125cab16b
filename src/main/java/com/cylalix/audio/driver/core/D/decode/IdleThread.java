/*
 * Defines a thread that, once started, does no work and ends right away.
 */
package com.cylalix.audio.driver.core.D.decode;

/**
 * {@link #run()} 为空实现的线程。
 */
public class IdleThread extends Thread {
    @Override
    public void run() {
    }
}
