/*
 * Connection to the guild service that RoleEngine uses to read members and change their roles.
 * session changes when the connection is replaced, which lets guards detect reconnects; change
 * receives the guard so it can recheck before acting.
 */
package dev.solvatia.roles;

import dev.solvatia.config.Settings;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

public interface RoleTransport {
    boolean available();

    long session();

    String guild();

    Member inspect(String guild, String discord) throws Exception;

    void change(String guild, String discord, String role, boolean add,
            BooleanSupplier current) throws Exception;

    void validate(Settings next) throws Exception;

    record Member(
            boolean present,
            boolean bot,
            Set<String> roles,
            Map<String, RolePolicy.Role> catalog,
            int botPosition,
            long botPermissions,
            String botTopRoleId) {
        /**
         * Supplies an empty top role id, so validate's equal-position tie-break rests on
         * Settings.snowflake.
         */
        public Member(boolean present, boolean bot, Set<String> roles,
                Map<String, RolePolicy.Role> catalog, int botPosition, long botPermissions) {
            this(present, bot, roles, catalog, botPosition, botPermissions, "");
        }

        /**
         * Copies roles and catalog into immutable collections; a null top role id is rejected.
         */
        public Member {
            roles = Set.copyOf(roles);
            catalog = Map.copyOf(catalog);
            Objects.requireNonNull(botTopRoleId);
        }
    }
}
