/* Stand-in for the host program (the component container of Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host registers its components here by name.
 */
public class ContainerContext {
    private final Map<Object, Object> components = new ConcurrentHashMap<>();

    public Object getComponent(Object key) {
        return components.get(key);
    }

    public void registerComponent(Object key, Object component) {
        components.put(key, component);
    }
}
