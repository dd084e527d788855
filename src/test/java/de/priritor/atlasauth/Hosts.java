package de.priritor.atlasauth;

import de.priritor.atlasauth.api.AuthenticationConfiguration;
import de.priritor.atlasauth.api.AuthenticationInformation;
import de.priritor.atlasauth.api.AuthenticationResult;
import de.priritor.atlasauth.api.AuthenticationService;
import de.priritor.atlasauth.example.Example;

import java.io.IOException;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletResponse;

import standin.host.StandInHost;

/**
 * Hosts for the tests, and a login through the plug-in as the example wires it.
 */
final class Hosts {

    static final AuthenticationConfiguration DEFAULTS = AuthenticationConfiguration.builder().build();

    private Hosts() {
    }

    /** The example's host: alice (internal, 3 earlier logins), bob (inactive), carol (only on the LDAP side of directory 2) */
    static StandInHost sample() throws IOException {
        return StandInHost.load(Paths.get("src/example/host.json"));
    }

    /** A host with the given directories, groups and logins, each in the host file's JSON */
    static StandInHost host(String directories, String groups, String logins) throws IOException {
        return StandInHost.parse("{\"baseUrl\": \"http://localhost:8080/app\", \"version\": \"9.12.0\", \"directories\": ["
                + directories + "], \"groups\": {" + groups + "}, \"logins\": {" + logins + "}}");
    }

    static AuthenticationService service(String application, StandInHost host) throws ReflectiveOperationException {
        return Example.wire(application, host).authenticationService();
    }

    static AuthenticationResult login(AuthenticationService service, HttpServletRequest request, String username,
                                      boolean servicedesk, AuthenticationConfiguration configuration) {
        return service.injectAuthentication(
                AuthenticationInformation.builder().username(username).servicedeskLogin(servicedesk).build(),
                configuration, request, new MockHttpServletResponse());
    }
}
