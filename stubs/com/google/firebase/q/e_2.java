/* Stand-in for Firebase's global library version registrar, whose served registry is not readable from here: the versions registered outside the components. */
package com.google.firebase.q;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class e_2 {
    private static final e_2 INSTANCE = new e_2();
    private final Set<g_2> versions = new HashSet<>();

    public static e_2 a() {
        return INSTANCE;
    }

    public synchronized Set<g_2> b() {
        return Collections.unmodifiableSet(new HashSet<>(versions));
    }
}
