/* Stand-in for the host program (the user directories of Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.crowd.embedded.api;

import java.util.List;

public interface CrowdDirectoryService {

    List<Directory> findAllDirectories();
}
