// Stand-in for Paper's org.bukkit.command.CommandSender: an adventure Audience with a name and permissions.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);
}
