/*
 * Logs a given principal into Confluence by reusing the Seraph DefaultAuthenticator configured for
 * the instance. The constructor captures that authenticator and throws if another type is
 * configured. doAuthoriseUserAndEstablishSession checks that the user exists and is active, marks
 * the request as a direct login, and calls the authenticator's protected session method through
 * reflection. On success it records the login with the LoginManager and stores a lastAuthenticated
 * timestamp. Several private helpers look up Crowd components from the container on first use and
 * cache them in fields.
 */
package de.priritor.atlasauth.impl.confluence;

import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.dao.application.ApplicationDAO;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.event.user.UserAuthenticatedEvent;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.DirectoryMapping;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.spring.container.ContainerManager;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import de.priritor.atlasauth.impl.AbstractAuthenticatorHook;
import de.priritor.atlasauth.impl.AuthenticatorHookException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent(value="authenticatorHook")
public class ConfluenceAuthenticatorHook extends AbstractAuthenticatorHook {
    private static final Logger logger = LoggerFactory.getLogger(ConfluenceAuthenticatorHook.class);

    /**
     * Set once in the constructor and reused for every login. It is the target object of the
     * reflective call.
     */
    private DefaultAuthenticator authenticator;
    private LoginManager loginManager;
    private UserAccessor userAccessor;
    private CrowdService crowdService;
    private DirectoryManager directoryManager;

    /**
     * These four fields start null and are filled on first use by their getters below.
     */
    private ApplicationService applicationService;
    private ApplicationDAO applicationDao;
    private DirectoryInstanceLoader directoryLoader;
    private EventPublisher eventPublisher;

    @Autowired
    @SuppressWarnings("unchecked")
    public ConfluenceAuthenticatorHook(@ConfluenceImport TransactionTemplate transactionTemplate,
                                       @ConfluenceImport LoginManager loginManager,
                                       @ConfluenceImport UserAccessor userAccessor,
                                       @ConfluenceImport CrowdService crowdService,
                                       @ConfluenceImport DirectoryManager directoryManager) {
        logger.debug("Creating ConfluenceAuthenticatorHook...");

        this.loginManager = loginManager;
        this.userAccessor = userAccessor;
        this.crowdService = crowdService;
        this.directoryManager = directoryManager;

        // The authenticator is read from the Seraph security configuration once, at construction
        // time.
        Authenticator originalAuthenticator = SecurityConfigFactory.getInstance().getAuthenticator();
        if (originalAuthenticator instanceof DefaultAuthenticator) {
            this.authenticator = (DefaultAuthenticator) originalAuthenticator;
        }
        else {
            this.authenticator = null;
            // Throwing here stops the component from being created at all when the configured
            // authenticator is not a DefaultAuthenticator.
            throw new AuthenticatorHookException("This authenticator of type " + originalAuthenticator.getClass().getCanonicalName() + "is not a DefaultAuthenticator.");
        }
    }

    @Override
    public boolean doAuthoriseUserAndEstablishSession(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Principal principal, boolean sdCustomerLogin) throws AuthenticatorHookException {
        // getDeclaredMethod only finds methods declared directly on this exact class, not ones
        // inherited from its superclasses.
        Class clazz = DefaultAuthenticator.class;

        // A null principal returns false, whereas an unknown or deactivated user throws
        // AuthenticatorHookException.
        if (principal == null) {
            logger.error("Principal must not be null!");
            return false;
        }

        ConfluenceUser confluenceUser = userAccessor.getUserByName(principal.getName());
        if (confluenceUser == null) {
            throw new AuthenticatorHookException("ConfluenceUser is null");
        }
        if (userAccessor.isDeactivated(confluenceUser)) {
            throw new AuthenticatorHookException("User is not enabled");
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Principal name is: %s, class is: %s", principal.getName(), principal.getClass().getCanonicalName()));
        }

        try {
            String DIRECT_LOGIN = "com.atlassian.confluence.login.direct";

            // The attribute holds Boolean true and is set before the authenticator is invoked. It
            // is therefore present during that call and stays on the request afterwards.
            httpServletRequest.setAttribute(DIRECT_LOGIN, true);

            // The authenticator's session method is protected, so it is invoked via reflection
            String methodName = "authoriseUserAndEstablishSession";
            Class<?>[] parameterTypes = { HttpServletRequest.class, HttpServletResponse.class, Principal.class };
            Object[] parameters = { httpServletRequest, httpServletResponse, principal };

            // If no method with this exact signature exists, NoSuchMethodException is thrown and
            // wrapped by the first catch below.
            Method methodToInvoke = clazz.getDeclaredMethod(methodName, parameterTypes);
            // The method is protected and this class lives in another package, so access must be
            // forced; a SecurityException from this is also wrapped.
            methodToInvoke.setAccessible(true);
            Object returnValue = methodToInvoke.invoke(authenticator, parameters);

            // Only a Boolean result is accepted; it is unboxed on the next line.
            if (!(returnValue instanceof Boolean)) {
                throw new AuthenticatorHookException("Authenticator method did not return a boolean, but a " + returnValue.getClass().getCanonicalName());
            }
            boolean authenticated = (boolean) returnValue;

            if (logger.isDebugEnabled()) {
                logger.debug("authoriseUserAndEstablishSession returned {}", authenticated);
            }

            // authenticated is true -> record the successful login and set lastAuthenticated user attribute
            if (authenticated) {

                // This records the success with the LoginManager, which
                // ConfluenceRemoteDirectoryAdapter also queries for the last successful login
                // date.
                loginManager.onSuccessfulLoginAttempt(principal.getName(), httpServletRequest);

                final User user = crowdService.getUser(principal.getName());

                // Record the last authenticated time
                Map<String, Set<String>> attrMap = Collections.singletonMap("lastAuthenticated", Collections.singleton(String.valueOf(new Date().getTime())));
                // The stored value is the current time in epoch milliseconds as a decimal string
                // inside a one-element set. Any exception here, including one from dereferencing a
                // null user returned by getUser, is logged and swallowed, so the login result is
                // unaffected.
                try {
                    directoryManager.storeUserAttributes(user.getDirectoryId(), user.getName(), attrMap);
                } catch (Exception e) {
                    logger.warn("Setting lastAuthenticatedAttribute failed for {}", principal.getName(), e);
                }

            }

            return authenticated;
        } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException e) {
            throw new AuthenticatorHookException(e);
        } catch (InvocationTargetException e) {
            // The wrapper is unwrapped so that the exception thrown inside the authenticator
            // becomes the cause.
            throw new AuthenticatorHookException(e.getCause());
        }

    }

    /**
     * Publishes a UserAuthenticatedEvent that combines the application service, directory,
     * application and user; the service and the publisher come from the lazy getters.
     */
    private void triggerUserAuthenticatedEvent(Application application, Directory directory, com.atlassian.crowd.model.user.User user) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Firing UserAuthenticatedEvent for User %s in Directory %s", user.getName(), directory.getName()));
        }
        getEventPublisher().publish(new UserAuthenticatedEvent(getApplicationService(), directory, application, user));
    }

    private ApplicationService getApplicationService() {
        if (applicationService == null) {
            // The lookup is by bean name in the container, and the result is cached after the
            // first call that returns a non-null value.
            applicationService = (ApplicationService) ContainerManager.getComponent("crowdApplicationService");
        }
        return applicationService;
    }

    private ApplicationDAO getApplicationDao() {
        if (applicationDao == null) {
            applicationDao = (ApplicationDAO) ContainerManager.getComponent("embeddedCrowdApplicationDao");
        }
        return applicationDao;
    }

    private Iterable<Directory> getActiveLdapDirectories(Application application) {
        // Guava returns lazy views, so mapping and filtering run on each iteration, in the order
        // of the mappings. For example, mappings to an active CONNECTOR, an inactive DELEGATING
        // and an active INTERNAL directory yield only the first.
        return Iterables.filter(Iterables.transform(application.getDirectoryMappings(),
                new Function<DirectoryMapping, Directory>() {
                    @Override
                    public Directory apply(DirectoryMapping from) {
                        return from.getDirectory();
                    }
                }), new Predicate<Directory>() {
            @Override
            public boolean apply(Directory from) {
                return from.isActive() &&
                        (from.getType().equals(DirectoryType.DELEGATING)
                                || from.getType().equals(DirectoryType.CONNECTOR))
                        ;
            }
        });
    }

    private DirectoryInstanceLoader getDirectoryLoader() {
        if (directoryLoader == null) {
            directoryLoader = (DirectoryInstanceLoader) ContainerManager.getComponent("directoryInstanceLoader");
        }
        return directoryLoader;
    }

    private EventPublisher getEventPublisher() {
        if (eventPublisher == null) {
            // Unlike the other getters, this one resolves its component through the container
            // context.
            eventPublisher = (EventPublisher) ContainerManager.getInstance().getContainerContext().getComponent("eventPublisher");
        }
        return eventPublisher;
    }

    @Override
    protected DefaultAuthenticator getAuthenticator() {
        return authenticator;
    }
}
