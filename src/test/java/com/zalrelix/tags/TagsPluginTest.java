package com.zalrelix.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

class TagsPluginTest extends ServerTest {

    @Test
    void enablingWritesEveryDefaultAndCopiesTheTags() throws Exception {
        start();

        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        assertEquals(50, leaves(config));
        assertEquals(List.of("ENABLED", "STORAGE", "PERMISSION-DISPLAY", "TITLE", "ROWS", "TAG-SLOTS", "NEXT-PAGE",
                "PREVIOUS-PAGE", "CLEAR-TAG", "FILLER", "TAG-ITEM", "SELECTED-TAG-ITEM", "MESSAGES", "MIGRATION"),
                List.copyOf(config.getKeys(false)));
        assertEquals(3306, config.getInt("STORAGE.MYSQL.PORT", 0));
        assertEquals(List.of("%prefix%<red>Players only."), config.getStringList("MESSAGES.PLAYER-ONLY"));
        assertTrue(dataFile("tags.yml").isFile());
        assertEquals(List.of("vip", "builder", "veteran"),
                plugin.getTagManager().getAllTags().stream().map(tag -> tag.getId()).toList());
    }

    @Test
    void enabledFalseStopsTheStartAndEditedValuesStay() throws Exception {
        edit("config.yml", "ENABLED", false);
        edit("config.yml", "ROWS", 6);
        start();

        assertFalse(plugin.isEnabled());
        assertFalse(server.getPluginManager().isPluginEnabled("Tags"));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        assertEquals(6, config.getInt("ROWS", 0));
        assertEquals(50, leaves(config));
    }

    @Test
    void placeholdersShowThePickedTag() throws Exception {
        start();
        StandInPlayer alice = join("Alice", "vip");
        StandInPlayer bob = join("Bob");
        server.command(alice, "tags");
        server.click(alice, 10);

        String text = "%simpletags_tag%|%simpletags_tag_raw%|%simpletags_tag_id%|%simpletags_has_tag%|%simpletags_other%";
        assertEquals("§a[VIP]|VIP|vip|true|%simpletags_other%", PlaceholderAPI.setPlaceholders(alice, text));
        assertEquals("|||false|%simpletags_other%", PlaceholderAPI.setPlaceholders(bob, text));

        // A pick whose permission is gone renders as no tag.
        alice.setPermission("simpletags.tag.vip", false);
        assertEquals("false", PlaceholderAPI.setPlaceholders(alice, "%simpletags_has_tag%"));
    }

    @Test
    void tagFilesInMigrateAreImportedOnEnable() throws Exception {
        File source = dataFile("migrate/old-tags.yml");
        source.getParentFile().mkdirs();
        Files.writeString(source.toPath(), """
                deluxetags:
                  Legend:
                    tag: '#FFAA00&l[Legend]'
                    description: 'Top player'
                  vip:
                    tag: '&c[Other VIP]'
                  broken:
                    description: 'No tag'
                """);
        start();

        YamlConfiguration tags = YamlConfiguration.loadConfiguration(dataFile("tags.yml"));
        assertEquals("&#FFAA00&l[Legend]", tags.getString("TAGS.Legend.format"));
        assertEquals("NAME_TAG", tags.getString("TAGS.Legend.material"));
        assertEquals("Top player", tags.getString("TAGS.Legend.description"));
        assertEquals("&a[VIP]", tags.getString("TAGS.VIP.format"));
        assertFalse(tags.isSet("TAGS.broken"));
        assertTrue(output().contains("imported=1, skippedExisting=1, invalid=1"));
        assertEquals("Legend", plugin.getTagManager().getTag("legend").getDisplayName());
        assertFalse(source.exists());
        assertTrue(dataFile("migrate/processed/old-tags.yml").isFile());
    }

    private static int leaves(ConfigurationSection section) {
        return section.getKeys(false).stream()
                .mapToInt(key -> section.getConfigurationSection(key) == null ? 1 : leaves(section.getConfigurationSection(key)))
                .sum();
    }
}
