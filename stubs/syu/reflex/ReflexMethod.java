package syu.reflex;

import java.lang.reflect.Method;

/**
 * Stand-in for the syu reflection helpers: calls a (possibly hidden) method by name. The class is
 * the target's unless setupClass names it; the overload is the first whose parameters accept the
 * given arguments, boxed values matching primitive parameters, and of exactly the paramClasses
 * types when those are given.
 */
public class ReflexMethod {
    private final String mName;
    private Class<?> mClass;
    private Object mTarget;
    private Object[] mParams = new Object[0];
    private Class<?>[] mParamClasses;

    public ReflexMethod(String name) {
        mName = name;
    }

    public <T> ReflexMethod setupClass(Class<T> clazz) {
        mClass = clazz;
        return this;
    }

    /** The class by name; a missing class leaves the target's. */
    public ReflexMethod setupClass(String className) {
        mClass = classOf(className);
        return this;
    }

    /** The overload with exactly these parameter types. */
    public ReflexMethod paramClasses(Class<?>... paramClasses) {
        mParamClasses = paramClasses;
        return this;
    }

    public <T> ReflexMethod target(T target) {
        mTarget = target;
        return this;
    }

    public ReflexMethod params(Object... params) {
        mParams = params == null ? new Object[0] : params;
        return this;
    }

    /** The method's result, or null when it is missing or throws. */
    public Object call() {
        Class<?> start = mClass != null ? mClass : mTarget.getClass();
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(mName) && accepts(m.getParameterTypes(), mParams)
                        && (mParamClasses == null || java.util.Arrays.equals(m.getParameterTypes(), mParamClasses))) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(mTarget, mParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        }
        return null;
    }

    static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) return false;
            } else if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    static Class<?> classOf(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
