package cn.jiguang.reflect;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldUtilsTest {
    static class Base {
        private String name = "base";
    }

    static class Child extends Base {
    }

    interface Limits {
        int LIMIT = 7;
    }

    interface OtherLimits {
        int LIMIT = 8;
    }

    static class Limited implements Limits {
    }

    static class Both implements Limits, OtherLimits {
    }

    @Test
    public void privateFieldOfSuperclassIsReadAndWritten() throws Exception {
        Child child = new Child();
        Field field = FieldUtils.getField(Child.class, "name");
        assertEquals("base", FieldUtils.getFieldValue(field, child));
        FieldUtils.setFieldValue(field, child, "child");
        assertEquals("child", FieldUtils.getFieldValue(field, child));
    }

    @Test
    public void interfaceConstantIsFound() throws Exception {
        assertEquals(7, FieldUtils.getFieldValue(FieldUtils.getField(Limited.class, "LIMIT"), null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void constantOfTwoInterfacesIsRefused() {
        FieldUtils.getField(Both.class, "LIMIT");
    }
}
