package com.yy.mobile.perf.executor;

import java.lang.reflect.Field;

public class ReflectionHelper {

    /**
     * Returns the value of the named field, declared in the object's class or a superclass,
     * private fields included; null when it can't be read.
     */
    public static Object getFieldValue(Object obj, String fieldName) {
        // Searches up from the runtime class, so when a subclass hides a field of the same name,
        // the subclass's value is returned.
        for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                // Any failure other than a missing field ends the search with null; superclasses
                // are not tried.
                return null;
            }
        }
        return null;
    }
}
