package cn.jiguang.reflect;

import org.apache.commons.lang3.ClassUtils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

final class MemberHelper {
    private static final List<Class<?>> WIDENING = Arrays.<Class<?>>asList(
            Byte.TYPE, Short.TYPE, Character.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE);

    static boolean isAccessible(Member member) {
        return member != null && Modifier.isPublic(member.getModifiers()) && !member.isSynthetic();
    }

    // a public member of a package-private class needs setAccessible to be called from outside
    static void ensureAccessible(AccessibleObject object) {
        if(object == null || object.isAccessible()) {
            return;
        }
        Member member = (Member) object;
        if(isAccessible(member) && !Modifier.isPublic(member.getDeclaringClass().getModifiers())) {
            try {
                object.setAccessible(true);
            } catch(SecurityException e) {
            }
        }
    }

    static boolean isAssignable(Class<?>[] from, Class<?>[] to, boolean autoboxing) {
        return ClassUtils.isAssignable(from, to, autoboxing);
    }

    // < 0 when left fits the actual argument types more closely than right
    static int compareParameterTypes(Class<?>[] left, Class<?>[] right, Class<?>[] actual) {
        return Float.compare(cost(actual, left), cost(actual, right));
    }

    private static float cost(Class<?>[] actual, Class<?>[] target) {
        float total = 0;
        for(int i = 0; i < actual.length; i++) {
            total += cost(actual[i], target[i]);
        }
        return total;
    }

    private static float cost(Class<?> from, Class<?> to) {
        if(to.isPrimitive()) {
            float boxing = from.isPrimitive() ? 0 : 0.1f;
            Class<?> primitive = from.isPrimitive() ? from : ClassUtils.wrapperToPrimitive(from);
            return boxing + WIDENING.indexOf(to) - WIDENING.indexOf(primitive);
        }
        if(from == null) {
            return 1.5f;
        }
        from = ClassUtils.primitiveToWrapper(from);
        float steps = 0;
        for(Class<?> current = from; current != null; current = current.getSuperclass()) {
            if(current.equals(to)) {
                return steps;
            }
            if(to.isInterface() && to.isAssignableFrom(current)) {
                return steps + 0.25f;
            }
            steps++;
        }
        return steps + 1.5f;
    }
}
