/* Stand-in for the host program (Seraph, in Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.seraph.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Authenticator {

    boolean logout(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException;
}
