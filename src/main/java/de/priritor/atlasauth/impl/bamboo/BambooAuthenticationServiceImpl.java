/*
 * Bamboo variant of the authentication service. It passes its collaborators unchanged to the
 * shared base class and only decides which requests count as logout requests.
 */
package de.priritor.atlasauth.impl.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.sal.api.ApplicationProperties;

import de.priritor.atlasauth.impl.ApplicationSpecificDataProvider;
import de.priritor.atlasauth.impl.AuthenticationServiceImpl;
import de.priritor.atlasauth.impl.AuthenticatorHook;
import de.priritor.atlasauth.impl.PrincipalProvider;

import javax.servlet.http.HttpServletRequest;

@BambooComponent("authenticationService")
public class BambooAuthenticationServiceImpl extends AuthenticationServiceImpl {

	protected BambooAuthenticationServiceImpl(AuthenticatorHook authenticatorHook, ApplicationSpecificDataProvider applicationSpecificDataProvider, PrincipalProvider principalProvider, ApplicationProperties applicationProperties) {
		super(authenticatorHook, applicationSpecificDataProvider, principalProvider, applicationProperties);
	}

	@Override
	public boolean isLogoutUrl(HttpServletRequest request) {
		// Matches by substring of the servlet path, so any path containing either
		// "/userLogout.action" or "/logout.action" is treated as a logout.
		return request.getServletPath().contains("/userLogout.action") || request.getServletPath().contains("/logout.action");
	}

	/**
	 * Returns false unconditionally, so no Bamboo request is ever classified as a service desk
	 * logout.
	 */
	@Override
	public boolean isSdLogoutUrl(HttpServletRequest request) {
		// Not  implemented for Bamboo
		return false;
	}

}
