/*
 * Holds every player's selected tag id in a HashMap read from selected-tags.yml, guarded by this
 * object's monitor, and sets a dirty flag on each change. A save copies the map under the lock,
 * writes the copy to a fresh YAML file outside the lock, then clears dirty only if the map still
 * equals the copy. The saving flag lets one save run at a time: saveAsync gives up when another is
 * running, while saveNowSync spins until it can start. load must run first, since it sets the file
 * that saves write to.
 */
package com.zalrelix.tags.storage;

import com.zalrelix.tags.TagsPlugin;
import com.zalrelix.tags.model.Tag;
import com.zalrelix.tags.util.SchedulerUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class YamlPlayerTagStorage implements PlayerTagStorage {
    private final TagsPlugin plugin;
    private File file;
    private final Map<UUID, String> selectedTags = new HashMap<>();
    /**
     * Volatile so the unsynchronized reads in isDirty and createSnapshotForSave see changes made
     * under the lock.
     */
    private volatile boolean dirty = false;
    /**
     * Set by a successful claim in createSnapshotForSave and reset in the writer's finally block.
     */
    private final AtomicBoolean saving = new AtomicBoolean(false);

    public YamlPlayerTagStorage(TagsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public synchronized void load() {
        file = new File(plugin.getDataFolder(), "selected-tags.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        selectedTags.clear();

        ConfigurationSection section = config.getConfigurationSection("players");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    String value = section.getString(key);
                    // Entries with invalid UUID keys are logged and skipped and blank values are
                    // skipped, so neither is in the map nor in the file the next save writes.
                    if (value == null || value.isBlank()) {
                        continue;
                    }
                    selectedTags.put(uuid, plugin.getTagManager().normalizeId(value));
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("Invalid UUID in selected-tags.yml: " + key);
                }
            }
        }

        // The map now matches the file, so nothing needs saving.
        dirty = false;
    }

    @Override
    public void saveNowSync() {
        SaveSnapshot snapshot = createSnapshotForSave(true);
        if (snapshot == null) {
            return;
        }

        try {
            writeSnapshot(snapshot);
        } finally {
            saving.set(false);
        }
    }

    @Override
    public void saveAsync() {
        SaveSnapshot snapshot = createSnapshotForSave(false);
        if (snapshot == null) {
            return;
        }

        SchedulerUtil.runAsync(plugin, () -> {
            try {
                writeSnapshot(snapshot);
            } finally {
                saving.set(false);
            }
        });
    }

    private SaveSnapshot createSnapshotForSave(boolean waitForSaveInFlight) {
        if (!dirty) {
            return null;
        }

        // Only one save runs at a time. An async caller that loses returns, and dirty stays set so
        // a later call writes its changes. A sync caller waits for the save in flight to finish.
        while (!saving.compareAndSet(false, true)) {
            if (!waitForSaveInFlight) {
                return null;
            }
            Thread.onSpinWait();
        }

        synchronized (this) {
            // Checked again under the lock because a save that finished while this caller spun may
            // already have written these changes; the claim is released so later saves are not
            // blocked.
            if (!dirty) {
                saving.set(false);
                return null;
            }

            // The copy lets the write run outside the lock while other threads keep changing the
            // map.
            return new SaveSnapshot(file, new LinkedHashMap<>(selectedTags));
        }
    }

    private void writeSnapshot(SaveSnapshot snapshot) {
        // A new configuration rather than the loaded one, so players whose selection was cleared
        // are absent from the written file.
        YamlConfiguration newConfig = new YamlConfiguration();

        for (Map.Entry<UUID, String> entry : snapshot.data().entrySet()) {
            newConfig.set("players." + entry.getKey(), entry.getValue());
        }

        try {
            newConfig.save(snapshot.file());

            synchronized (this) {
                boolean stillMatches = true;

                for (Map.Entry<UUID, String> entry : snapshot.data().entrySet()) {
                    String current = selectedTags.get(entry.getKey());
                    if (!entry.getValue().equals(current)) {
                        stillMatches = false;
                        break;
                    }
                }

                // Changes made during the write keep dirty set: if the copy held {A=vip} and B
                // selected mvp meanwhile, sizes are 1 and 2 and the next save writes again. An
                // IOException also leaves dirty set.
                if (stillMatches && snapshot.data().size() == selectedTags.size()) {
                    dirty = false;
                }
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save selected-tags.yml", e);
        }
    }

    @Override
    public synchronized String getSelectedTagId(UUID uuid) {
        String value = selectedTags.get(uuid);
        if (value == null || value.isBlank()) {
            return null;
        }

        return plugin.getTagManager().normalizeId(value);
    }

    @Override
    public synchronized Tag getSelectedTag(UUID uuid) {
        String id = getSelectedTagId(uuid);
        if (id == null) {
            return null;
        }

        Tag tag = plugin.getTagManager().getTag(id);
        // Unknown ids are removed and marked dirty, so the next save drops them from the file.
        if (tag == null) {
            selectedTags.remove(uuid);
            dirty = true;
            return null;
        }

        return tag;
    }

    @Override
    public synchronized Tag getSelectedTag(Player player) {
        Tag tag = getSelectedTag(player.getUniqueId());
        if (tag == null) {
            return null;
        }

        if (!plugin.getTagManager().hasTag(player, tag)) {
            // Java monitors are reentrant, so this synchronized call runs under the lock already
            // held.
            clearSelectedTag(player.getUniqueId());
            return null;
        }

        return tag;
    }

    @Override
    public synchronized void setSelectedTag(UUID uuid, String tagId) {
        String normalized = plugin.getTagManager().normalizeId(tagId);
        String current = selectedTags.get(uuid);

        // Selecting the tag already stored leaves dirty untouched, so no save is triggered.
        if (normalized.equals(current)) {
            return;
        }

        selectedTags.put(uuid, normalized);
        dirty = true;
    }

    @Override
    public synchronized void clearSelectedTag(UUID uuid) {
        if (selectedTags.remove(uuid) != null) {
            dirty = true;
        }
    }

    @Override
    public synchronized boolean hasSelectedTag(UUID uuid) {
        return getSelectedTag(uuid) != null;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public synchronized int size() {
        return selectedTags.size();
    }

    private record SaveSnapshot(File file, Map<UUID, String> data) {
    }
}
