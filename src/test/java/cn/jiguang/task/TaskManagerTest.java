package cn.jiguang.task;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
    @Test
    public void executeRunsTasksBeforeAndAfterShutdown() throws Exception {
        TaskManager manager = TaskManager.getInstance();
        CountDownLatch first = new CountDownLatch(1);
        manager.execute(first::countDown);
        assertTrue(first.await(5, TimeUnit.SECONDS));
        manager.shutdown();
        CountDownLatch second = new CountDownLatch(1);
        manager.execute(second::countDown);
        assertTrue(second.await(5, TimeUnit.SECONDS));
    }
}
