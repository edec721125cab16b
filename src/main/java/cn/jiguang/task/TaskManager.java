/*
 * Holds one process-wide instance, created when the class loads, that owns a single-thread
 * executor for immediate tasks, a single-thread scheduled executor and a list of weak references
 * to scheduled futures. execute hands work to the plain executor, replacing it first if it has
 * been shut down, so tasks run one at a time in submission order. shutdown cancels the tracked
 * futures, shuts both executors down and waits for them.
 */
package cn.jiguang.task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import cn.jiguang.log.Logger;

public final class TaskManager {
    private static final String[] strings;
    private static TaskManager instance;
    /**
     * Weak references keep this list from holding futures reachable; a cleared reference reads as
     * null and is skipped.
     */
    private ArrayList<WeakReference<ScheduledFuture<?>>> futures;
    private ExecutorService executor;
    private ScheduledExecutorService scheduledExecutor;
    /**
     * Applied separately to each executor in shutdown, so with the default 5 it can block for up
     * to 10 seconds.
     */
    private long awaitSeconds;

    static {
        strings = new String[]{"shutdown failed: ", "TaskManager"};
        instance = new TaskManager();
    }

    private TaskManager() {
        this.futures = new ArrayList();
        this.executor = Executors.newSingleThreadExecutor();
        this.scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        this.awaitSeconds = 5;
    }

    public static TaskManager getInstance() {
        return instance;
    }

    public final void execute(Runnable r) {
        if(this.executor.isShutdown()) {
            this.executor = Executors.newSingleThreadExecutor();
        }

        this.executor.execute(r);
    }

    public final void shutdown() {
        try {
            int i;
            for(i = 0; i < this.futures.size(); ++i) {
                ScheduledFuture sm = (ScheduledFuture)((WeakReference)this.futures.get(i)).get();
                if(sm != null) {
                    // cancel(false) stops pending runs without interrupting one already running.
                    sm.cancel(false);
                }
            }

            this.futures.clear();
            if(!this.executor.isShutdown()) {
                this.executor.shutdown();
            }

            if(!this.scheduledExecutor.isShutdown()) {
                this.scheduledExecutor.shutdown();
            }

            // Any exception here, including an InterruptedException from the waits, is caught
            // below and logged under the tag in strings[1].
            this.executor.awaitTermination(this.awaitSeconds, TimeUnit.SECONDS);
            this.scheduledExecutor.awaitTermination(this.awaitSeconds, TimeUnit.SECONDS);
        } catch (Exception exception) {
            Logger.warn(strings[1], strings[0] + exception.getMessage());
        }

    }

    // XOR-decodes an embedded string constant
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int index = 0;
        do {
            int key;
            switch(index % 5) {
            case 0:
                key = 95;
                break;
            case 1:
                key = 72;
                break;
            case 2:
                key = 53;
                break;
            case 3:
                key = 97;
                break;
            default:
                key = 58;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while(index < chars.length);
        return new String(chars).intern();
    }
}
