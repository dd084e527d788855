/* Stand-in for the host program (Seraph, in Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.seraph.config;

public final class SecurityConfigFactory {
    private static final SecurityConfig INSTANCE = new SecurityConfig();

    private SecurityConfigFactory() {
    }

    public static SecurityConfig getInstance() {
        return INSTANCE;
    }
}
