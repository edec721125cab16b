/*
 * Resolves a Field by name, searching the class and its superclasses first and then its
 * interfaces, and reads or writes field values through reflection. Lookups are cached in a static
 * map keyed by the class's toString plus the field name; each map access is synchronized on that
 * map, while the search itself runs outside the lock. getField is the public entry into findField,
 * and the value methods make a field accessible before each get or set.
 */
package cn.jiguang.reflect;

import android.text.TextUtils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class FieldUtils {
    private static final String[] strings;
    /**
     * Shared by all threads and guarded by synchronizing on the map itself; an entry may hold null
     * when a search found nothing.
     */
    private static Map<String, Field> cache;

    static {
        strings = new String[]{"The field must not be null", "Reference to field %s is ambiguous relative to %s; a matching field exists on two or more implemented interfaces.", "The field name must not be blank/empty", "The class must not be null"};
        FieldUtils.cache = new HashMap();
    }

    /**
     * Checks the field is non-null, turns on accessibility when it is off and otherwise passes it
     * to MemberHelper.ensureAccessible, then reads it; for a static field Field.get ignores the
     * object argument.
     */
    public static Object getFieldValue(Field field, Object object) throws IllegalAccessException {
        Checks.require(field != null, strings[0]);
        if(!field.isAccessible()) {
            field.setAccessible(true);
        }
        else {
            MemberHelper.ensureAccessible((AccessibleObject) field);
        }
        return field.get(object);
    }

    public static Field getField(Class<?> cls, String name) {
        return findField(cls, name, true);
    }

    private static Field findField(Class<?> cls, String name, boolean forceAccess) {
        Checks.require(cls != null, strings[3]);
        Checks.require(!TextUtils.isEmpty(name), strings[2]);
        String key = cls.toString() + "" + name;
        Field field;
        synchronized(cache) {
            field = cache.get(key);
        }
        // A null cached value counts as a miss, so a name that earlier found nothing is searched
        // again on every call.
        if(field != null) {
            if(!field.isAccessible()) {
                field.setAccessible(true);
            }
            return field;
        }

        // walk the class hierarchy first
        Class current = cls;
        while(current != null) {
            try {
                // getDeclaredField sees fields of any visibility but only on this exact class, so
                // a private field declared in a parent is found on a later pass after moving to
                // the superclass.
                Field declaredField = current.getDeclaredField(name);
                if(!Modifier.isPublic(declaredField.getModifiers())) {
                    declaredField.setAccessible(true);
                }
                synchronized(cache) {
                    cache.put(key, declaredField);
                    return declaredField;
                }
            }
            catch(NoSuchFieldException e) {
                current = current.getSuperclass();
            }
        }

        // then look for a single matching interface constant
        Field match = null;
        // getField on an interface finds public constants, including inherited ones; the check
        // runs before each new match is stored, so a second interface declaring the name fails it
        // with the ambiguity message formatted with the name and class.
        for(Class iface : ReflectHelper.getAllInterfaces(cls)) {
            try {
                Field candidate = iface.getField(name);
                Checks.require(match == null, strings[1], name, cls);
                match = candidate;
            }
            catch(NoSuchFieldException e) {
            }
        }
        synchronized(cache) {
            cache.put(key, match);
            return match;
        }
    }

    public static void setFieldValue(Field field, Object object, Object object1) throws IllegalAccessException {
        Checks.require(field != null, strings[0]);
        if(!field.isAccessible()) {
            field.setAccessible(true);
        }
        else {
            MemberHelper.ensureAccessible((AccessibleObject) field);
        }
        field.set(object, object1);
    }

    // XOR-decodes an embedded string constant
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int index = 0;
        do {
            int key;
            switch(index % 5) {
            case 0:
                key = 61;
                break;
            case 1:
                key = 46;
                break;
            case 2:
                key = 60;
                break;
            case 3:
                key = 94;
                break;
            default:
                key = 110;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while(index < chars.length);
        return new String(chars).intern();
    }
}
