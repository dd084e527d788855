/* Stand-in for the host program (Confluence): only the members this plug-in calls. */
package com.atlassian.confluence.security.login;

import java.util.Date;

public interface LoginInfo {

    /** When the user last logged in, or null if never */
    Date getLastSuccessfulLoginDate();
}
