/* Stand-in for the host program (Bamboo): only the members this plug-in calls. */
package com.atlassian.bamboo.user;

public interface BambooUserManager {

    /** The user of that name, or null */
    BambooUser getBambooUser(String name);
}
