/* Stand-in for the host program (Confluence's embedded user directories): a declaration that compiles, nothing more; only helpers that nothing calls use it. */
package com.atlassian.crowd.manager.application;

public interface ApplicationService {
}
