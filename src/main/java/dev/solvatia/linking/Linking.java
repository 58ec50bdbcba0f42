/*
 * Issues short single-use codes tying a Minecraft UUID to a Discord id, redeems them under per-id
 * and global rate limits, and gates unlinking behind an actor-bound confirmation token. All shared
 * maps, deques and the generation counter are touched only inside synchronized methods. Each entry
 * point except cancel runs cleanup first, so expired entries never pass a check. Codes are kept
 * only as salted digests, and a submitted code is matched by hashing it again.
 */
package dev.solvatia.linking;

import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Thread-safe account linking with salted, single-use, expiring codes, rate limits and two-step unlink. */
public final class Linking {
    /**
     * Session value for codes from issueOffline; leave keeps codes carrying it and drops all
     * others.
     */
    public static final long OFFLINE = -2L;
    /** Rejection carrying a message key and optional placeholder values. */
    public static final class Rejected extends Exception {
        public final String key; public final Map<String,String> values;
        public Rejected(String key){this(key,Map.of());}
        /**
         * Map.copyOf makes values immutable and throws on null keys or values.
         */
        public Rejected(String key,Map<String,String> values){super(key);this.key=key;this.values=Map.copyOf(values);}
    }
    /** Pending link code, kept only as its salted digest. */
    public record Code(UUID uuid,String name,String digest,Instant expires,long session){}
    /** Pending unlink decision. */
    public record Confirmation(String actor,Store.Link target,String permission,String reason,Instant expires,long generation){}
    /**
     * toString hides the plaintext so logging an Issued does not expose the code.
     */
    public record Issued(String code,int seconds){ public String toString(){return "Issued[code=REDACTED]";} }
    private final Store store; private final Clock clock; private final SecureRandom random;
    /**
     * A UUID has at most one pending code, because a new issue replaces it. generated drives the
     * cooldown and is written only by issue.
     */
    private final Map<UUID,Code> codes=new HashMap<>(); private final Map<UUID,Instant> generated=new HashMap<>();
    private final Map<String,Confirmation> confirmations=new HashMap<>();
    /**
     * attempts holds failed redemption times per Discord id, oldest first; global holds the same
     * failures across all ids for 300 seconds.
     */
    private final Map<String,Deque<Instant>> attempts=new HashMap<>(); private final Deque<Instant> global=new ArrayDeque<>();
    /** Per-instance salt so codes are never stored in plaintext. */
    private final byte[] salt=new byte[32];
    /**
     * Each Confirmation captures this counter, and remove rejects one whose stamp no longer
     * matches.
     */
    private long generation;

    public Linking(Store store, Clock clock, SecureRandom random){this.store=store;this.clock=clock;this.random=random;random.nextBytes(salt);}
    /**
     * Hashes the salt, then the code's ASCII bytes, and returns hex.
     */
    private String digest(String code){try{MessageDigest d=MessageDigest.getInstance("SHA-256");d.update(salt);return HexFormat.of().formatHex(d.digest(code.getBytes(StandardCharsets.US_ASCII)));}catch(NoSuchAlgorithmException e){throw new IllegalStateException(e);}}
    public synchronized Issued issue(UUID uuid,String name,long session,Settings s,boolean available)throws Exception{
        cleanup(); if(!s.linking())throw new Rejected("linking-disabled"); if(!available)throw new Rejected("bot-unavailable"); if(!store.writable())throw new Rejected("data-unavailable");
        Optional<Store.Link> existing=store.byUuid(uuid);
        if(existing.isPresent())throw new Rejected("already-linked",Map.of("discord",existing.get().discordName().isBlank()?"Discord":existing.get().discordName()));
        Instant now=clock.instant();
        // Example: cooldown 60, last issue at t=100; a request at t=159 is rejected, one at t=160
        // passes.
        if(generated.containsKey(uuid)&&now.isBefore(generated.get(uuid).plusSeconds(s.cooldown())))throw new Rejected("cooldown");
        if(codes.size()>=4096||generated.size()>=8192)throw new Rejected("busy");
        String alphabet="ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; String code;
        // Draws from 32 symbols without I, O, 0 or 1, redrawing on a digest clash so find never
        // has two matches.
        do{StringBuilder b=new StringBuilder();for(int i=0;i<s.codeLength();i++)b.append(alphabet.charAt(random.nextInt(alphabet.length())));code=b.toString();}while(find(digest(code))!=null);
        codes.put(uuid,new Code(uuid,name,digest(code),now.plusSeconds(s.codeExpiry()),session));
        generated.put(uuid,now); return new Issued(code,s.codeExpiry());
    }
    /** Issues a code that is kept when its owner leaves the server. */
    public synchronized Issued issueOffline(UUID uuid,String name,Settings s,boolean available)throws Exception{
        cleanup();if(!s.linking())throw new Rejected("linking-disabled");if(!available)throw new Rejected("bot-unavailable");if(!store.writable())throw new Rejected("data-unavailable");
        if(store.byUuid(uuid).isPresent())throw new Rejected("already-linked",Map.of("discord","Discord"));
        // No cooldown applies, and a full table still accepts a replacement for this UUID's code.
        if(codes.size()>=4096&&!codes.containsKey(uuid))throw new Rejected("busy");
        String alphabet="ABCDEFGHJKLMNPQRSTUVWXYZ23456789";String code;do{StringBuilder b=new StringBuilder();for(int i=0;i<s.codeLength();i++)b.append(alphabet.charAt(random.nextInt(alphabet.length())));code=b.toString();}while(find(digest(code))!=null);
        codes.put(uuid,new Code(uuid,name,digest(code),clock.instant().plusSeconds(s.codeExpiry()),OFFLINE));return new Issued(code,s.codeExpiry());
    }
    /**
     * The pattern mirrors the alphabet at 6 to 16 characters; lowercase or five-character input
     * returns empty without hashing.
     */
    public synchronized Optional<Code> inspect(String submitted){cleanup();if(submitted==null||!submitted.matches("[A-HJ-NP-Z2-9]{6,16}"))return Optional.empty();return Optional.ofNullable(find(digest(submitted)));}
    /**
     * MessageDigest.isEqual compares digests; the scan is linear in pending codes.
     */
    private Code find(String d){for(Code c:codes.values())if(MessageDigest.isEqual(c.digest.getBytes(StandardCharsets.US_ASCII),d.getBytes(StandardCharsets.US_ASCII)))return c;return null;}
    public synchronized Store.Link redeem(String submitted,String discord,Settings s,boolean botValid,Predicate<Code> contextStillLive)throws Exception{
        return redeem(submitted,discord,"",s,botValid,contextStillLive);
    }
    public synchronized Store.Link redeem(String submitted,String discord,String discordName,Settings s,boolean botValid,Predicate<Code> contextStillLive)throws Exception{
        cleanup();Instant now=clock.instant();
        // A disabled feature, bad bot state or malformed id all answer invalid-code, the same key
        // as a wrong code.
        if(!botValid||!Settings.snowflake(discord)||!s.linking())throw new Rejected("invalid-code");
        // At most 4096 ids are tracked; a new id beyond that is refused rather than evicting one.
        if(attempts.size()>=4096&&!attempts.containsKey(discord))throw new Rejected("rate-limit");
        Deque<Instant> q=attempts.computeIfAbsent(discord,k->new ArrayDeque<>());
        // Example: attempts 5, window 60; five failures from t=0 to t=30 block until t=60, when
        // the t=0 entry is pruned.
        prune(q,now.minusSeconds(s.attemptWindow()));prune(global,now.minusSeconds(300));
        if(q.size()>=s.attempts()||global.size()>=1000)throw new Rejected("rate-limit");
        Optional<Code> found=submitted!=null&&submitted.matches("[A-HJ-NP-Z2-9]{6,16}")?Optional.ofNullable(find(digest(submitted))):Optional.empty();
        // Only these failures are counted. Expiry is rechecked with a fresh clock reading.
        if(found.isEmpty()||!contextStillLive.test(found.get())||!clock.instant().isBefore(found.get().expires)){q.addLast(now);global.addLast(now);throw new Rejected("invalid-code");}
        Code code=found.get(); if(store.byDiscord(discord).isPresent())throw new Rejected("already-linked",Map.of("discord",discordName)); if(store.byUuid(code.uuid).isPresent())throw new Rejected("invalid-code");
        // Store.Revoked from the recheck callback becomes invalid-code and leaves the code
        // pending. Only success consumes the code and clears the id's failures.
        Store.Link stored;try{stored=store.link(code.uuid,discord,code.name,discordName,now,()->contextStillLive.test(code)&&clock.instant().isBefore(code.expires));}catch(Store.Revoked e){throw new Rejected("invalid-code");}codes.remove(code.uuid);attempts.remove(discord);return stored;
    }
    /**
     * Keeps one confirmation per actor, then draws a six-character token, retrying on collision; a
     * full table throws IllegalStateException, not Rejected.
     */
    public synchronized String confirm(String actor,Store.Link target,String permission,String reason,int seconds){cleanup();if(confirmations.size()>=4096)throw new IllegalStateException("Confirmation capacity reached");confirmations.values().removeIf(c->c.actor.equals(actor));String alphabet="ABCDEFGHJKLMNPQRSTUVWXYZ23456789",token;do{StringBuilder b=new StringBuilder();for(int i=0;i<6;i++)b.append(alphabet.charAt(random.nextInt(alphabet.length())));token=b.toString();}while(confirmations.containsKey(token));confirmations.put(token,new Confirmation(actor,target,permission,reason,clock.instant().plusSeconds(seconds),generation));return token;}
    public synchronized Optional<Confirmation> pending(String token,String actor){cleanup();Confirmation c=confirmations.get(token);return c!=null&&c.actor.equals(actor)?Optional.of(c):Optional.empty();}
    /**
     * The token is deleted before the permission and expiry checks, so a failed attempt still
     * spends it. A changed link version refuses the unlink. Permission and expiry are rechecked
     * after audit runs, then every code and confirmation for that UUID is dropped.
     */
    public synchronized boolean remove(String token,String actor,Predicate<String> stillAllowed,Consumer<Confirmation> audit)throws Exception{cleanup();Confirmation c=confirmations.get(token);if(c==null||!c.actor.equals(actor)||c.generation!=generation)throw new Rejected("confirmation-invalid");confirmations.remove(token);if(!stillAllowed.test(c.permission))throw new Rejected("no-permission");if(!clock.instant().isBefore(c.expires))throw new Rejected("confirmation-invalid");Optional<Store.Link> current=store.byUuid(c.target.uuid());if(current.isEmpty()||!current.get().version().equals(c.target.version()))throw new Rejected("confirmation-invalid");audit.accept(c);if(!stillAllowed.test(c.permission))throw new Rejected("no-permission");if(!clock.instant().isBefore(c.expires))throw new Rejected("confirmation-invalid");boolean result=store.unlink(c.target);codes.remove(c.target.uuid());confirmations.values().removeIf(v->v.target.uuid().equals(c.target.uuid()));return result;}
    public synchronized void cancel(String actor){confirmations.values().removeIf(c->c.actor.equals(actor));}
    /**
     * Confirmations made under the actor name mc: plus the UUID are cancelled as well.
     */
    public synchronized void leave(UUID uuid){Code code=codes.get(uuid);if(code!=null&&code.session()!=OFFLINE)codes.remove(uuid);cancel("mc:"+uuid);}
    public synchronized void invalidate(){generation++;codes.clear();confirmations.clear();attempts.clear();global.clear();generated.clear();}
    /**
     * Cooldown stamps and attempt queues expire a fixed 900 seconds after their newest entry,
     * whatever the configured cooldown or window.
     */
    public synchronized void cleanup(){Instant now=clock.instant();codes.values().removeIf(c->!now.isBefore(c.expires));confirmations.values().removeIf(c->!now.isBefore(c.expires));generated.values().removeIf(i->!now.isBefore(i.plusSeconds(900)));attempts.values().removeIf(q->q.isEmpty()||!now.isBefore(q.peekLast().plusSeconds(900)));}
    /**
     * Relies on ascending order; an entry exactly at the cutoff is removed.
     */
    static void prune(Deque<Instant> q,Instant before){while(!q.isEmpty()&&!q.peekFirst().isAfter(before))q.removeFirst();}
}
