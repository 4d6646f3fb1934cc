package com.zalrelix.tags.command;

import com.zalrelix.tags.TagsPlugin;
import com.zalrelix.tags.migration.MigrationManager;
import com.zalrelix.tags.util.Message;
import com.zalrelix.tags.util.SchedulerUtil;

import java.util.logging.Level;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /tags opens the menu; /tags reload and /tags migrate are for admins. Any other argument acts as
 * /tags.
 */
public final class TagsCommand implements CommandExecutor {
    private static final String ADMIN_PERMISSION = "simpletags.admin";

    private final TagsPlugin plugin;

    public TagsCommand(TagsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String action = args.length == 0 ? "" : args[0].toLowerCase();
        if (action.equals("reload") || action.equals("migrate")) {
            if (!sender.hasPermission(ADMIN_PERMISSION)) {
                Message.send(sender, "NO-PERMISSION");
            } else if (action.equals("reload")) {
                reload(sender);
            } else {
                migrate(sender);
            }
            return true;
        }

        if (!(sender instanceof Player player)) {
            Message.send(sender, "PLAYER-ONLY");
            return true;
        }
        plugin.getGuiManager().openMainMenu(player, 0);
        return true;
    }

    private void reload(CommandSender sender) {
        // ConfigManager.reload() only adds missing keys, so the file is re-read first.
        plugin.reloadConfig();
        plugin.getConfigManager().reload();
        plugin.loadTags();
        Message.send(sender, "RELOADED");
    }

    private void migrate(CommandSender sender) {
        Message.send(sender, "MIGRATE-START");

        LuckPerms luckPerms;
        try {
            luckPerms = LuckPermsProvider.get();
        } catch (IllegalStateException | NoClassDefFoundError e) {
            plugin.getLogger().warning("LuckPerms is not loaded; nothing to migrate.");
            Message.send(sender, "MIGRATE-FAILED");
            return;
        }

        // The migration joins every LuckPerms call, so it runs off the main thread.
        SchedulerUtil.runAsync(plugin, () -> {
            try {
                MigrationManager.MigrationResult result = new MigrationManager(plugin, luckPerms).runMigration();
                plugin.getLogger().info("Permission migration: " + result);
                Message.send(sender, "MIGRATE-FINISH");
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Permission migration failed", e);
                Message.send(sender, "MIGRATE-FAILED");
            }
        });
    }
}
