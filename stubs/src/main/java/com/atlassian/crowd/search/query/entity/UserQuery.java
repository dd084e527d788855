/* Stand-in for the host program (the user directories of Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;

public class UserQuery<T> extends EntityQuery<T> {

    public UserQuery(Class<T> returnType, TermRestriction<?> searchRestriction, int startIndex, int maxResults) {
        super(returnType, searchRestriction, startIndex, maxResults);
    }
}
