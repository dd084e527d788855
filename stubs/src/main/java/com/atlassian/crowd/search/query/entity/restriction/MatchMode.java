/* Stand-in for the host program (the user directories of Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
    /** The whole value equals the term */
    EXACTLY_MATCHES
}
