package com.zalrelix.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrelix.tags.gui.TagsMenuHolder;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

class TagsCommandTest extends ServerTest {

    @Test
    void tagsOpensAMenuOfThePlayersTags() throws Exception {
        start();
        StandInPlayer alice = join("Alice", "vip", "veteran");
        server.command(alice, "tags");

        Inventory menu = alice.getOpenInventory();
        assertEquals(36, menu.getSize());
        assertEquals("[VIP]", name(menu, 10));
        assertEquals(Material.EMERALD, menu.getItem(10).getType());
        assertEquals("[Veteran]", name(menu, 11));
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu.getItem(12).getType());
        assertEquals("Previous Page", name(menu, 27));
        assertEquals("Clear Tag", name(menu, 31));
        assertEquals("Next Page", name(menu, 35));

        server.command(alice, "tags something");
        assertNotSame(menu, alice.getOpenInventory());

        server.command(server.getConsole(), "tags");
        assertEquals(List.of("[Tags] Players only."), server.getConsole().getMessages());
    }

    @Test
    void aClickPicksATagAndClearDropsIt() throws Exception {
        start();
        StandInPlayer alice = join("Alice", "vip", "veteran");
        server.command(alice, "tags");

        server.click(alice, 11);
        assertEquals("[Tags] Selected tag: [Veteran]", lastMessage(alice));
        ItemMeta picked = alice.getOpenInventory().getItem(11).getItemMeta();
        assertEquals("You currently have this tag selected",
                PlainTextComponentSerializer.plainText().serialize(picked.lore().get(3)));
        assertEquals(Boolean.TRUE, picked.getEnchantmentGlintOverride());

        server.click(alice, 11);
        server.click(alice, 11);
        assertEquals(1, alice.getMessages().stream().filter("[Tags] You already have that tag selected."::equals).count());

        server.click(alice, 31);
        assertEquals("[Tags] Your tag has been cleared.", lastMessage(alice));
        assertNull(plugin.getPlayerTagStorage().getSelectedTag(alice));
    }

    @Test
    void aMessageInAmpersandCodesKeepsThemAroundThePickedTag() throws Exception {
        edit("config.yml", "MESSAGES.TAG-SELECTED", List.of("&aSelected tag: %tag%"));
        start();
        StandInPlayer alice = join("Alice", "vip");
        server.command(alice, "tags");

        server.click(alice, 10);
        assertEquals("Selected tag: [VIP]", lastMessage(alice));
    }

    @Test
    void pagesTurnBothWays() throws Exception {
        for (int i = 1; i <= 15; i++) {
            edit("tags.yml", "TAGS.T" + i + ".format", "T" + i);
        }
        start();
        String[] ids = new String[15];
        for (int i = 0; i < 15; i++) {
            ids[i] = "t" + (i + 1);
        }
        StandInPlayer alice = join("Alice", ids);
        server.command(alice, "tags");

        server.click(alice, 35);
        assertEquals(1, ((TagsMenuHolder) alice.getOpenInventory().getHolder()).getPage());
        assertEquals("T15", name(alice.getOpenInventory(), 10));
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, alice.getOpenInventory().getItem(11).getType());
        server.click(alice, 10);
        assertEquals("t15", plugin.getPlayerTagStorage().getSelectedTagId(alice.getUniqueId()));

        server.click(alice, 27);
        assertEquals("T1", name(alice.getOpenInventory(), 10));
    }

    @Test
    void withPermissionDisplayOffALockedTagShowsButIsNotPicked() throws Exception {
        edit("config.yml", "PERMISSION-DISPLAY", false);
        start();
        StandInPlayer alice = join("Alice", "vip");
        server.command(alice, "tags");

        assertEquals("[Builder]", name(alice.getOpenInventory(), 11));
        server.click(alice, 11);
        assertEquals("[Tags] You do not have access to that tag.", lastMessage(alice));
        assertNull(plugin.getPlayerTagStorage().getSelectedTag(alice));
    }

    @Test
    void theMenuCancelsDragsAndEveryClick() throws Exception {
        start();
        StandInPlayer alice = join("Alice", "vip");
        server.command(alice, "tags");

        assertTrue(server.drag(alice).isCancelled());
        assertTrue(server.click(alice, 12).isCancelled());
        assertTrue(server.click(alice, 50).isCancelled());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, alice.getOpenInventory().getItem(12).getType());
    }

    @Test
    void reloadNeedsTheAdminPermissionAndRereadsBothFiles() throws Exception {
        start();
        StandInPlayer alice = join("Alice", "vip", "legend");
        server.command(alice, "tags reload");
        assertEquals("[Tags] You do not have permission.", lastMessage(alice));

        edit("tags.yml", "TAGS.Legend.format", "&6[Legend]");
        edit("config.yml", "TITLE", "Tags of the server");
        alice.setPermission("simpletags.admin", true);
        server.command(alice, "tags reload");
        assertEquals("[Tags] Config reloaded.", lastMessage(alice));

        server.command(alice, "tags");
        assertEquals("[Legend]", name(alice.getOpenInventory(), 11));
        assertEquals("Tags of the server",
                PlainTextComponentSerializer.plainText().serialize(alice.getOpenInventory().title()));
    }

    @Test
    void migrateCopiesOldTagPermissionsOfGroupsAndUsers() throws Exception {
        edit("config.yml", "MIGRATION.REMOVE-OLD-PERMISSION", true);
        start();
        Map<String, Boolean> group = server.getLuckPerms().group("default");
        group.put("oldtags.tag.vip", true);
        UUID bob = StandInPlayer.offlineUuid("Bob");
        server.getLuckPerms().user(bob).put("oldtags.tag.builder", true);

        server.command(server.getConsole(), "tags migrate");

        assertEquals(List.of("[Tags] Starting tag migration...", "[Tags] Migration complete."), server.getConsole().getMessages());
        assertEquals(Map.of("simpletags.tag.vip", true), group);
        assertEquals(Map.of("simpletags.tag.builder", true), server.getLuckPerms().user(bob));
        assertTrue(output().contains("usersUpdated=1, groupsUpdated=1, permissionsAdded=2, permissionsRemoved=2"));
    }
}
