/* Stand-in for the host program (Confluence's embedded user directories): a declaration that compiles, nothing more; only helpers that nothing calls use it. */
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.user.User;

public class UserAuthenticatedEvent {

    public UserAuthenticatedEvent(ApplicationService source, Directory directory, Application application, User user) {
    }
}
