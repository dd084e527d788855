/*
 * Checks, for each supported host application, which URLs its authentication service reports and
 * which requests it recognises: the login page and its destination parameter, ordinary and
 * service-desk logout paths, and the redirect target after login. Each case builds the service for
 * the named application over a sample host and feeds it requests made by Example.request.
 */
package de.priritor.atlasauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.atlasauth.api.AuthenticationService;
import de.priritor.atlasauth.example.Example;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.host.StandInHost;

/**
 * The questions an SSO front asks around a login: login page, logout requests, redirect after login.
 */
class RequestTest {

    @ParameterizedTest
    @CsvSource({"jira, 9.12.0, /login.jsp", "confluence, 9.12.0, /login.action",
            "bamboo, 9.12.0, /userlogin!doDefault.action", "bamboo, 5.14.1, /userlogin!default.action"})
    void theLoginPage(String application, String version, String loginPage) throws Exception {
        StandInHost host = Hosts.sample();
        // Bamboo's login page depends on the version: 9.12.0 gives /userlogin!doDefault.action,
        // while 5.14.1 gives /userlogin!default.action.
        host.version = version;
        AuthenticationService service = Hosts.service(application, host);

        assertEquals("/app" + loginPage, service.getLoginPageUrl());
        assertEquals("os_destination", service.getDestinationUrlParameterName());
        // The login page only counts as a login request when its query does not carry logout=true.
        assertTrue(service.isLoginUrl(Example.request(host, loginPage + "?os_destination=%2Fbrowse")));
        assertFalse(service.isLoginUrl(Example.request(host, loginPage + "?logout=true")));
    }

    @ParameterizedTest
    @CsvSource({"jira, /secure/Logout!default.jspa, true, false", "jira, /logout, true, false",
            "jira, /servicedesk/customer/user/logout, false, true", "jira, /browse/X-1, false, false",
            "confluence, /logout.action, true, false", "confluence, /pages/view.action?logout=true, true, false",
            "confluence, /pages/view.action?logout=TRUE, false, false",
            "bamboo, /userLogout.action, true, false", "bamboo, /browse/PLAN, false, false"})
    void logoutRequests(String application, String path, boolean logout, boolean servicedeskLogout) throws Exception {
        StandInHost host = Hosts.sample();
        AuthenticationService service = Hosts.service(application, host);

        // The logout flag is matched case by case: logout=TRUE is no logout on Confluence, and
        // Jira's service-desk logout path is not an ordinary logout.
        assertEquals(logout, service.isLogoutUrl(Example.request(host, path)));
        assertEquals(servicedeskLogout, service.isSdLogoutUrl(Example.request(host, path)));
    }

    @ParameterizedTest
    @CsvSource({"false, '', /app/", "false, /browse/X-1, /app/browse/X-1", "false, browse/X-1, /app/browse/X-1",
            "false, https://evil.example/x, /app/", "false, /browse/../secure/admin, /app/",
            "false, //evil.example/x, /app/", "false, http://user@localhost:8080/app/browse/X-1, /app/",
            "true, https://evil.example/x, https://evil.example/x"})
    void theRedirectAfterLogin(boolean skipCheck, String target, String expected) throws Exception {
        AuthenticationService service = Hosts.service("jira", Hosts.sample());

        // With the check on, every target that leaves the /app/ context falls back to /app/:
        // absolute, protocol-relative, .. and user-info URLs alike. Paths with or without a
        // leading slash get /app/ put in front, and skipCheck returns the target unchanged.
        assertEquals(expected, service.getRedirectURL(skipCheck, target, "/app/"));
    }
}
