package dev.solvatia.example;

import dev.solvatia.api.SolvaTiaAPI;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Uses SolvaTia's public API: /linkedaccount prints the linked account, or Optional.empty. */
public final class ApiExample extends JavaPlugin {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1) return false;
        Player online = getServer().getPlayerExact(args[0]);
        if (online != null) {
            // Online players: the cached link, at once.
            sender.sendMessage(String.valueOf(SolvaTiaAPI.getOnlineAccount(online.getUniqueId())));
            return true;
        }
        // Otherwise the store is asked off the main thread, by Discord id or by Minecraft UUID.
        try {
            (args[0].matches("\\d{17,20}") ? SolvaTiaAPI.findByDiscord(args[0]) : SolvaTiaAPI.findByMinecraft(UUID.fromString(args[0])))
                    .whenComplete((account, failure) -> sender.sendMessage(String.valueOf(failure == null ? account : failure)));
            return true;
        } catch (IllegalArgumentException notAnId) {
            return false;
        }
    }
}
