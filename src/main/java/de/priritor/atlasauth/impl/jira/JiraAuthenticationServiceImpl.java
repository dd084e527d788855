/*
 * Registers the Jira variant of the authentication service under the name authenticationService.
 * It passes all collaborators unchanged to the shared base class and only decides which request
 * paths count as logout requests. Service desk paths are kept apart: isLogoutUrl rejects them, and
 * isSdLogoutUrl recognises the customer portal logout.
 */
package de.priritor.atlasauth.impl.jira;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.sal.api.ApplicationProperties;

import de.priritor.atlasauth.impl.ApplicationSpecificDataProvider;
import de.priritor.atlasauth.impl.AuthenticationServiceImpl;
import de.priritor.atlasauth.impl.AuthenticatorHook;
import de.priritor.atlasauth.impl.PrincipalProvider;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent("authenticationService")
public class JiraAuthenticationServiceImpl extends AuthenticationServiceImpl {

	@Autowired
	public JiraAuthenticationServiceImpl(
			AuthenticatorHook authenticatorHook,
			ApplicationSpecificDataProvider applicationSpecificDataProvider,
			PrincipalProvider principalProvider,
			ApplicationProperties applicationProperties
			) {
		super(authenticatorHook, applicationSpecificDataProvider, principalProvider, applicationProperties);
	}
	
	@Override
	public boolean isLogoutUrl(final HttpServletRequest request) {
		String servletPath = request.getServletPath();
		// Service desk paths are excluded first because "/servicedesk/customer/user/logout" also
		// contains "/logout" and would otherwise be taken for a normal logout.
		if (servletPath.contains("/servicedesk")) 
			return false;
		List<String>logoutUrls = Arrays.asList(
				"/secure/Logout!default.jspa",
				"/logout",
				"/secure/Logout.jspa"
				);
		// Matching is by substring, so a servlet path that merely contains one of these entries
		// also counts.
		return logoutUrls.stream().anyMatch(servletPath::contains);
	}
	
	@Override
	public boolean isSdLogoutUrl(final HttpServletRequest request) {
		return request.getServletPath().contains("/servicedesk/customer/user/logout");
	}
}
