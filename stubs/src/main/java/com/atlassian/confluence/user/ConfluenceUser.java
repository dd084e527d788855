/* Stand-in for the host program (Confluence): only the members this plug-in calls. */
package com.atlassian.confluence.user;

import java.security.Principal;

public interface ConfluenceUser extends Principal {
}
