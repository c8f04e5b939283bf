package syu.reflex;

import java.lang.reflect.Field;

/**
 * Stand-in for the syu reflection helpers: reads and writes a (possibly private or static) field
 * found by name in a class or its superclasses. A missing class or field gives null on read and
 * is ignored on write.
 */
public class ReflexField<T> {
    private final Field mField;

    public ReflexField(String className, String fieldName) {
        this(ReflexMethod.classOf(className), fieldName);
    }

    public ReflexField(Class<?> clazz, String fieldName) {
        Field found = null;
        for (Class<?> c = clazz; c != null && found == null; c = c.getSuperclass()) {
            try {
                found = c.getDeclaredField(fieldName);
                found.setAccessible(true);
            } catch (NoSuchFieldException ignored) {
            }
        }
        mField = found;
    }

    /** The value of a static field. */
    public T getFieldValue() {
        return getFieldValue(null);
    }

    @SuppressWarnings("unchecked")
    public T getFieldValue(Object obj) {
        try {
            return mField == null ? null : (T) mField.get(obj);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public void setField(Object obj, Object value) {
        try {
            if (mField != null) mField.set(obj, value);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
