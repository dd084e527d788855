/* Stand-in for the host program (the component container of Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.spring.container;

public final class ContainerManager {
    private static final ContainerManager INSTANCE = new ContainerManager();

    private final ContainerContext containerContext = new ContainerContext();

    private ContainerManager() {
    }

    public static ContainerManager getInstance() {
        return INSTANCE;
    }

    public static Object getComponent(String key) {
        return INSTANCE.containerContext.getComponent(key);
    }

    public ContainerContext getContainerContext() {
        return containerContext;
    }
}
