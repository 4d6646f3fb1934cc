package com.zalrelix.tags;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Runs the plugin on the stand-in server, in a server folder of its own for each test.
 */
abstract class ServerTest {
    @TempDir
    File folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    StandInServer server;
    TagsPlugin plugin;

    void start() throws Exception {
        server = new StandInServer(folder, getClass().getClassLoader(), new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (TagsPlugin) server.enable();
    }

    void restart() throws Exception {
        server.disable();
        start();
    }

    @AfterEach
    void stop() {
        if (plugin != null && plugin.isEnabled()) {
            server.disable();
        }
    }

    File dataFile(String name) {
        return new File(folder, "plugins/Tags/" + name);
    }

    /** Sets a value in a YAML file of the data folder, as a server owner edits it. */
    void edit(String file, String path, Object value) throws IOException {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(dataFile(file));
        yaml.set(path, value);
        yaml.save(dataFile(file));
    }

    /** The player joins holding the permissions of the given tag ids. */
    StandInPlayer join(String name, String... tagIds) {
        for (String id : tagIds) {
            server.player(name).setPermission("simpletags.tag." + id, true);
        }
        return server.join(name);
    }

    /** Everything the players, the console and the plugin's log printed. */
    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    static String name(Inventory menu, int slot) {
        return PlainTextComponentSerializer.plainText().serialize(menu.getItem(slot).getItemMeta().displayName());
    }

    static String lastMessage(StandInPlayer player) {
        return player.getMessages().get(player.getMessages().size() - 1);
    }
}
