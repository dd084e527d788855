/* Stand-in for the host program (the user directories of Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class UserTermKeys {
    /** The user's e-mail address */
    public static final Property<String> EMAIL = new Property<String>() {
        @Override
        public String getPropertyName() {
            return "email";
        }

        @Override
        public Class<String> getPropertyType() {
            return String.class;
        }
    };

    private UserTermKeys() {
    }
}
