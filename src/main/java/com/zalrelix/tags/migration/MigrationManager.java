/*
 * Moves LuckPerms tag permissions from an old prefix to a new one, per tag id, for loaded groups
 * and for stored users. runMigration reads the prefixes and switches from the config manager, runs
 * the group pass and then the user pass, and gathers shared counters into a MigrationResult. Both
 * passes run migrateHolderPermissions on each holder and save it only when it reports a change.
 * They wait on each LuckPerms future with join, so the whole run blocks the calling thread until
 * LuckPerms finishes.
 */
package com.zalrelix.tags.migration;

import com.zalrelix.tags.TagsPlugin;
import com.zalrelix.tags.model.Tag;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.matcher.NodeMatcher;

public final class MigrationManager {
    private final TagsPlugin plugin;
    private final LuckPerms luckPerms;

    public MigrationManager(TagsPlugin plugin, LuckPerms luckPerms) {
        this.plugin = plugin;
        this.luckPerms = luckPerms;
    }

    /**
     * Settings are read fresh on every call.
     */
    public MigrationResult runMigration() {
        String oldPrefix = plugin.getConfigManager().migrationOldPermissionPrefix();
        String newPrefix = plugin.getConfigManager().migrationNewPermissionPrefix();
        boolean removeOld = plugin.getConfigManager().migrationRemoveOldPermission();
        boolean scanUsers = plugin.getConfigManager().migrationScanUsers();
        boolean scanGroups = plugin.getConfigManager().migrationScanGroups();

        // Atomic counters act as mutable totals passed into the helpers and updated inside
        // lambdas; both passes add to the same permissionsAdded and permissionsRemoved.
        AtomicInteger usersUpdated = new AtomicInteger();
        AtomicInteger groupsUpdated = new AtomicInteger();
        AtomicInteger permissionsAdded = new AtomicInteger();
        AtomicInteger permissionsRemoved = new AtomicInteger();
        AtomicInteger usersScanned = new AtomicInteger();
        AtomicInteger groupsScanned = new AtomicInteger();

        Collection<Tag> tags = plugin.getTagManager().getAllTags();

        if (scanGroups) {
            migrateAllGroups(tags, oldPrefix, newPrefix, removeOld, groupsScanned, groupsUpdated, permissionsAdded, permissionsRemoved);
        }

        if (scanUsers) {
            migrateAllStoredUsers(tags, oldPrefix, newPrefix, removeOld, usersScanned, usersUpdated, permissionsAdded, permissionsRemoved);
        }

        return new MigrationResult(
                usersScanned.get(),
                groupsScanned.get(),
                usersUpdated.get(),
                groupsUpdated.get(),
                permissionsAdded.get(),
                permissionsRemoved.get()
        );
    }

    private void migrateAllGroups(Collection<Tag> tags,
                                  String oldPrefix,
                                  String newPrefix,
                                  boolean removeOld,
                                  AtomicInteger groupsScanned,
                                  AtomicInteger groupsUpdated,
                                  AtomicInteger permissionsAdded,
                                  AtomicInteger permissionsRemoved) {
        // Only groups LuckPerms currently has loaded are visited, and each one counts as scanned
        // whether or not it changes.
        for (Group group : luckPerms.getGroupManager().getLoadedGroups()) {
            groupsScanned.incrementAndGet();
            boolean changed = migrateHolderPermissions(group, tags, oldPrefix, newPrefix, removeOld, permissionsAdded, permissionsRemoved);
            if (changed) {
                // join waits for the save; this pass has no catch, so a failed save throws out of
                // runMigration and skips the user pass.
                luckPerms.getGroupManager().saveGroup(group).join();
                groupsUpdated.incrementAndGet();
            }
        }
    }

    private void migrateAllStoredUsers(Collection<Tag> tags,
                                       String oldPrefix,
                                       String newPrefix,
                                       boolean removeOld,
                                       AtomicInteger usersScanned,
                                       AtomicInteger usersUpdated,
                                       AtomicInteger permissionsAdded,
                                       AtomicInteger permissionsRemoved) {
        // Users are found by searching stored data for each old permission instead of loading
        // every user; the linked set drops users matched by several tags and keeps first-seen
        // order.
        Set<UUID> matchedUserIds = new LinkedHashSet<>();

        for (Tag tag : tags) {
            // The node key is the prefix plus the lower-cased tag id, so prefix p and id VIP give
            // p followed by vip.
            String normalized = tag.getId().toLowerCase(Locale.ROOT);
            String oldPerm = oldPrefix + normalized;

            try {
                Map<UUID, Collection<Node>> matches = luckPerms.getUserManager()
                        .searchAll(NodeMatcher.key(oldPerm))
                        .join();
                matchedUserIds.addAll(matches.keySet());
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed searching LuckPerms users for old permission: " + oldPerm);
                ex.printStackTrace();
            }
        }

        for (UUID uuid : matchedUserIds) {
            try {
                User user = luckPerms.getUserManager().loadUser(uuid).join();
                // usersScanned counts only users that actually loaded, so it can be lower than the
                // number of matched ids.
                if (user == null) {
                    continue;
                }
                usersScanned.incrementAndGet();

                boolean changed = migrateHolderPermissions(user, tags, oldPrefix, newPrefix, removeOld, permissionsAdded, permissionsRemoved);
                if (changed) {
                    luckPerms.getUserManager().saveUser(user).join();
                    usersUpdated.incrementAndGet();
                }

                // The user is released after any save, since this pass loaded it only for the
                // migration.
                luckPerms.getUserManager().cleanupUser(user);
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed migrating LuckPerms user: " + uuid);
                ex.printStackTrace();
            }
        }
    }

    private boolean migrateHolderPermissions(PermissionHolder holder,
                                             Collection<Tag> tags,
                                             String oldPrefix,
                                             String newPrefix,
                                             boolean removeOld,
                                             AtomicInteger permissionsAdded,
                                             AtomicInteger permissionsRemoved) {
        boolean changed = false;

        for (Tag tag : tags) {
            String normalized = tag.getId().toLowerCase(Locale.ROOT);
            String oldPerm = oldPrefix + normalized;
            String newPerm = newPrefix + normalized;

            // Only nodes set to true count here, and keys match ignoring case; for example, old
            // true with new absent adds the new node, while a holder that already has the new node
            // only has the old one removed.
            boolean hasOld = holder.getNodes().stream()
                    .anyMatch(node -> node.getKey().equalsIgnoreCase(oldPerm) && node.getValue());
            boolean hasNew = holder.getNodes().stream()
                    .anyMatch(node -> node.getKey().equalsIgnoreCase(newPerm) && node.getValue());

            if (hasOld && !hasNew) {
                holder.data().add(Node.builder(newPerm).value(true).build());
                permissionsAdded.incrementAndGet();
                changed = true;
            }

            // With removeOld, every node carrying the old key is removed, including ones set to
            // false, and each removal is counted; toList gathers the matches before any removal
            // starts.
            if (removeOld && hasOld) {
                holder.getNodes().stream()
                        .filter(node -> node.getKey().equalsIgnoreCase(oldPerm))
                        .toList()
                        .forEach(node -> {
                            holder.data().remove(node);
                            permissionsRemoved.incrementAndGet();
                        });
                // The holder is marked changed here even when no node was added.
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Counts for a pass that is switched off stay zero.
     */
    public record MigrationResult(
            int usersScanned,
            int groupsScanned,
            int usersUpdated,
            int groupsUpdated,
            int permissionsAdded,
            int permissionsRemoved
    ) {
    }
}
