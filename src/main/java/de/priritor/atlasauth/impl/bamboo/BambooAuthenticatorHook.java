/*
 * Logs in a user who has already been identified, e.g. via SSO, through Bamboo's Seraph
 * authenticator. At construction it takes the globally configured authenticator and requires it to
 * be a DefaultAuthenticator. doAuthoriseUserAndEstablishSession checks that the Bamboo user exists
 * and is enabled. It then calls DefaultAuthenticator's authoriseUserAndEstablishSession
 * reflectively with access checks disabled. On success it resets the user's failed-login count and
 * records a lastAuthenticated timestamp through the AtlasUser adapter, and reflective failures are
 * rethrown as AuthenticatorHookException.
 */
package de.priritor.atlasauth.impl.bamboo;

import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.bamboo.user.LoginInformationManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.spring.container.ContainerManager;

import de.priritor.atlasauth.impl.AbstractAuthenticatorHook;
import de.priritor.atlasauth.impl.AuthenticatorHookException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.JSONUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("AuthenticatorHook")
public class BambooAuthenticatorHook extends AbstractAuthenticatorHook {

	private final Logger logger = LoggerFactory.getLogger(BambooAuthenticatorHook.class);

	private final DefaultAuthenticator authenticator;
	private final BambooUserManager bambooUserManager;
	private final AtlasUserAdapter atlasUserAdapter;

	@Autowired
	public BambooAuthenticatorHook(@BambooImport BambooUserManager bambooUserManager, AtlasUserAdapter atlasUserAdapter) {
		this.bambooUserManager = bambooUserManager;
		this.atlasUserAdapter = atlasUserAdapter;

		// Read once at construction. If the configured authenticator is of any other type, the
		// component fails to construct, because the reflective call below targets a method
		// declared on DefaultAuthenticator.
		Authenticator originalAuthenticator = SecurityConfigFactory.getInstance().getAuthenticator();
		if (originalAuthenticator instanceof DefaultAuthenticator) {
			authenticator = (DefaultAuthenticator) originalAuthenticator;
		}
		else {
			throw new AuthenticatorHookException(
					"This authenticator of type " + originalAuthenticator.getClass().getCanonicalName() + " is not a DefaultAuthenticator.");
		}
	}

	@Override
	protected DefaultAuthenticator getAuthenticator() {
		return authenticator;
	}

	@Override
	public boolean doAuthoriseUserAndEstablishSession(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Principal principal,
			boolean sdCustomerLogin)
	{
		// The lookup uses DefaultAuthenticator itself rather than the runtime class of
		// authenticator, because getDeclaredMethod only finds methods declared on exactly that
		// class.
		final Class<?> authenticatorClass = DefaultAuthenticator.class;

		// A null principal is reported as a failed login by returning false. A missing or disabled
		// Bamboo user, by contrast, throws.
		if (principal == null) {
			logger.error("Principal must not be null!");
			return false;
		}

		final BambooUser bambooUser = bambooUserManager.getBambooUser(principal.getName());
		if (bambooUser == null) {
			throw new AuthenticatorHookException("BambooUser is null");
		}
		if (!bambooUser.isEnabled()) {
			throw new AuthenticatorHookException("BambooUser is not enabled");
		}

		logger.debug("Principal name is: {}, class is: {}", principal.getName(), principal.getClass().getCanonicalName());
		try {

			final String methodName = "authoriseUserAndEstablishSession";
			final Class<?>[] parameterTypes = { HttpServletRequest.class, HttpServletResponse.class, Principal.class };
			final Object[] parameters = { httpServletRequest, httpServletResponse, principal };
			// The parameter types must match the declared signature exactly. setAccessible lets
			// invoke reach the method even if it is not public.
			Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName, parameterTypes);
			methodToInvoke.setAccessible(true);

			Object returnValue = methodToInvoke.invoke(authenticator, parameters);
			// invoke returns the boxed result, so any non-Boolean return aborts the login with
			// AuthenticatorHookException.
			if (!(returnValue instanceof Boolean)) {
				throw new AuthenticatorHookException(
						"Authenticator method did not return a boolean, but a " + returnValue.getClass().getCanonicalName());
			}
			boolean authenticated = (boolean) returnValue;
			logger.debug("authoriseUserAndEstablishSession returned {}", authenticated);

			if (authenticated) {
				// reset failed logins of user in Bamboo
				LoginInformationManager loginInformationManager = (LoginInformationManager) ContainerManager.getComponent("loginInformationManager");
				loginInformationManager.resetFailedLoginAttemptsCount(principal.getName());

				// update last authenticated from SSO
				AtlasUserResult readResult = atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", principal.getName(), AtlasUserReference.ALL_DIRECTORIES));
				if (readResult.isSuccess()) {
					Optional<AtlasUser> readUserOpt = readResult.getResultingUser();
					AtlasUser toUpdate = AtlasUser.builder()
							.findBy("ATTR_NAME", principal.getName())
							.in(readUserOpt.get().getReference().getDirectoryId())
							.with("lastAuthenticated", String.valueOf(System.currentTimeMillis()))
							.build();
					// A failed read or update is only logged. It never changes the returned
					// result, so an authenticated login still returns true.
					AtlasUserResult updateResult = atlasUserAdapter.update(toUpdate);
					if (!updateResult.isSuccess()) {
						if (logger.isWarnEnabled()) {
							logger.warn("Updating {} at {} failed: {}", "lastAuthenticated", principal.getName(), JSONUtil.asJson(updateResult));
						}
					}
					else {
						if (logger.isDebugEnabled()) {
							logger.debug("Updated {}: {}", "lastAuthenticated", JSONUtil.asJson(readResult));
						}
					}
				}
				else {
					if (logger.isWarnEnabled()) {
						logger.warn("Reading AtlasUser for updating {} failed: {}", "lastAuthenticated", JSONUtil.asJson(readResult));
					}
				}
			}
			return authenticated;

		}
		catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | SecurityException e) {
			// Reflection failures, such as a missing method, wrong arguments or refused access,
			// are wrapped as they are.
			throw new AuthenticatorHookException(e);
		}
		catch (InvocationTargetException e) {
			// Unwraps InvocationTargetException so that the exception thrown inside
			// authoriseUserAndEstablishSession itself becomes the cause.
			throw new AuthenticatorHookException(e.getCause());
		}
	}

}
