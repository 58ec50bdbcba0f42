package dev.solvatia.roles;

import dev.solvatia.config.RoleSettings;
import dev.solvatia.config.Settings;

import java.util.HashSet;
import java.util.Set;

public final class RolePolicy {
    private static final long MANAGE_ROLES = 1L << 28;
    private static final long ADMIN = 1L << 3;
    // Permission bits that make a role too powerful to be managed automatically.
    public static final long CRITICAL = 2252927137751102L;

    public record Role(
            String id,
            String guild,
            int position,
            long permissions,
            boolean managed) {}

    public record Plan(Set<String> add, Set<String> remove, boolean unknown) {
        public Plan {
            add = Set.copyOf(add);
            remove = Set.copyOf(remove);
        }
    }

    public static final class Blocked extends Exception {
        public Blocked(String reason) {
            super(reason);
        }
    }

    /**
     * With an empty id set the permission check is skipped. Otherwise the bot needs the
     * MANAGE_ROLES or ADMIN bit, and each role must be in the catalog and this guild, be neither
     * managed nor the role whose id equals the guild id, and sit below the bot's top role.
     */
    public static void validate(
            RoleTransport.Member member,
            Set<String> ids,
            Set<String> console,
            String guild) throws Blocked {
        if (!ids.isEmpty() && (member.botPermissions() & MANAGE_ROLES) == 0
                && (member.botPermissions() & ADMIN) == 0) {
            throw new Blocked("manage-roles");
        }
        for (var id : ids) {
            var role = member.catalog().get(id);
            if (role == null || !role.guild().equals(guild) || id.equals(guild) || role.managed()) {
                throw new Blocked("unavailable-role");
            }
            // At equal position the role counts as below only when its id is unsigned-greater than
            // the bot's top role id.
            var below = role.position() < member.botPosition()
                    || (role.position() == member.botPosition()
                    && Settings.snowflake(member.botTopRoleId())
                    && Long.compareUnsigned(Long.parseUnsignedLong(id),
                            Long.parseUnsignedLong(member.botTopRoleId())) > 0);
            if (!below) throw new Blocked("role-hierarchy");
            if ((role.permissions() & CRITICAL) != 0 || console.contains(id)) {
                throw new Blocked("critical-role");
            }
        }
    }

    /**
     * Linked members get linkedRoles plus rule roles. When groups are unknown they keep only group
     * roles they already hold. With selection "highest", only rules at the top matched priority
     * count: matched rules at 1 and 5 give only the priority-5 roles.
     */
    public static Plan plan(
            RoleSettings settings,
            boolean linked,
            GroupProvider.Result groups,
            Set<String> actual,
            Set<String> history) {
        var desired = new HashSet<String>();
        var unknown = linked && !settings.rules().isEmpty() && !groups.known();
        if (linked) {
            desired.addAll(settings.linkedRoles());
            if (unknown) {
                for (var id : settings.groupRoleIds()) if (actual.contains(id)) desired.add(id);
            } else {
                var best = Integer.MIN_VALUE;
                for (var rule : settings.rules()) if (groups.groups().contains(rule.group())) {
                    best = Math.max(best, rule.priority());
                }
                for (var rule : settings.rules()) {
                    if (groups.groups().contains(rule.group())
                            && (!settings.selection().equals("highest") || rule.priority() == best)) {
                        desired.addAll(rule.roleIds());
                    }
                }
            }
        }
        var add = new HashSet<>(desired);
        add.removeAll(actual);
        // Only roles recorded in history are ever removed, so roles this code never managed stay
        // untouched.
        var remove = new HashSet<>(actual);
        remove.retainAll(history);
        remove.removeAll(desired);
        return new Plan(add, remove, unknown);
    }

    private RolePolicy() {}
}
