/*
 * Finds and invokes static methods by name, taking parameter types from the runtime classes of the
 * supplied arguments. invokeStatic asks findMethod, which first tries an exact public match and
 * otherwise picks the most specific public method whose parameters accept the given types; a
 * method whose declaring class is not public is swapped for the same signature on a public
 * interface or public superclass. Results, including null for no match, go into a static map keyed
 * by class, name and parameter types and guarded by synchronizing on it.
 */
package cn.jiguang.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class MethodUtils {
    private static final String[] strings;
    private static Map<String, Method> cache;

    static {
        strings = new String[]{"() on class: ", "No such accessible method: "};
        MethodUtils.cache = new HashMap();
    }

    /**
     * Walks start and then each superclass; for every public interface it tries the declared
     * method and on a miss recurses into that interface, whose getInterfaces lists the interfaces
     * it extends. The first hit in declaration order wins; null means no public interface declares
     * it.
     */
    private static Method findInterfaceMethod(Class<?> start, String methodName, Class<?>... parameterTypes) {
        for(Class<?> current = start; current != null; current = current.getSuperclass()) {
            Class<?>[] interfaces = current.getInterfaces();
            for(int i = 0; i < interfaces.length; i++) {
                if(Modifier.isPublic(interfaces[i].getModifiers())) {
                    try {
                        return interfaces[i].getDeclaredMethod(methodName, parameterTypes);
                    }
                    catch(NoSuchMethodException e) {
                        Method method = MethodUtils.findInterfaceMethod(interfaces[i], methodName, parameterTypes);
                        if(method != null) {
                            return method;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Arguments are normalised by ReflectHelper.nullToEmpty and their classes become the lookup
     * types, so an Integer argument needs a parameter that accepts Integer. The method is invoked
     * with a null receiver, which Method.invoke rejects with NullPointerException for instance
     * methods.
     */
    public static Object invokeStatic(Class cls, String methodName, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object[] arguments = ReflectHelper.nullToEmpty(args);
        Class[] parameterTypes = ReflectHelper.nullToEmpty(ReflectHelper.toClasses(arguments));
        Object[] invokeArguments = ReflectHelper.nullToEmpty(arguments);
        Method method = findMethod(cls, methodName, parameterTypes);
        if(method == null) {
            // For name foo on class a.B the message reads "No such accessible method: foo() on
            // class: a.B".
            throw new NoSuchMethodException(new StringBuilder(strings[1]).append(methodName).append(strings[0]).append(cls.getName()).toString());
        }
        return method.invoke(null, invokeArguments);
    }

    private static Method findMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
        StringBuilder builder = new StringBuilder();
        builder.append(cls.toString());
        builder.append("");
        builder.append(methodName);
        // A lookup with no parameter types appends the Void class instead, giving no-argument
        // lookups their own marker in the key.
        if(parameterTypes != null && parameterTypes.length > 0) {
            for(Class<?> type : parameterTypes) {
                builder.append(type.toString());
                builder.append("");
            }
        }
        else {
            builder.append(Void.class.toString());
        }
        String key = builder.toString();
        Method method;
        synchronized(cache) {
            method = cache.get(key);
        }
        // A null entry stored by an earlier failed search is treated as a miss and searched again.
        if(method != null) {
            if(!method.isAccessible()) {
                method.setAccessible(true);
            }
            return method;
        }

        try {
            Method exact = cls.getMethod(methodName, parameterTypes);
            MemberHelper.ensureAccessible((AccessibleObject) exact);
            synchronized(cache) {
                cache.put(key, exact);
                return exact;
            }
        }
        catch(NoSuchMethodException e) {
            // fall back to the closest compatible public method
            Method best = null;
            for(Method candidate : cls.getMethods()) {
                if(candidate.getName().equals(methodName) && MemberHelper.isAssignable(parameterTypes, candidate.getParameterTypes(), true)) {
                    Method match = candidate;
                    // An inaccessible candidate is dropped; one declared in a non-public class is
                    // replaced by the matching method on a public interface, or failing that on
                    // the nearest public superclass, and dropped if neither exists.
                    if(!MemberHelper.isAccessible((Member) match)) {
                        match = null;
                    }
                    else {
                        Class<?> declaringClass = match.getDeclaringClass();
                        if(!Modifier.isPublic(declaringClass.getModifiers())) {
                            String name = match.getName();
                            Class<?>[] types = match.getParameterTypes();
                            match = findInterfaceMethod(declaringClass, name, types);
                            if(match == null) {
                                match = findPublicSuperMethod(declaringClass, name, types);
                            }
                        }
                    }
                    // A candidate replaces best only when compareParameterTypes ranks it below
                    // best against the requested types, so on a tie the earlier method from
                    // getMethods is kept.
                    if(match != null && (best == null
                            || MemberHelper.compareParameterTypes(match.getParameterTypes(), best.getParameterTypes(), parameterTypes) < 0)) {
                        best = match;
                    }
                }
            }
            if(best != null) {
                MemberHelper.ensureAccessible((AccessibleObject) best);
            }
            synchronized(cache) {
                cache.put(key, best);
                return best;
            }
        }
    }

    /**
     * Starts at the parent of start, not start itself, and stops at the first public superclass,
     * returning its getMethod result or null without climbing further; since getMethod includes
     * inherited public methods, a method from a higher public ancestor is still found there.
     */
    private static Method findPublicSuperMethod(Class<?> start, String methodName, Class<?>... parameterTypes) {
        while(true) {
            start = start.getSuperclass();
            if(start == null) {
                break;
            }

            if(Modifier.isPublic(start.getModifiers())) {
                try {
                    return start.getMethod(methodName, parameterTypes);
                }
                catch(NoSuchMethodException e) {
                    return null;
                }
            }
        }

        return null;
    }

    // XOR-decodes an embedded string constant
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int index = 0;
        do {
            int key;
            switch(index % 5) {
            case 0:
                key = 49;
                break;
            case 1:
                key = 73;
                break;
            case 2:
                key = 66;
                break;
            case 3:
                key = 117;
                break;
            default:
                key = 18;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while(index < chars.length);
        return new String(chars).intern();
    }
}
