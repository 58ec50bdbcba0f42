/*
 * Defines a source of per-player group memberships. A lookup under a fixed context yields a Result
 * that is either known, with groups and an expiry, or unknown, with a reason. start() may push
 * per-player dirty or whole-set sweep signals, and close() releases them.
 */
package dev.solvatia.roles;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public interface GroupProvider extends AutoCloseable {
    record Result(boolean known, Set<String> groups, Instant validUntil, String reason) {
        /**
         * The groups set is copied into an immutable set, and an unknown result carrying groups is
         * rejected, so unknown() always pairs an empty set with Instant.MIN.
         */
        public Result { groups = Set.copyOf(Objects.requireNonNull(groups)); Objects.requireNonNull(validUntil); Objects.requireNonNull(reason); if (!known && !groups.isEmpty()) throw new IllegalArgumentException("Unknown memberships cannot contain groups"); }
        public static Result known(Set<String> groups, Instant validUntil) { return new Result(true, groups, validUntil, ""); }
        public static Result unknown(String reason) { return new Result(false, Set.of(), Instant.MIN, reason); }
    }
    Result groups(UUID player, Map<String, String> fixedContext) throws Exception;
    boolean available();
    default void start(Consumer<UUID> dirty, Runnable sweep) {}
    @Override default void close() {}
}
