package cn.jiguang.reflect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MethodUtilsTest {
    @Test
    public void invokeStaticTakesTheExactMethod() throws Exception {
        assertEquals(42, MethodUtils.invokeStatic(Integer.class, "parseInt", "42"));
    }

    @Test
    public void invokeStaticTakesTheClosestWideningMethod() throws Exception {
        // int and long widen to max(long, long), max(float, float) and max(double, double): long is closest
        assertEquals(5L, MethodUtils.invokeStatic(Math.class, "max", 3, 5L));
    }

    @Test
    public void invokeStaticWithoutMatchThrows() throws Exception {
        try {
            MethodUtils.invokeStatic(Integer.class, "parseInt", new Object());
        } catch(NoSuchMethodException e) {
            assertEquals("No such accessible method: parseInt() on class: java.lang.Integer", e.getMessage());
            return;
        }
        throw new AssertionError("no NoSuchMethodException");
    }
}
