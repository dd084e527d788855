/* Stand-in for the host program (the shared application layer of Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.sal.api;

public interface ApplicationProperties {

    String getBaseUrl(UrlMode urlMode);

    String getVersion();
}
