/* Stand-in for the host program (the user directories of Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;

/**
 * A search for entities of type T matching one restriction, from startIndex, at most maxResults.
 */
public class EntityQuery<T> {
    private final Class<T> returnType;
    private final TermRestriction<?> searchRestriction;
    private final int startIndex;
    private final int maxResults;

    protected EntityQuery(Class<T> returnType, TermRestriction<?> searchRestriction, int startIndex, int maxResults) {
        this.returnType = returnType;
        this.searchRestriction = searchRestriction;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    public TermRestriction<?> getSearchRestriction() {
        return searchRestriction;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
