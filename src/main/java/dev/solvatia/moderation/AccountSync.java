package dev.solvatia.moderation;

import dev.solvatia.SolvaTia;
import dev.solvatia.storage.Store;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.profile.PlayerProfile;

/** Configuration-gated synchronization between a linked Minecraft profile and Discord moderation. */
public final class AccountSync implements Listener {
    /**
     * UUIDs kicked by a Discord-driven ban; kick skips each once so the ban is not mirrored back,
     * and the entry is dropped once that kick has run.
     * Concurrent because tasks and events both touch it.
     */
    private final SolvaTia plugin;private final Set<UUID>fromDiscord=ConcurrentHashMap.newKeySet();
    public AccountSync(SolvaTia plugin){this.plugin=plugin;}
    public void linked(Store.Link link){nickname(link);}
    /**
     * Failures are reported and swallowed so linking and joining carry on.
     */
    private void nickname(Store.Link link){if(!(plugin.ready()&&plugin.settings().moderation().nicknameSync()&&plugin.bot()!=null))return;try{plugin.bot().staff().nickname(link.discord(),plugin.settings().moderation().nickname(link.name()));}catch(Exception failure){plugin.error(failure);}}
    /**
     * The name is read on the event thread and put into a copy of the link, so the nickname
     * follows the current name without changing the stored link.
     */
    @EventHandler(priority=EventPriority.MONITOR) public void join(PlayerJoinEvent event){if(!(plugin.ready()&&plugin.settings().moderation().nicknameSync()))return;UUID uuid=event.getPlayer().getUniqueId();String name=event.getPlayer().getName();plugin.submit(()->{plugin.store().byUuid(uuid).ifPresent(link->nickname(new Store.Link(link.uuid(),link.discord(),name,link.linkedAt(),link.version(),link.discordName())));return null;}).exceptionally(e->{plugin.error(e);return null;});}
    /** Mirrors a Minecraft profile ban to Discord when the kicked player is banned; other kicks are ignored. */
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true) public void kick(PlayerKickEvent event){if(!(plugin.ready()&&plugin.settings().moderation().banToDiscord()))return;Player player=event.getPlayer();UUID uuid=player.getUniqueId();String name=player.getName();if(fromDiscord.remove(uuid))return;plugin.onMain(()->{OfflinePlayer offline=Bukkit.getOfflinePlayer(uuid);if(!offline.isBanned())return;plugin.submit(()->{Optional<Store.Link>link=plugin.store().byUuid(uuid);if(link.isPresent()&&plugin.bot()!=null)plugin.bot().staff().ban(link.get().discord(),"Banned on Minecraft as "+name);return null;}).exceptionally(e->{plugin.error(e);return null;});});}
    /** Bans or pardons the linked Minecraft profile when the Discord member is banned or unbanned. */
    public void fromDiscord(String discordId,boolean banned){if(!(plugin.ready()&&plugin.settings().moderation().banFromDiscord()))return;plugin.submit(()->{Optional<Store.Link>link=plugin.store().byDiscord(discordId);if(link.isEmpty())return null;UUID uuid=link.get().uuid();String reason=plugin.messages().render(false,plugin.settings().botLanguage(),"moderation-banned",Map.of());plugin.onMain(()->{OfflinePlayer offline=Bukkit.getOfflinePlayer(uuid);if(!banned){if(offline.isBanned())Bukkit.<BanList<PlayerProfile>>getBanList(BanList.Type.PROFILE).pardon(offline.getPlayerProfile());return;}if(offline.isBanned())return;Player online=offline.getPlayer();if(online!=null)fromDiscord.add(uuid);offline.ban(reason,(Date)null,"SolvaTia");if(online!=null)plugin.tasks().entity(online,()->{online.kickPlayer(reason);fromDiscord.remove(uuid);},1L);});return null;}).exceptionally(e->{plugin.error(e);return null;});}
}
