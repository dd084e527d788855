/* Stand-in for the host program (the shared application layer of Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.sal.api;

public enum UrlMode {
    /** The full base URL, with scheme and host */
    CANONICAL,
    /** The path of the base URL alone */
    RELATIVE
}
