/* Stand-in for the host program (Jira): only the members this plug-in calls. */
package com.atlassian.jira.bc.security.login;

import com.atlassian.jira.user.ApplicationUser;

public interface LoginService {

    LoginInfo getLoginInfo(String userName);

    void updateLastLoginTime(ApplicationUser user);

    void resetFailedLoginCount(ApplicationUser user);
}
