/*
 * Describes how Discord roles follow linked accounts: linked roles plus named groups, each with
 * its own role ids and a priority, an optional string context map, a selection mode and a recheck
 * interval. read validates the roles section of a parsed map piece by piece, builds the record,
 * and then checks the set of all managed role ids against the guild id and the console roles. The
 * helpers groupRoleIds and managedIds give the role ids this configuration may touch, collected
 * across every rule.
 */
package dev.solvatia.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record RoleSettings(
        boolean enabled,
        Set<String> linkedRoles,
        List<Rule> rules,
        Map<String, String> context,
        String selection,
        int recheckSeconds,
        boolean memberEvents) {
    /**
     * The copies make the record unmodifiable; Map.copyOf also drops the order that read keeps in
     * its LinkedHashMap.
     */
    public RoleSettings {
        linkedRoles = Set.copyOf(linkedRoles);
        rules = List.copyOf(rules);
        context = Map.copyOf(context);
    }

    /**
     * The values used when roles are off: selection "all", a recheck every 300 seconds and member
     * events on.
     */
    public static RoleSettings disabled() {
        return new RoleSettings(false, Set.of(), List.of(), Map.of(), "all", 300, true);
    }

    /**
     * The union of the role ids from all rules, with duplicates removed.
     */
    public Set<String> groupRoleIds() {
        Set<String> ids = new HashSet<>();
        for (Rule rule : rules) {
            ids.addAll(rule.roleIds());
        }
        return Set.copyOf(ids);
    }

    /**
     * The linked roles plus every group role, which is the set read checks for size and conflicts.
     */
    public Set<String> managedIds() {
        Set<String> ids = new HashSet<>(linkedRoles);
        ids.addAll(groupRoleIds());
        return Set.copyOf(ids);
    }

    public static RoleSettings read(Map<String, Object> values, String guild, Set<String> consoleRoles) {
        // A roles value that is present but not a mapping is rejected; when it is missing, an
        // empty map stands in.
        if (!(Settings.get(values, "roles", Map.of()) instanceof Map)) {
            throw Settings.invalid("roles");
        }
        // Linked role ids are optional, so an empty or missing list gives an empty set.
        Set<String> linked = ids(Settings.get(values, "roles.linked-role-ids", List.of()), "roles.linked-role-ids", false);
        Object raw = Settings.get(values, "roles.groups", List.of());
        // At most 100 groups are allowed.
        if (!(raw instanceof List<?> entries) || entries.size() > 100) {
            throw Settings.invalid("roles.groups");
        }
        List<Rule> rules = new ArrayList<>();
        Set<String> groups = new HashSet<>();
        for (Object entry : entries) {
            if (!(entry instanceof Map<?, ?> m)) {
                throw Settings.invalid("roles.groups");
            }
            Object group = m.get("group");
            // Group names must match key and be unique; HashSet.add returns false on a repeat,
            // which rejects the duplicate.
            if (!(group instanceof String name) || !key(name) || !groups.add(name)) {
                throw Settings.invalid("roles.groups.group");
            }
            // The priority defaults to 0 and must be a whole number in ±1,000,000. Comparing
            // doubleValue with intValue rejects 1.5, and it also rejects 3000000000, because
            // intValue wraps that value.
            Object priority = m.containsKey("priority") ? m.get("priority") : 0;
            if (!(priority instanceof Number n) || n.doubleValue() != n.intValue() || n.intValue() < -1_000_000 || n.intValue() > 1_000_000) {
                throw Settings.invalid("roles.groups.priority");
            }
            // Each group needs at least one role id.
            rules.add(new Rule(name, ids(m.get("role-ids"), "roles.groups.role-ids", true), n.intValue()));
        }
        Object rawContext = Settings.get(values, "roles.context", Map.of());
        // The context may hold at most 16 entries.
        if (!(rawContext instanceof Map<?, ?> contextEntries) || contextEntries.size() > 16) {
            throw Settings.invalid("roles.context");
        }
        Map<String, String> context = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : contextEntries.entrySet()) {
            // Keys follow the group-name pattern; values must be non-blank, at most 128 characters
            // and free of control characters.
            if (!(entry.getKey() instanceof String k) || !key(k)
                    || !(entry.getValue() instanceof String v) || v.isBlank() || v.length() > 128
                    || v.chars().anyMatch(Character::isISOControl)) {
                throw Settings.invalid("roles.context");
            }
            context.put(k, v);
        }
        RoleSettings result = new RoleSettings(
                Settings.bool(values, "roles.enabled", false),
                linked,
                rules,
                context,
                Settings.choice(values, "roles.selection", "all", Set.of("all", "highest")),
                Settings.number(values, "roles.recheck-seconds", 300, 30, 3600),
                Settings.bool(values, "roles.member-events", true));
        // The count and conflict checks run on the built record, so linked and group ids are
        // counted together once. The guild id is excluded because, in Discord, it is also the id
        // of the everyone role.
        Set<String> managed = result.managedIds();
        if (managed.size() > 100) {
            throw Settings.invalid("roles");
        }
        for (String id : managed) {
            if (id.equals(guild) || consoleRoles.contains(id)) {
                throw Settings.invalid("roles.role-ids");
            }
        }
        return result;
    }

    private static boolean key(String value) {
        // 1 to 64 lowercase letters, digits, underscores, dots or hyphens.
        return value.matches("[a-z0-9_.-]{1,64}");
    }

    /**
     * Reads a list of at most 100 role ids. Empty strings are skipped, and every other entry must
     * be a string that Settings.snowflake accepts. When required is set, the check is for a
     * non-empty raw list.
     */
    private static Set<String> ids(Object raw, String path, boolean required) {
        if (!(raw instanceof List<?> entries) || entries.size() > 100 || required && entries.isEmpty()) {
            throw Settings.invalid(path);
        }
        Set<String> ids = new LinkedHashSet<>();
        for (Object entry : entries) {
            if (entry instanceof String blank && blank.isEmpty()) {
                continue;
            }
            if (entry instanceof String id && Settings.snowflake(id)) {
                ids.add(id);
                continue;
            }
            throw Settings.invalid(path);
        }
        return Set.copyOf(ids);
    }

    /**
     * A group's name, its role ids and its priority.
     */
    public record Rule(String group, Set<String> roleIds, int priority) {
        public Rule {
            roleIds = Set.copyOf(roleIds);
        }
    }
}
