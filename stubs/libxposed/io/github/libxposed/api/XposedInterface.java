/*
 * Stand-in for the libxposed API (io.github.libxposed.api), which no package registry serves.
 * Only the members this module calls; the framework's side is io.github.libxposed.standin.Framework.
 */
package io.github.libxposed.api;

/** What a module can ask of the framework: hooks. */
public interface XposedInterface {

    /** Runs in place of a hooked method or constructor. */
    @FunctionalInterface
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One call of a hooked member, as a hooker sees it. */
    interface Chain {
        /** The receiver; for a constructor, the object under construction. */
        Object getThisObject();

        Object getArg(int index);

        /** Runs the next hooker, or the original; a constructor's original gives null. */
        Object proceed() throws Throwable;
    }

    interface HookBuilder {
        void intercept(Hooker hooker);
    }
}
