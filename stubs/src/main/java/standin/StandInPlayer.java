// Stand-in for a player on the server: an offline-mode UUID from the name, and the menu it has open,
// printed slot by slot when it opens.
package standin;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class StandInPlayer extends StandInSender implements Player {
    private final UUID uniqueId;
    private volatile Inventory openInventory;

    public StandInPlayer(String name, PrintStream out) {
        super(name, false, out);
        this.uniqueId = offlineUuid(name);
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        out.println(getName() + " opens \"" + plain(inventory.title()) + "\" (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                out.println("  " + slot + " " + item.getType() + " \"" + plain(meta.displayName()) + "\" lore="
                        + meta.lore().stream().map(line -> "\"" + plain(line) + "\"").toList()
                        + (Boolean.TRUE.equals(meta.getEnchantmentGlintOverride()) ? " glint" : ""));
            }
        }
    }

    /**
     * Returns the Inventory itself, where Bukkit's getOpenInventory gives an InventoryView.
     */
    public Inventory getOpenInventory() {
        return openInventory;
    }

    /**
     * Only forgets the menu; Paper closes the view and fires an InventoryCloseEvent, which no
     * listener receives here.
     */
    public void closeInventory() {
        openInventory = null;
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }
}
