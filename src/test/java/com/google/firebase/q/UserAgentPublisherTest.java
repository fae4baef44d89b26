package com.google.firebase.q;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.platforminfo.UserAgentPublisher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserAgentPublisherTest {
    private final Set<g_2> global = ReflectionHelpers.getField(e_2.a(), "versions");

    @After
    public void tearDown() {
        global.clear();
    }

    /** The publisher as Firebase's component runtime builds it from the registered versions. */
    private static String userAgent(g_2... versions) {
        ComponentRuntime.Builder runtime = ComponentRuntime.builder(Runnable::run).addComponent(d_2.b());
        for (g_2 version : versions) {
            runtime.addComponent(Component.intoSet(version, g_2.class));
        }
        return runtime.build().get(UserAgentPublisher.class).getUserAgent();
    }

    @Test
    public void userAgentListsRegisteredVersionsThenGlobalOnes() {
        assertEquals("", userAgent());

        String agent = userAgent(new g_2("fire-core", "20.2.0"), new g_2("fire-iid", "21.1.0"));
        assertTrue(agent, agent.equals("fire-core/20.2.0 fire-iid/21.1.0") || agent.equals("fire-iid/21.1.0 fire-core/20.2.0"));

        global.add(new g_2("kotlin", "1.8"));
        assertEquals("fire-core/20.2.0 kotlin/1.8", userAgent(new g_2("fire-core", "20.2.0")));
    }
}
