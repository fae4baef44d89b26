package com.google.firebase.q;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Iterator;
import java.util.Set;

/**
 * Holds a fixed space-separated list built from the injected g_2 set; getUserAgent() extends it with the
 * current entries of b.b() on every call.
 */
public class d_2 implements UserAgentPublisher {
    private final e_2 b;
    private final String a;

    d_2(Set<g_2> versions, e_2 heartBeatInfo) {
        this.a = d(versions);
        this.b = heartBeatInfo;
    }

    public static Component<UserAgentPublisher> b() {
        return Component.builder(UserAgentPublisher.class)
                .add(Dependency.setOf(g_2.class))
                .factory((container) -> {
                    return new d_2(container.setOf(g_2.class), e_2.a());
                })
                .build();
    }

    @Override
    public String getUserAgent() {
        // With no extra entries the cached string is returned as it is, with no trailing space.
        if (b.b().isEmpty()) {
            return a;
        }
        return a + ' ' + d(b.b());
    }

    /**
     * Example: entries with b() "x", c() "1" and b() "y", c() "2" give "x/1 y/2". An empty set
     * gives an empty string, and the order is the set's iteration order.
     */
    private static String d(Set<g_2> versions) {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<g_2> iterator = versions.iterator();

        while (iterator.hasNext()) {
            g_2 version = iterator.next();
            stringBuilder.append(version.b()).append('/').append(version.c());
            if (iterator.hasNext()) {
                stringBuilder.append(' ');
            }
        }

        return stringBuilder.toString();
    }
}
