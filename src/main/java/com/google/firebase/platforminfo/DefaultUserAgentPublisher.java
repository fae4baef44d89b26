package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Holds a fixed space-separated list built from the injected LibraryVersion set; getUserAgent()
 * extends it with the current entries of gamesSDKRegistrar.getRegisteredVersions() on every call.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {
    private final GlobalLibraryVersionRegistrar gamesSDKRegistrar;
    private final String javaSDKVersionUserAgent;

    DefaultUserAgentPublisher(Set<LibraryVersion> versions, GlobalLibraryVersionRegistrar registrar) {
        this.javaSDKVersionUserAgent = toUserAgent(versions);
        this.gamesSDKRegistrar = registrar;
    }

    public static Component<UserAgentPublisher> component() {
        return Component.builder(UserAgentPublisher.class)
                .add(Dependency.setOf(LibraryVersion.class))
                .factory((container) -> {
                    return new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
                })
                .build();
    }

    @Override
    public String getUserAgent() {
        // With no extra entries the cached string is returned as it is, with no trailing space.
        if (gamesSDKRegistrar.getRegisteredVersions().isEmpty()) {
            return javaSDKVersionUserAgent;
        }
        return javaSDKVersionUserAgent + ' ' + toUserAgent(gamesSDKRegistrar.getRegisteredVersions());
    }

    /**
     * Example: entries with getLibraryName() "x", getVersion() "1" and getLibraryName() "y",
     * getVersion() "2" give "x/1 y/2". An empty set
     * gives an empty string, and the order is the set's iteration order.
     */
    private static String toUserAgent(Set<LibraryVersion> versions) {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<LibraryVersion> iterator = versions.iterator();

        while (iterator.hasNext()) {
            LibraryVersion version = iterator.next();
            stringBuilder.append(version.getLibraryName()).append('/').append(version.getVersion());
            if (iterator.hasNext()) {
                stringBuilder.append(' ');
            }
        }

        return stringBuilder.toString();
    }
}
