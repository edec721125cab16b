package cn.jiguang.reflect;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ClassUtils;

import java.util.List;

final class ReflectHelper {
    static List<Class<?>> getAllInterfaces(Class<?> cls) {
        return ClassUtils.getAllInterfaces(cls);
    }

    static Object[] nullToEmpty(Object[] array) {
        return ArrayUtils.nullToEmpty(array);
    }

    static Class<?>[] nullToEmpty(Class<?>[] array) {
        return ArrayUtils.nullToEmpty(array);
    }

    static Class<?>[] toClasses(Object... array) {
        return ClassUtils.toClass(array);
    }
}
