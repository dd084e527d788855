/* Stand-in for the host program (Confluence's embedded user directories): a declaration that compiles, nothing more; only helpers that nothing calls use it. */
package com.atlassian.crowd.model.application;

import com.atlassian.crowd.embedded.api.Directory;

public interface DirectoryMapping {

    Directory getDirectory();
}
