/*
 * Checks that a user found locally in a CONNECTOR directory joins that directory's autoAddGroups
 * on login. Whether this happens depends on the number of earlier logins and on the group-sync
 * attribute. groupsAfterLogin builds a fresh one-directory host for each call, logs erin into it
 * and collects the groups whose members include erin.
 */
package de.priritor.atlasauth;

import static de.priritor.atlasauth.api.AuthenticationResult.Outcome.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.priritor.atlasauth.example.Example;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.host.StandInHost;

/**
 * A user found locally in a CONNECTOR directory joins the directory's autoAddGroups on login.
 */
class DefaultGroupsTest {

    /** The groups erin is in after logging in, with the sync setting (null for none), the default groups and earlier logins */
    private static Set<String> groupsAfterLogin(String application, String sync, String autoAddGroups, int earlierLogins)
            throws Exception {
        // A null sync adds no attribute at all, which is different from giving an explicit value.
        String syncSetting = sync == null ? ""
                : ", \"crowd.sync.group.membership.after.successful.user.auth.enabled\": \"" + sync + "\"";
        // There are three JSON fragments: one CONNECTOR directory holding erin, the groups g1 and
        // g2 with no members, and erin's earlier login count.
        StandInHost host = Hosts.host("{\"id\": 1, \"name\": \"LDAP\", \"type\": \"CONNECTOR\", \"attributes\": "
                        + "{\"autoAddGroups\": \"" + autoAddGroups + "\"" + syncSetting + "}, \"users\": [{\"name\": \"erin\"}]}",
                "\"g1\": [], \"g2\": []", "\"erin\": " + earlierLogins);
        assertEquals(SUCCESS, Hosts.login(Hosts.service(application, host), Example.request(host, "/login.jsp"), "erin",
                false, Hosts.DEFAULTS).getOutcome());
        // A TreeSet gathers the names independent of the map's iteration order.
        Set<String> groups = new TreeSet<>();
        host.groups.forEach((group, members) -> {
            if (members.contains("erin")) {
                groups.add(group);
            }
        });
        return groups;
    }

    @ParameterizedTest
    @ValueSource(strings = {"jira", "confluence", "bamboo"})
    void withoutSyncSettingOnlyTheFirstLoginAddsTheGroups(String application) throws Exception {
        // With no earlier logins the groups are added; after two earlier logins nothing is added.
        assertEquals(Set.of("g1"), groupsAfterLogin(application, null, "g1", 0));
        assertEquals(Set.of(), groupsAfterLogin(application, null, "g1", 2));
    }

    @Test
    void syncSettingTrueAddsTheGroupsOnEveryLogin() throws Exception {
        // With the setting "true", even a user with two earlier logins joins g1.
        assertEquals(Set.of("g1"), groupsAfterLogin("jira", "true", "g1", 2));
    }

    @Test
    void anotherSyncSettingNeverAddsTheGroups() throws Exception {
        // The value "false" suppresses the groups even on a first login.
        assertEquals(Set.of(), groupsAfterLogin("jira", "false", "g1", 0));
    }

    @Test
    void groupListsSplitOnPipeOrCommaAndMissingGroupsAreSkipped() throws Exception {
        // "missing" names no group in the host, so only g1 and g2 are joined and the login still
        // succeeds. A comma works the same way as a pipe.
        assertEquals(Set.of("g1", "g2"), groupsAfterLogin("jira", null, "g1|missing|g2", 0));
        assertEquals(Set.of("g1", "g2"), groupsAfterLogin("jira", null, "g1,g2", 0));
    }
}
