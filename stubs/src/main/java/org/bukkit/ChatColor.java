// Stand-in for the Bukkit API, not the real one.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
	BLUE('9'), GREEN('a'), RED('c'), WHITE('f'), RESET('r');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}

	public static String translateAlternateColorCodes(char altColorChar, String text) {
		// Unlike Bukkit, this stub leaves uppercase codes untranslated.
		return text.replaceAll(Pattern.quote(String.valueOf(altColorChar))
				+ "([0-9a-fk-or])", "\u00a7$1");
	}
}
