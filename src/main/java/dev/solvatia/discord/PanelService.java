/*
 * Keeps a single panel message in sync through a Transport, with the Store holding the durable
 * record and current caching it for url(). A message value of "pending" marks a create in
 * progress: it is saved before the send, so an interrupted send leaves a marker that blocks a
 * blind second send. refresh reuses a stored message, recovers one from channel markers, or
 * creates one, in that order; refresh and disable are synchronized.
 */
package dev.solvatia.discord;

import dev.solvatia.storage.Store;

import java.util.List;

public final class PanelService {
    public interface Transport {
        boolean exists(Store.Panel panel) throws Exception;
        void update(Store.Panel panel) throws Exception;
        void disable(Store.Panel panel) throws Exception;
        List<String> recover(String channel) throws Exception;
        String create(String channel) throws Exception;
    }

    private final Store store;
    /**
     * Volatile so url() can read it without taking the lock that refresh and disable hold.
     */
    private volatile Store.Panel current;

    public PanelService(Store store) throws Exception {
        this.store = store;
        current = store.panel().orElse(null);
    }

    public Store.Panel current() { return current; }

    public synchronized void disable(Transport transport) throws Exception {
        Store.Panel panel = store.panel().orElse(null);
        // A pending record has no message id, so there is nothing to disable.
        if (panel != null && !panel.message().equals("pending")) transport.disable(panel);
        current = panel;
    }

    /**
     * An empty channel gives "". The message id is appended only when the cached panel matches
     * this guild and channel and is not "pending".
     */
    public String url(String guild, String channel) {
        Store.Panel panel = this.current;
        // For guild G, channel C and a cached panel G/C/M the link ends in "/G/C/M"; a pending or
        // other-channel panel gives the channel link only.
        return channel.isEmpty() ? "" : "https://discord.com/channels/" + guild + "/" + channel
                + (panel != null && panel.guild().equals(guild) && panel.channel().equals(channel)
                && !panel.message().equals("pending") ? "/" + panel.message() : "");
    }

    public synchronized Store.Panel refresh(String guild, String channel, Transport transport) throws Exception {
        if (channel.isEmpty()) throw new IllegalStateException("panel.channel-id is missing");
        Store.Panel panel = store.panel().orElse(null);
        // A panel in another channel is disabled and then forgotten, so the flow below creates or
        // recovers one here.
        if (panel != null && !panel.channel().equals(channel)) {
            transport.disable(panel);
            panel = null;
        }
        if (panel != null && !panel.guild().equals(guild)) {
            throw new IllegalStateException("Panel belongs to a different guild; repair required");
        }
        // A stored message that still exists is edited in place instead of sending a new one.
        if (panel != null && !panel.message().equals("pending") && transport.exists(panel)) {
            transport.update(panel);
            current = panel;
            return panel;
        }
        // More than one marker in the channel is refused rather than picking one.
        List<String> recovered = transport.recover(channel);
        if (recovered.size() > 1) throw new IllegalStateException("Multiple panel markers; manual repair required");
        if (recovered.size() == 1) {
            Store.Panel found = new Store.Panel(guild, channel, recovered.get(0));
            transport.update(found);
            store.panel(found);
            current = found;
            return found;
        }
        // A pending record with no recovered marker means an earlier create may or may not have
        // posted, so sending again could duplicate it.
        if (panel != null && panel.message().equals("pending")) {
            throw new IllegalStateException("Ambiguous panel send; manual repair required");
        }
        // The pending record is saved before create, so an exception from create leaves it stored
        // and the next refresh stops at the check above.
        panel = new Store.Panel(guild, channel, "pending");
        store.panel(panel);
        current = panel;
        String message = transport.create(channel);
        panel = new Store.Panel(guild, channel, message);
        store.panel(panel);
        current = panel;
        return panel;
    }
}
