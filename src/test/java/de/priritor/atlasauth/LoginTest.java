/*
 * Tests logins through each application's wiring over the sample host. It covers the session
 * principal, login counts, the reset of failed logins, events, servicedesk logins, logout, and the
 * failure cases. setUp gives alice two failed logins and creates one /login.jsp request per test.
 * Several logins in one test share that request, so a later login sees the session an earlier one
 * made. Tests that swap Seraph's global authenticator restore it in finally.
 */
package de.priritor.atlasauth;

import static de.priritor.atlasauth.api.AuthenticationResult.Outcome.ALREADY_AUTHORIZED;
import static de.priritor.atlasauth.api.AuthenticationResult.Outcome.ERROR;
import static de.priritor.atlasauth.api.AuthenticationResult.Outcome.FAILED;
import static de.priritor.atlasauth.api.AuthenticationResult.Outcome.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.event.user.LoginEvent;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.seraph.config.SecurityConfigFactory;

import de.priritor.atlasauth.api.AuthenticationResult;
import de.priritor.atlasauth.api.AuthenticationService;
import de.priritor.atlasauth.example.Example;
import de.priritor.atlasauth.impl.AuthenticationAttribute;
import de.priritor.atlasauth.impl.AuthenticatorHookException;
import de.priritor.atlasauth.impl.DirectoryAdapter;
import de.priritor.atlasauth.impl.PrincipalAndModified;
import de.priritor.atlasauth.impl.jira.JiraApplicationSpecificDataProvider;
import de.priritor.atlasauth.impl.jira.JiraAuthenticationServiceImpl;
import de.priritor.atlasauth.impl.jira.JiraAuthenticatorHook;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import standin.host.StandInHost;

class LoginTest {

    private StandInHost host;
    private MockHttpServletRequest request;

    @BeforeEach
    void setUp() throws Exception {
        host = Hosts.sample();
        // Two failed logins make it visible when a successful login resets the count to 0.
        host.failedLogins.put("alice", 2);
        // The request, and the session it creates, outlives each login within a test.
        request = Example.request(host, "/login.jsp");
    }

    private AuthenticationResult login(String application, String username, boolean servicedesk) throws Exception {
        return Hosts.login(Hosts.service(application, host), request, username, servicedesk, Hosts.DEFAULTS);
    }

    private void assertSessionHolds(String username) {
        // The principal is read from Seraph's session attribute, where a successful login leaves
        // it.
        assertEquals(username, ((Principal) request.getSession().getAttribute(DefaultAuthenticator.LOGGED_IN_KEY)).getName());
    }

    @Test
    void jiraLoginEstablishesTheSessionAndRecordsTheLogin() throws Exception {
        AuthenticationResult result = login("jira", "alice", false);

        assertEquals(SUCCESS, result.getOutcome());
        assertEquals("alice", result.getUserid());
        assertSessionHolds("alice");
        // The sample host records three earlier logins for alice, so one more gives 4.
        assertEquals(4L, host.logins.get("alice"));
        assertEquals(0, host.failedLogins.get("alice"));
        assertTrue(host.events.stream().anyMatch(event -> event instanceof LoginEvent
                && ((LoginEvent) event).getUser().getName().equals("alice")));
    }

    @Test
    void confluenceLoginRecordsTheLoginAndLastAuthenticated() throws Exception {
        AuthenticationResult result = login("confluence", "alice", false);

        assertEquals(SUCCESS, result.getOutcome());
        assertSessionHolds("alice");
        assertEquals(4L, host.logins.get("alice"));
        // Confluence has to write the lastAuthenticated attribute onto the user itself.
        assertTrue(host.user("alice").attributes.containsKey("lastAuthenticated"));
    }

    @Test
    void bambooLoginResetsFailedAttemptsAndWritesLastAuthenticated() throws Exception {
        AuthenticationResult result = login("bamboo", "alice", false);

        assertEquals(SUCCESS, result.getOutcome());
        assertSessionHolds("alice");
        assertEquals(0, host.failedLogins.get("alice"));
        assertTrue(host.user("alice").attributes.containsKey("lastAuthenticated"));
    }

    @Test
    void servicedeskLoginHoldsTheCustomerWithoutSeraphsLogin() throws Exception {
        // The security config is process-wide, so the finally block must restore the original
        // authenticator or later tests would see this refusing one.
        SecurityConfig securityConfig = SecurityConfigFactory.getInstance();
        Authenticator original = securityConfig.getAuthenticator();
        // This Seraph refuses every login of its own
        securityConfig.setAuthenticator(new DefaultAuthenticator() {
            @Override
            protected boolean authoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response,
                                                               Principal principal) {
                return false;
            }
        });
        try {
            // An ordinary login fails because the replaced authenticator refuses to establish the
            // session.
            assertEquals(FAILED, login("jira", "alice", false).getOutcome());
            // getSession creates a session here if none exists, giving an id to compare against
            // after the servicedesk login.
            String earlierSessionId = request.getSession().getId();
            AuthenticationResult result = login("jira", "alice", true);

            assertEquals(SUCCESS, result.getOutcome());
            assertSessionHolds("alice");
            // A different id shows that the servicedesk login put the customer in a new session.
            assertNotEquals(earlierSessionId, request.getSession().getId());
            // The count of 4 shows that only the servicedesk login was recorded, not the refused
            // one.
            assertEquals(4L, host.logins.get("alice"));
            assertEquals(0, host.failedLogins.get("alice"));
        } finally {
            securityConfig.setAuthenticator(original);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"jira", "confluence", "bamboo"})
    void theSessionsUserIsLoggedInUntilLogout(String application) throws Exception {
        AuthenticationService service = Hosts.service(application, host);
        // Before any login, the fresh request has no session user.
        assertNull(service.getLoggedInUsername(request));
        Hosts.login(service, request, "alice", false, Hosts.DEFAULTS);
        assertEquals("alice", service.getLoggedInUsername(request));
        // getSession(false) returns the existing session without creating one, and the cast to
        // MockHttpSession allows checking invalidation later.
        MockHttpSession session = (MockHttpSession) request.getSession(false);

        assertTrue(service.logout(request, new MockHttpServletResponse()));

        // Logout must invalidate the session, not just clear the principal.
        assertTrue(session.isInvalid());
        assertNull(service.getLoggedInUsername(request));
    }

    @Test
    void aSecondLoginOfTheSessionsUserIsAlreadyAuthorized() throws Exception {
        AuthenticationService service = Hosts.service("jira", host);
        Hosts.login(service, request, "alice", false, Hosts.DEFAULTS);

        // The second login reuses the same request, so its session already holds alice.
        AuthenticationResult result = Hosts.login(service, request, "alice", false, Hosts.DEFAULTS);

        assertEquals(ALREADY_AUTHORIZED, result.getOutcome());
        assertEquals("alice", result.getUserid());
        // The count stays at 4, so an already authorized login is not recorded again.
        assertEquals(4L, host.logins.get("alice"));
    }

    @Test
    void aUserFoundByEmailIsLoggedInUnderTheirName() throws Exception {
        DirectoryAdapter directoryAdapter = Example.wire("jira", host).directoryAdapter();
        // The Jira service is wired by hand with a principal provider that looks the username up
        // as an email and reports the principal as unmodified.
        AuthenticationService service = new JiraAuthenticationServiceImpl(
                new JiraAuthenticatorHook(host.transactionTemplate(), host.eventPublisher(), host.userManager(),
                        host.loginService()),
                new JiraApplicationSpecificDataProvider(host.applicationProperties()),
                (information, configuration) -> new PrincipalAndModified(directoryAdapter.findUser(
                        AuthenticationAttribute.EMAIL, information.getUsername(), false, false), false),
                host.applicationProperties());

        AuthenticationResult result = Hosts.login(service, request, "alice@example.com", false, Hosts.DEFAULTS);

        assertEquals(SUCCESS, result.getOutcome());
        assertEquals("alice", result.getUserid());
        // The session holds the directory name alice, not the email address that was typed.
        assertSessionHolds("alice");
    }

    @ParameterizedTest
    @ValueSource(strings = {"nobody", ""})
    void aUserNoDirectoryHoldsFails(String username) throws Exception {
        AuthenticationResult result = login("jira", username, false);

        assertEquals(FAILED, result.getOutcome());
        assertEquals("User was not found", result.getMessage());
        // A failed login must not create a session.
        assertNull(request.getSession(false));
    }

    @ParameterizedTest
    @ValueSource(strings = {"jira", "confluence", "bamboo"})
    void anInactiveUserIsAnError(String application) throws Exception {
        AuthenticationResult result = login(application, "bob", false);

        // An inactive user gives ERROR, not FAILED, and no session is created.
        assertEquals(ERROR, result.getOutcome());
        assertNull(request.getSession(false));
    }

    @ParameterizedTest
    @ValueSource(strings = {"jira", "confluence", "bamboo"})
    void aHookNeedsADefaultAuthenticator(String application) {
        SecurityConfig securityConfig = SecurityConfigFactory.getInstance();
        Authenticator original = securityConfig.getAuthenticator();
        // A lambda authenticator is not a DefaultAuthenticator, so building a hook in wire has to
        // throw AuthenticatorHookException.
        securityConfig.setAuthenticator((request, response) -> true);
        try {
            assertThrows(AuthenticatorHookException.class, () -> Example.wire(application, host));
        } finally {
            securityConfig.setAuthenticator(original);
        }
    }
}
