// Stand-in for Paper's org.bukkit.entity.Player.
package org.bukkit.entity;

public interface Player extends HumanEntity {
}
