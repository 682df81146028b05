/*
 * Gives tests the engine's side of the conversation through EngineClients, always the most
 * recently created client. A client created later in a test therefore replaces the earlier one in
 * every lookup. lastCall reads the arguments of that client's last engine call of a given name.
 * call invokes a method by reflection on any object.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.internal.RtcEngineEventListener;

import java.lang.reflect.Method;
import java.util.List;

import nativeengine.EngineClients;

/**
 * Plays the native engine's part in tests: the client it created last, the event listener that
 * client handed it, and the @CalledByNative members it calls, which JNI reaches whatever their
 * Java access.
 */
final class EngineSide {
    private EngineSide() {
    }

    static EngineClients.Client client() {
        return EngineClients.last();
    }

    static RtcEngineEventListener events() {
        return EngineClients.last().eventListener;
    }

    /** The arguments of the client's last call of that name to the engine. */
    static List<Object> lastCall(String call) {
        return EngineClients.last().lastCall(call);
    }

    static Object call(Object target, String name, Object... args) {
        // Matches on name and argument count only, searching a class before its superclasses;
        // among overloads with the same count, whichever getDeclaredMethods lists first is used.
        // Any failure, including an exception thrown by the invoked method, surfaces as
        // AssertionError.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no " + name + " in " + target.getClass());
    }
}
