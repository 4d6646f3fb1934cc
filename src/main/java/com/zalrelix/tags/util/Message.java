/*
 * Sends message lines to a command sender, either looked up under "MESSAGES." plus a key in the
 * plugin's config manager or passed in directly. Each line has "%prefix%" swapped for the
 * configured prefix, can have one placeholder filled in, and is turned into a component by
 * MiniMessageUtil before sending. The plugin instance must be available whenever send is called.
 */
package com.zalrelix.tags.util;

import com.zalrelix.tags.TagsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

public final class Message {

    private Message() {
    }

    public static void send(CommandSender sender, String key) {
        // Passing null for both placeholder and value makes the four-argument overload skip
        // substitution.
        send(sender, key, null, null);
    }

    public static void send(CommandSender sender, String key, String placeholder, String value) {
        TagsPlugin plugin = TagsPlugin.getInstance();
        List<String> lines = plugin.getConfigManager().message("MESSAGES." + key);
        // A key with no configured lines sends nothing.
        if (lines.isEmpty()) {
            return;
        }

        String prefix = plugin.getConfigManager().messagePrefix();
        for (String line : lines) {
            String replaced = line.replace("%prefix%", prefix);
            // Substitution needs both placeholder and value to be non-null; otherwise only the
            // prefix is replaced.
            if (placeholder != null && value != null) {
                // The line and the value are both converted to MiniMessage first because the
                // finished line is parsed as a whole. Legacy &-codes in either would otherwise mix
                // formats.
                replaced = MiniMessageUtil.toMiniMessage(replaced).replace(placeholder, MiniMessageUtil.toMiniMessage(value));
            }
            sender.sendMessage(MiniMessageUtil.parse(replaced));
        }
    }

    public static void send(CommandSender sender, List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return;
        }

        String prefix = TagsPlugin.getInstance().getConfigManager().messagePrefix();
        for (String line : lines) {
            String replaced = line.replace("%prefix%", prefix);
            sender.sendMessage(MiniMessageUtil.parse(replaced));
        }
    }

    /**
     * Builds a new list and leaves the input unchanged; a null list gives an empty result rather
     * than null.
     */
    public static List<String> replace(List<String> lines, String placeholder, String value) {
        List<String> output = new ArrayList<>();
        if (lines == null) {
            return output;
        }

        for (String line : lines) {
            output.add(line.replace(placeholder, value));
        }

        return output;
    }
}
