/* Stand-in for the host program (Confluence): only the members this plug-in calls. */
package com.atlassian.confluence.security.login;

import javax.servlet.http.HttpServletRequest;

public interface LoginManager {

    LoginInfo getLoginInfo(String userName);

    void onSuccessfulLoginAttempt(String userName, HttpServletRequest request);
}
