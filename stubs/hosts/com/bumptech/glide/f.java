/* Stand-in for the earphone app's capability lookup (an obfuscated helper in the glide package). */
package com.bumptech.glide;

import com.meizu.earphone.audiodo.model.AudioDevice;

import io.github.libxposed.standin.Framework;

import java.util.HashSet;
import java.util.Set;

public final class f {
    private f() {
    }

    /** The features the app offers for a device; an unknown device gets the basic set. */
    @SuppressWarnings("unchecked")
    public static Set<Integer> h(AudioDevice device) {
        return (Set<Integer>) Framework.invoke(f.class, null, "h",
                () -> new HashSet<>(Set.of(i5.a.a)), device);
    }
}
