/* Stand-in for the host program (the event system of Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.event.api;

public interface EventPublisher {

    void publish(Object event);
}
