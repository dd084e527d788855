/*
 * Jira variant of the remote directory adapter, exported as a service. It hands the directory
 * loader and crowd service to the base class and answers the first-login question from Jira's
 * login records.
 */
package de.priritor.atlasauth.impl.jira;

import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasauth.impl.AbstractRemoteDirectoryAdapter;
import de.priritor.atlasauth.impl.RemoteDirectoryAdapter;

import java.security.Principal;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@ExportAsService(RemoteDirectoryAdapter.class)
public class JiraRemoteDirectoryAdapter extends AbstractRemoteDirectoryAdapter {
	
	private final LoginService loginService;
	
	@Autowired
	public JiraRemoteDirectoryAdapter(
			@JiraImport DirectoryInstanceLoader directoryInstanceLoader,
			@JiraImport CrowdService crowdService,
			@JiraImport LoginService loginService
			) {
		super(directoryInstanceLoader, crowdService);
		this.loginService = loginService;
	}

	@Override
	protected boolean isFirstLogin(Principal principal) {
		// A null principal is never treated as a first login.
		if(principal == null) {
			return false;
		}
		LoginInfo loginInfo = loginService.getLoginInfo(principal.getName());
		// A missing count (null) or a count of 0 means a first login; a count of 1 or more returns
		// false.
		return loginInfo.getLoginCount() == null
				|| loginInfo.getLoginCount() == 0;
	}
}
