/* Stand-in for the host program (Bamboo): only the members this plug-in calls. */
package com.atlassian.bamboo.user;

/**
 * Keeps its DAO in a private field of this class; the host supplies the bookkeeping.
 */
public abstract class LoginInformationManager {
    private final LoginInformationDao loginInformationDao;

    protected LoginInformationManager(LoginInformationDao loginInformationDao) {
        this.loginInformationDao = loginInformationDao;
    }

    public abstract void resetFailedLoginAttemptsCount(String userName);
}
