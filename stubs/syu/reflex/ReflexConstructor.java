package syu.reflex;

import java.lang.reflect.Constructor;

/**
 * Stand-in for the syu reflection helpers: builds an instance through a (possibly hidden)
 * constructor chosen by the given arguments.
 */
public class ReflexConstructor {
    private final Class<?> mClass;
    private Object[] mParams = new Object[0];

    public ReflexConstructor(Class<?> clazz) {
        mClass = clazz;
    }

    public ReflexConstructor params(Object... params) {
        mParams = params == null ? new Object[0] : params;
        return this;
    }

    public Object newInstance() throws ReflectiveOperationException {
        for (Constructor<?> c : mClass.getDeclaredConstructors()) {
            if (ReflexMethod.accepts(c.getParameterTypes(), mParams)) {
                c.setAccessible(true);
                return c.newInstance(mParams);
            }
        }
        throw new NoSuchMethodException(mClass.getName() + ".<init>");
    }
}
