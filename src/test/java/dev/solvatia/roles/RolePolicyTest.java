/*
 * Checks RolePolicy.plan as a pure function. From role settings, the linked flag, the player's
 * groups, the roles a member holds and a set of roles it may take away, it yields roles to add,
 * roles to remove and whether the groups were unknown.
 */
package dev.solvatia.roles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.config.RoleSettings;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The group-to-role plan: which managed roles a member gets and loses. */
class RolePolicyTest {
    /**
     * Two rules: vip to V with 10 and mvp to M with 20. The highest selection keeps M, so the
     * larger number wins.
     */
    static final List<RoleSettings.Rule> RULES = List.of(new RoleSettings.Rule("vip", Set.of("V"), 10), new RoleSettings.Rule("mvp", Set.of("M"), 20));

    static RoleSettings roles(String selection) { return new RoleSettings(true, Set.of("L"), RULES, Map.of(), selection, 300, true); }

    static GroupProvider.Result groups(String... names) { return GroupProvider.Result.known(Set.of(names), Instant.MAX); }

    @Test
    void groupRolesFollowTheSelectionAndOnlyManagedRolesAreTakenAway() {
        // Held X is outside the last set and stays, while held old is inside it and is removed;
        // selection all grants L, V and M.
        var all = RolePolicy.plan(roles("all"), true, groups("vip", "mvp"), Set.of("X", "old"), Set.of("old", "V", "M", "L"));
        assertEquals(Set.of("L", "V", "M"), all.add());
        assertEquals(Set.of("old"), all.remove());
        var highest = RolePolicy.plan(roles("highest"), true, groups("vip", "mvp"), Set.of("V"), Set.of("V", "M", "L"));
        assertEquals(Set.of("L", "M"), highest.add());
        assertEquals(Set.of("V"), highest.remove());
        // Unlinked, every held role in the last set is removed and nothing is added, while X
        // stays.
        var unlinked = RolePolicy.plan(roles("all"), false, groups("vip"), Set.of("L", "V", "X"), Set.of("V", "M", "L"));
        assertEquals(Set.of(), unlinked.add());
        assertEquals(Set.of("L", "V"), unlinked.remove());
    }

    @Test
    void unknownGroupsKeepTheGroupRolesHeldAndAddNone() {
        // With groups unknown, only the linked role L is added and the held V is kept.
        var plan = RolePolicy.plan(roles("all"), true, GroupProvider.Result.unknown("load-timeout"), Set.of("V"), Set.of("V", "M", "L"));
        assertTrue(plan.unknown());
        assertEquals(Set.of("L"), plan.add());
        assertEquals(Set.of(), plan.remove());
    }
}
