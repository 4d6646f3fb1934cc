// Stand-in for Paper's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

/**
 * Far fewer methods than Bukkit's Plugin.
 */
public interface Plugin {
    String getName();

    Logger getLogger();

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
