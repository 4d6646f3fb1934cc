/*
 * Exposes a player's selected tag to PlaceholderAPI. Each request asks the plugin's player tag
 * storage for the tag, then answers one of four parameters, giving empty text or "false" when no
 * tag is selected.
 */
package com.zalrelix.tags.placeholder;

import com.zalrelix.tags.TagsPlugin;
import com.zalrelix.tags.model.Tag;
import com.zalrelix.tags.util.MiniMessageUtil;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlaceholderAPIHook extends PlaceholderExpansion {
    private final TagsPlugin plugin;

    public PlaceholderAPIHook(TagsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        // PlaceholderAPI builds placeholders as %identifier_parameter%, so these read
        // %simpletags_tag%, %simpletags_has_tag% and so on.
        return "simpletags";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
        if (player == null) {
            return "";
        }

        // The lookup runs for every request, known parameter or not, and can clear a selection
        // whose permission the player has lost.
        Tag tag = plugin.getPlayerTagStorage().getSelectedTag(player);

        if (params.equalsIgnoreCase("tag")) {
            return tag == null ? "" : MiniMessageUtil.toLegacySection(tag.getFormat());
        }

        if (params.equalsIgnoreCase("tag_raw")) {
            return tag == null ? "" : tag.getDisplayName();
        }

        if (params.equalsIgnoreCase("tag_id")) {
            return tag == null ? "" : tag.getId();
        }

        if (params.equalsIgnoreCase("has_tag")) {
            return tag == null ? "false" : "true";
        }

        // Null tells PlaceholderAPI the parameter is unknown, so the placeholder is left as
        // written.
        return null;
    }
}
