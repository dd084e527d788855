/*
 * Establishes a Jira session for a principal that has already been identified. The constructor
 * captures Seraph's configured authenticator and fails unless it is a DefaultAuthenticator.
 * doAuthoriseUserAndEstablishSession then loads the Jira user and rejects missing or inactive
 * accounts. For normal users it calls the authenticator's own session setup through reflection;
 * for service desk customers it writes the login markers into the session directly. Only after a
 * successful login are the last-login time, the failed-login count and the login event updated.
 */
package de.priritor.atlasauth.impl.jira;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.event.user.LoginEvent;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;

import de.priritor.atlasauth.impl.AbstractAuthenticatorHook;
import de.priritor.atlasauth.impl.AuthenticatorHookException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent("authenticatorHook")
public class JiraAuthenticatorHook extends AbstractAuthenticatorHook {
	
	private final Logger logger = LoggerFactory.getLogger(JiraAuthenticatorHook.class);
	/**
	 * Taken once from Seraph's configuration at construction; used for the reflective login and
	 * returned by getAuthenticator.
	 */
	private final DefaultAuthenticator authenticator;
	private final EventPublisher eventPublisher;
	private final UserManager userManager;
	private final LoginService loginService;
	
	@Autowired
	public JiraAuthenticatorHook(
			@JiraImport TransactionTemplate transactionTemplate,
			@JiraImport EventPublisher eventPublisher,
			@JiraImport("jiraUserManager") UserManager userManager,
			@JiraImport LoginService loginService
			) {
		this.eventPublisher = eventPublisher;
		this.userManager = userManager;
		// Construction throws AuthenticatorHookException when Seraph uses an authenticator that is
		// not a DefaultAuthenticator or a subclass of it, so this component cannot exist without
		// an authenticator it can call.
		Authenticator originalAuthenticator = SecurityConfigFactory.getInstance().getAuthenticator();
		if(originalAuthenticator instanceof DefaultAuthenticator) {
			this.authenticator = (DefaultAuthenticator)originalAuthenticator;
		} else {
			this.authenticator = null;
			throw new AuthenticatorHookException(
					"This authenticator of type " 
					+ originalAuthenticator.getClass().getCanonicalName() 
					+ "is not a DefaultAuthenticator.");
		}
		this.loginService = loginService;
	}

	@Override
	public boolean doAuthoriseUserAndEstablishSession(
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse,
			@Nonnull Principal principal,
			boolean sdCustomerLogin) 
					throws AuthenticatorHookException {
		
		// The principal's name must match an existing Jira user; a null lookup result or an
		// inactive account aborts the login before the session is touched.
		ApplicationUser applicationUser = userManager.getUserByName(principal.getName());
		if(applicationUser == null) {
			throw new AuthenticatorHookException("Could not load application user for principal " + principal.getName());
		}
		if(!applicationUser.isActive()) {
			throw new AuthenticatorHookException("User is not active");
		}
		boolean authenticated;
		// Service desk customers only get the session id renewed and session attributes set. Other
		// users go through the authenticator's own session setup.
		if(sdCustomerLogin) {
			authenticated = loginSdCustomer(httpServletRequest, principal);
		} else {
			authenticated = loginUser(httpServletRequest, httpServletResponse, principal);
		}
		// With false from the login step, the login time, the failed-login count and events are
		// left alone and false is returned to the caller.
		if(authenticated) {
			LoginEvent loginEvent = new LoginEvent(applicationUser);
			loginService.updateLastLoginTime(applicationUser);
			loginService.resetFailedLoginCount(applicationUser);
			eventPublisher.publish(loginEvent);
		}
		return authenticated;
	}
	
	@Override
	protected DefaultAuthenticator getAuthenticator() {
		return this.authenticator;
	}

	private boolean loginUser(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Principal principal) throws AuthenticatorHookException {
		logger.debug("Invoking authoriseUserAndEstablishSession for {}", principal.getName());
		try {
			Class<?> authenticatorClass = DefaultAuthenticator.class;
			String methodName = "authoriseUserAndEstablishSession";
			Class<?>[] parameterTypes = new Class<?>[] { HttpServletRequest.class, HttpServletResponse.class, Principal.class };
			Object[] parameters = {httpServletRequest, httpServletResponse, principal};
			// The method is found by its exact (request, response, principal) signature, and
			// setAccessible lets the call succeed even if the method is not public; it is then
			// invoked on the captured authenticator.
			Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName, parameterTypes);
			methodToInvoke.setAccessible(true);
			Object returnValue = methodToInvoke.invoke(authenticator, parameters);
			if(returnValue instanceof Boolean) {
				return (Boolean) returnValue;
			} else {
				throw new AuthenticatorHookException(
						"Authenticator method did not return a boolean, but a " 
						+ returnValue.getClass().getCanonicalName());
				}
		
		} catch(SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException e) {
			throw new AuthenticatorHookException(e);
		} catch(InvocationTargetException e) {
			// The authenticator's own exception is unwrapped, so callers see the real cause
			// instead of the reflection wrapper.
			throw new AuthenticatorHookException(e.getCause());
		}
	}
	
	private boolean loginSdCustomer(HttpServletRequest httpServletRequest, Principal principal) throws AuthenticatorHookException {
		logger.debug("Adding SD-Customer {} to session context and returning true", principal.getName());
		// getSession() creates a session if the request has none. The session id is renewed, so an id
		// set before the login does not become the customer's session.
		HttpSession httpSession = httpServletRequest.getSession();
		httpServletRequest.changeSessionId();
		// The principal is stored under LOGGED_IN_KEY and LOGGED_OUT_KEY is cleared, using
		// DefaultAuthenticator's own session keys without touching the response. This path always
		// reports success.
		httpSession.setAttribute(DefaultAuthenticator.LOGGED_IN_KEY, principal);
		httpSession.setAttribute(DefaultAuthenticator.LOGGED_OUT_KEY, null);
		return true;
	}

}
