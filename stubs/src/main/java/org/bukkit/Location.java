// Stand-in for the Bukkit API, not the real one.
package org.bukkit;

public class Location {
	public final int x;

	public Location(int x) {
		this.x = x;
	}
}
