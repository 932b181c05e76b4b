package com.js.jscom.utils;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Reads and writes fields, private ones too, along a path of field names. Each field is looked up
 * in the object's class and then its superclasses. Failures are silent.
 */
public class ReflectionUtil {

    /**
     * The value at the end of the field path, or null when any field is missing.
     */
    public static Object getDeclaredFiled(Object target, String... fieldPath) {
        try {
            Object value = target;
            for (String name : fieldPath) {
                // A null value partway along throws NullPointerException, which the catch also
                // turns into null.
                value = findField(value.getClass(), name).get(value);
            }
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the last field of the path on the object that the rest of the path reaches. Nothing
     * happens when any step fails, including an empty path.
     */
    public static void setDeclaredFiled(Object target, Object value, String... fieldPath) {
        try {
            // With a one-name path the copied path is empty and the owner is target itself.
            Object owner = getDeclaredFiled(target, Arrays.copyOf(fieldPath, fieldPath.length - 1));
            findField(owner.getClass(), fieldPath[fieldPath.length - 1]).set(owner, value);
        } catch (Exception e) {
        }
    }

    private static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        // The nearest declaration wins, so a subclass field hides a superclass field of the same
        // name.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
