/*
 * Tests how the directory adapters find users, copy remote-only users into the local directory,
 * refresh them, and ask a Crowd server to update them. Before each test, directory 2 of the sample
 * host is pointed at a MockWebServer on a loopback port. The server answers every request with
 * 204, so the PUTs it receives can be inspected and counted.
 */
package de.priritor.atlasauth;

import static de.priritor.atlasauth.api.AuthenticationResult.Outcome.FAILED;
import static de.priritor.atlasauth.api.AuthenticationResult.Outcome.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.event.user.BeforeUserAuthenticate;

import de.priritor.atlasauth.api.AuthenticationConfiguration;
import de.priritor.atlasauth.api.AuthenticationResult;
import de.priritor.atlasauth.example.Example;
import de.priritor.atlasauth.impl.AuthenticationAttribute;
import de.priritor.atlasauth.impl.DirectoryAdapter;
import de.priritor.atlasauth.impl.UserAuthException;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import standin.host.HostDirectory;
import standin.host.StandInHost;

class DirectoryTest {

    /**
     * This is the path the update PUT is expected to hit, below the server's "/crowd" base.
     */
    private static final String TRIGGER_PATH = "/crowd/rest/de.priritor.updateuserfromremotedirectory/1.0/";

    private final MockWebServer crowd = new MockWebServer();
    private StandInHost host;
    private HostDirectory ldap;

    @BeforeEach
    void setUp() throws Exception {
        // Every request gets 204, whatever its path, so a Crowd update never fails on the server
        // side.
        crowd.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(204);
            }
        });
        // Port 0 lets the system choose a free port. crowd.url is only usable after start.
        crowd.start(InetAddress.getLoopbackAddress(), 0);
        host = Hosts.sample();
        ldap = host.directory(2);
        // The URL only matters once a test switches directory 2 to the CROWD type.
        ldap.attributes.put("crowd.server.url", crowd.url("/crowd").toString());
    }

    @AfterEach
    void tearDown() throws Exception {
        // Shutting down frees the port and drops the requests the server has queued.
        crowd.shutdown();
    }

    private AuthenticationResult login(String application, String username, AuthenticationConfiguration configuration)
            throws Exception {
        return Hosts.login(Hosts.service(application, host), Example.request(host, "/login.jsp"), username, false,
                configuration);
    }

    /**
     * JUnit converts the second CSV column to the DirectoryType constant of the same name.
     */
    @ParameterizedTest
    @CsvSource({"jira, CONNECTOR", "confluence, CONNECTOR", "bamboo, CONNECTOR", "jira, DELEGATING"})
    void aUserMissingLocallyIsCopiedFromTheRemoteSideWithDefaultGroups(String application, DirectoryType type)
            throws Exception {
        // The type is changed before login because login wires a new service over this same host.
        ldap.type = type;

        AuthenticationResult result = login(application, "carol", Hosts.DEFAULTS);

        assertEquals(SUCCESS, result.getOutcome());
        // carol must end up in directory 2 with the remote display name, and in both the
        // application's default group and the directory's group.
        assertEquals(2L, host.user("carol").getDirectoryId());
        assertEquals("Carol", host.user("carol").getDisplayName());
        assertTrue(host.groups.get("app-users").contains("carol"));
        assertTrue(host.groups.get("ldap-users").contains("carol"));
    }

    @Test
    void aCrowdDirectoryIsAskedToUpdateTheUser() throws Exception {
        ldap.type = DirectoryType.CROWD;

        assertEquals(SUCCESS, login("jira", "carol", Hosts.DEFAULTS).getOutcome());
        // takeRequest waits up to five seconds and returns null if no request arrives, in which
        // case getMethod fails the test.
        RecordedRequest put = crowd.takeRequest(5, TimeUnit.SECONDS);

        assertEquals("PUT", put.getMethod());
        assertEquals(TRIGGER_PATH, put.getPath());
        // The body is the bare username sent as plain text, not JSON.
        assertTrue(put.getHeader("Content-Type").startsWith("text/plain"));
        assertEquals("carol", put.getBody().readUtf8());
        assertTrue(host.groups.get("app-users").contains("carol"));
    }

    @Test
    void noCrowdRequestForAnotherDirectoryTypeOrWithTheTriggerOff() throws Exception {
        // The first login runs on the sample host, where directory 2 is not CROWD. The second runs
        // on a fresh CROWD host with the trigger off. The single count of zero covers both cases.
        assertEquals(SUCCESS, login("jira", "carol", Hosts.DEFAULTS).getOutcome());
        host = Hosts.sample();
        host.directory(2).type = DirectoryType.CROWD;
        host.directory(2).attributes.put("crowd.server.url", crowd.url("/crowd").toString());

        AuthenticationResult result = login("jira", "carol",
                AuthenticationConfiguration.builder().triggerUpdateOnCrowdDirectories(false).build());

        assertEquals(SUCCESS, result.getOutcome());
        assertEquals(0, crowd.getRequestCount());
    }

    @Test
    void withFetchingOffARemoteOnlyUserIsNotFound() throws Exception {
        // Because carol exists only remotely, turning fetching off fails the login and leaves no
        // local copy.
        AuthenticationResult result = login("jira", "carol",
                AuthenticationConfiguration.builder().fetchFromRemoteDirectory(false).build());

        assertEquals(FAILED, result.getOutcome());
        assertNull(host.user("carol"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"jira", "confluence", "bamboo"})
    void aUserIsFoundByEmailAddressAndByAdditionalId(String application) throws Exception {
        DirectoryAdapter directoryAdapter = Example.wire(application, host).directoryAdapter();

        assertEquals("alice", directoryAdapter.findUser(AuthenticationAttribute.EMAIL, "alice@example.com", true, true).getName());
        assertEquals("alice", directoryAdapter.findUser(AuthenticationAttribute.ADDITIONALID, "A-1", true, true).getName());
        // The event is expected for Jira only, matching the wiring where only Jira's adapter gets
        // the event publisher.
        assertEquals(application.equals("jira"), host.events.stream().anyMatch(event ->
                event instanceof BeforeUserAuthenticate && ((BeforeUserAuthenticate) event).getUsername().equals("alice")));
    }

    @Test
    void inactiveDirectoriesAreSkippedAndTheFirstDirectoryWithTheUserWins() throws Exception {
        String dora = "\"users\": [{\"name\": \"dora\", \"email\": \"dora@example.com\"}]";
        // All three directories hold dora. Directory 1 is deactivated, so directory 2, the next in
        // order, must answer.
        host = Hosts.host("{\"id\": 1, \"name\": \"A\", " + dora + "}, {\"id\": 2, \"name\": \"B\", " + dora + "}, "
                + "{\"id\": 3, \"name\": \"C\", " + dora + "}", "", "");
        host.directory(1).active = false;
        DirectoryAdapter directoryAdapter = Example.wire("jira", host).directoryAdapter();

        User user = (User) directoryAdapter.findUser(AuthenticationAttribute.EMAIL, "dora@example.com", true, true);

        assertEquals(2L, user.getDirectoryId());
    }

    @Test
    void severalMatchesInADirectoryAreAnError() throws Exception {
        // Two users share one email in a single directory, so the lookup is ambiguous and must
        // throw instead of picking one.
        host = Hosts.host("{\"id\": 1, \"name\": \"A\", \"users\": [{\"name\": \"x\", \"email\": \"same@example.com\"}, "
                + "{\"name\": \"y\", \"email\": \"same@example.com\"}]}", "", "");
        DirectoryAdapter directoryAdapter = Example.wire("jira", host).directoryAdapter();

        assertThrows(UserAuthException.class,
                () -> directoryAdapter.findUser(AuthenticationAttribute.EMAIL, "same@example.com", true, true));
    }

    @ParameterizedTest
    @ValueSource(strings = {"jira", "confluence", "bamboo"})
    void aUserIsRefreshedFromTheRemoteDirectory(String application) throws Exception {
        ldap.type = DirectoryType.CROWD;
        // This wiring is kept for the direct adapter calls, while login wires its own service over
        // the same host.
        Example.Plugin plugin = Example.wire(application, host);
        login(application, "carol", Hosts.DEFAULTS);
        // The change is made only on the remote side, after carol was copied in, so the assertion
        // shows whether updateRemoteUser copies it.
        ldap.remoteUsers.get(0).displayName = "Carol Changed";
        // Counting requests only from here on leaves out the PUT sent by the login above.
        int requests = crowd.getRequestCount();

        plugin.remoteDirectoryAdapter().updateRemoteUser("carol", ldap, true, false);
        plugin.remoteDirectoryAdapter().triggerUpdateInCrowd("carol", ldap);

        assertEquals("Carol Changed", host.user("carol").getDisplayName());
        // Exactly one more PUT is expected, from triggerUpdateInCrowd.
        assertEquals(requests + 1, crowd.getRequestCount());
    }
}
