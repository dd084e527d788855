/* Stand-in for the host program (the user directories of Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.crowd.embedded.api;

import java.util.Map;

public interface Directory {

    Long getId();

    String getName();

    DirectoryType getType();

    boolean isActive();

    /** The value of the directory's attribute of that name, or null */
    String getValue(String name);

    Map<String, String> getAttributes();
}
