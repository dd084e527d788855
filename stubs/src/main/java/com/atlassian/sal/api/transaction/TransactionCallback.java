/* Stand-in for the host program (the shared application layer of Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {

    T doInTransaction();
}
