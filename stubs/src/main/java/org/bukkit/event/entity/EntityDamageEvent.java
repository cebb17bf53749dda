// Stand-in for the Bukkit API, not the real one.
package org.bukkit.event.entity;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event {
	private final Player entity;

	public EntityDamageEvent(Player entity) {
		this.entity = entity;
	}

	public EntityType getEntityType() {
		return EntityType.PLAYER;
	}

	public Player getEntity() {
		return entity;
	}
}
