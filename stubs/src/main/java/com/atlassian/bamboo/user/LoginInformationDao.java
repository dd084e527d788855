/* Stand-in for the host program (Bamboo): only the members this plug-in calls. */
package com.atlassian.bamboo.user;

public interface LoginInformationDao {

    /** The user's login record, or null */
    LoginInformation getLoginInformationByUserName(String userName);
}
