/* Stand-in for the host program (the user directories of Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.crowd.embedded.api;

public enum DirectoryType {
    /** Users held by the application itself */
    INTERNAL,
    /** A local copy of an LDAP directory */
    CONNECTOR,
    /** Local users authenticated against LDAP */
    DELEGATING,
    /** A local copy of a Crowd server's users */
    CROWD
}
