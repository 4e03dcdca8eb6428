/*
 * Looks up a class by name or a declared method by its exact parameter types, opens the method to
 * access and invokes it on target. Every failure along the way comes back as a null result.
 */
package app.reflect;

import java.lang.reflect.Method;

/**
 * Calls a method that may not exist on this platform. Any failure gives null, which the callers
 * take as "fall back".
 */
public final class ReflectionHelper {
    private ReflectionHelper() {
    }

    /**
     * Calls the method of the class with this name; target is null for a static method.
     */
    public static Object invokeStatic(Object target, String methodName, Class<?>[] parameterTypes, Object[] args,
                                      String className) {
        try {
            // Class.forName runs inside the try, so a class missing on this platform also gives
            // null instead of an exception.
            return invokeMethod(target, methodName, parameterTypes, args, Class.forName(className));
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Calls the declared method of the class; target is null for a static method.
     */
    public static Object invokeMethod(Object target, String methodName, Class<?>[] parameterTypes, Object[] args,
                                      Class<?> cls) {
        try {
            Method method = cls.getDeclaredMethod(methodName, parameterTypes);
            // getDeclaredMethod finds only methods declared on cls itself, private ones included,
            // not inherited ones. A void method also returns null from invoke.
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Throwable e) {
            return null;
        }
    }
}
