/*
 * Abstracts the chat platform a giveaway runs on. context reports connection, session number,
 * guild and settings, member and linked answer eligibility questions, and publish and update post
 * or edit the giveaway message while the supplied check stays true. shuffled gives the random
 * entrant order used for drawing.
 */
package dev.solvatia.giveaway;

import dev.solvatia.config.GiveawaySettings;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

public interface GiveawayHost {
    record Context(boolean connected, long session, String guild, GiveawaySettings settings) {}
    record Member(boolean present, boolean bot, String name, Set<String> roles) {
        public Member { roles = Set.copyOf(roles); }
    }

    Context context();
    default Object presentationVersion() { return null; }
    Member member(String guild, String actor) throws Exception;
    boolean linked(String actor) throws Exception;
    String publish(GiveawayStore.Giveaway giveaway, BooleanSupplier current) throws Exception;
    void update(GiveawayStore.Giveaway giveaway, List<GiveawayStore.Winner> winners, BooleanSupplier current) throws Exception;
    void warning();

    static <T> List<T> shuffled(List<T> entrants, SecureRandom random) {
        var shuffled = new ArrayList<>(entrants);
        // Fisher-Yates on a copy: each position i, from the end down, swaps with a uniform index
        // in 0..i, so the caller's list is left as it was.
        for (var i = shuffled.size() - 1; i > 0; i--) Collections.swap(shuffled, i, random.nextInt(i + 1));
        return shuffled;
    }
}
