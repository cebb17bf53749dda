/*
 * Drives the FenvaVo plug-in end to end: each run builds a fresh Server, feeds it console lines,
 * captures everything printed, and returns that text with colour codes and the plug-in prefix
 * stripped. Tests then use seen to pick out what one player or the console got, and read or preset
 * the plug-in's config.yml on disk. That file carries over from one run to the next within a test,
 * while logins, ops and online players start over with each new Server. A second run therefore
 * keeps saved accounts and settings but not who was logged in.
 */
package fenvavo.pack;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class MainTest {
	/**
	 * Matches the Server's data folder, plugins plus the plug-in's name, resolved against the
	 * working directory, so the tests read and write the file the plug-in itself saves.
	 */
	private static final Path CONFIG = Paths.get("plugins", "FenvaVo", "config.yml");

	@BeforeEach
	void removeConfig() throws Exception {
		// Deleting the file gives every test the defaults and no accounts; otherwise an alice
		// registered by an earlier test would make register answer that the account exists.
		Files.deleteIfExists(CONFIG);
	}

	/**
	 * The refusal sent for every guarded action except hurt while the player is not logged in.
	 */
	private static final String AUTH = "You cannot do this until you authenticate!";

	private static String run(Stream<String> lines) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush and UTF-8 keep the non-ASCII section sign of colour codes intact; run returns
		// only after stop or the last line, once the plug-ins have been disabled.
		new Server(new PrintStream(bytes, true, UTF_8)).run(lines);
		// Removes each section sign together with the character after it, and the '[FenvaVo] '
		// prefix, so a message coloured as '§c' plus text compares as the text alone.
		return bytes.toString(UTF_8).replaceAll("\u00a7.|\\[FenvaVo\\] ", "");
	}

	private static String run(String... lines) throws Exception {
		return run(Stream.of(lines));
	}

	// What NAME got or did, in order.
	private static List<String> seen(String out, String name) {
		// Keeps server lines that start with the name, such as 'alice move: cancelled, at 0' or
		// 'alice was kicked: ...', and messages sent to that sender with their '[to alice] '
		// prefix cut; for CONSOLE this includes AuthListener's 'auth ...' lines.
		return Stream.of(out.split("\n"))
				.filter(line -> line.startsWith(name + " ") || line.startsWith("[to " + name + "] "))
				.map(line -> line.replace("[to " + name + "] ", "")).collect(Collectors.toList());
	}

	private static void settings(String entries) throws Exception {
		// Overwrites config.yml with a flow-style settings map alone, so accounts saved by an
		// earlier run in the same test are lost, and each call replaces the previous settings
		// instead of adding to them.
		Files.createDirectories(CONFIG.getParent());
		Files.writeString(CONFIG, "settings: {" + entries + "}");
	}

	private static void edit(String from, String to) {
		try {
			// Plain text replacement; 'move: false' matches because the saved file is in block
			// style, one key per line.
			Files.writeString(CONFIG, Files.readString(CONFIG).replace(from, to));
		} catch (IOException e) {
			// Unchecked so edit can be called inside the stream lambda of
			// reloadTakesEditsMadeWhileTheServerRuns, which may not throw checked exceptions.
			throw new UncheckedIOException(e);
		}
	}

	private static Map<String, Map<String, Object>> config() throws Exception {
		return new Yaml().load(Files.readString(CONFIG));
	}

	@Test
	void startWritesEveryDefaultAndKeepsEditsAcrossRestarts() throws Exception {
		// An empty run still enables and then disables the plug-in, which is enough for it to
		// write its defaults.
		List<String> console = seen(run(), "CONSOLE");
		assertEquals("Enabled FenvaVo v1.0!", console.get(1));
		assertEquals("Disabled FenvaVo v1.0!", console.get(4));
		assertEquals(Map.of(), config().get("accounts"));
		assertEquals(21, config().get("messages").size());
		assertEquals(10, config().get("settings").size());
		// The edit made between runs must survive the next start, so the plug-in has to read the
		// file and not write the defaults over it.
		edit("move: false", "move: true");
		// 'stop' ends the line loop at once, so this run only starts and stops.
		run("stop");
		assertEquals(true, config().get("settings").get("move"));
	}

	@Test
	void registerStoresTheAccountAndLogsIn() throws Exception {
		// A new Player stands at x 0; an uncancelled move leaves alice at 1, which shows register
		// also logged her in.
		assertEquals(List.of("You have been registered!", "alice move: not cancelled, at 1"),
				seen(run("join alice", "alice /register pw pw", "alice move"), "alice"));
		assertEquals(Map.of("alice", "pw"), config().get("accounts"));
	}

	@Test
	void registerRefusesBadArgumentsAndFollowsItsSettings() throws Exception {
		assertEquals(List.of("Use: '/register <password> <confirmPassword>'", "New passwords aren't same!",
				"You have been registered!", "This account is already registered!"),
				seen(run("join alice", "alice /register pw", "alice /register a b", "alice /register pw pw",
						"alice /register pw pw"), "alice"));
		// settings rewrites the file and drops the account from the run above, so register
		// succeeds again.
		settings("force-login-after-register: true");
		// With force-login, register leaves alice logged out, so the move is refused and put back
		// from 1 to 0.
		assertEquals(List.of("You have been registered!", AUTH, "alice move: not cancelled, at 0"),
				seen(run("join alice", "alice /register pw pw", "alice move"), "alice"));
		settings("force-kick-after-register: true");
		// After the kick alice is no longer online, so 'alice move' just prints a 'Not a line for
		// an online player' line, which seen drops.
		assertEquals(List.of("You have been registered!", "alice was kicked: You have been registered!"),
				seen(run("join alice", "alice /register pw pw", "alice move"), "alice"));
	}

	@Test
	void loginAfterARestartLastsTillThePlayerLeavesAndTellsTheConsole() throws Exception {
		// Only the saved account carries into the next run; the new Server has no record that
		// alice was logged in.
		run("join alice", "alice /register pw pw");
		// The second 'join alice' kicks the old Player and adds a new one, which starts logged out
		// at x 0, so its move is refused.
		String out = run("join alice", "alice /login pw", "alice move", "join alice", "alice move");
		assertEquals(List.of("You have been logged in!", "alice move: not cancelled, at 1",
				"alice was kicked: You logged in from another location", AUTH, "alice move: not cancelled, at 0"),
				seen(out, "alice"));
		assertTrue(out.contains("[to CONSOLE] alice logged in!"));
	}

	@Test
	void loginRefusesEachWrongCaseAndKeepsTheConsoleQuietWhenSet() throws Exception {
		settings("log-player-logged-in: false");
		// After register alice is already logged in, so '/login pw' is refused; '/login pw x' is a
		// usage error because login takes exactly one argument.
		String out = run("join alice", "alice /login", "alice /login pw", "alice /register pw pw", "alice /login pw",
				"alice /logout", "alice /login bad", "alice /login pw x", "alice /login pw");
		assertEquals(List.of("Use: '/login <password>'", "You are not registered!", "You have been registered!",
				"You are already logged in!", "You have been logged out!", "Wrong password!",
				"Use: '/login <password>'", "You have been logged in!"), seen(out, "alice"));
		assertFalse(out.contains("[to CONSOLE] alice logged in!"));
	}

	@Test
	void logoutStopsThePlayerAgainAndRefusesOtherwise() throws Exception {
		// '/logout now' is a usage error because logout takes no arguments; the last move is put
		// back to 0 since logout ended the login.
		assertEquals(List.of("You are not logged in!", "You have been registered!", "Use: '/logout'",
				"You have been logged out!", AUTH, "alice move: not cancelled, at 0"),
				seen(run("join alice", "alice /logout", "alice /register pw pw", "alice /logout now", "alice /logout",
						"alice move"), "alice"));
	}

	@Test
	void changepasswordStoresTheNewPassword() throws Exception {
		// Changing the password keeps alice logged in, so /logout succeeds; after that the old
		// password fails and the new one works.
		assertEquals(List.of("You have been registered!", "Your password has been changed!", "You have been logged out!",
				"Wrong password!", "You have been logged in!"),
				seen(run("join alice", "alice /register pw pw", "alice /changepassword pw new new", "alice /logout",
						"alice /login pw", "alice /login new"), "alice"));
		assertEquals(Map.of("alice", "new"), config().get("accounts"));
	}

	@Test
	void changepasswordRefusesEachWrongCase() throws Exception {
		// '/CHANGEPASSWORD' reaches the plug-in because the Server looks commands up in lower
		// case; while alice is neither registered nor logged in, the reply is the not-registered
		// one.
		assertEquals(List.of("You are not registered!", "You have been registered!",
				"Use: '/changepassword <oldPassword> <newPassword> <confirmPassword>'",
				"Old password is not the same as the one you entered!", "New passwords aren't same!",
				"Password you entered is same as the registered one!", "You have been logged out!",
				"You are not logged in!"),
				seen(run("join alice", "alice /changepassword a b b", "alice /register pw pw", "alice /CHANGEPASSWORD pw",
						"alice /changepassword bad n n", "alice /changepassword pw n m", "alice /changepassword pw pw pw",
						"alice /logout", "alice /changepassword pw n n"), "alice"));
	}

	@Test
	void unregisterRemovesTheAccountAndLogsOut() throws Exception {
		// Unregistering also ends the login, so the move is refused and the accounts map is left
		// empty.
		assertEquals(List.of("You have been registered!", "Successfully unregistered!", AUTH,
				"alice move: not cancelled, at 0"),
				seen(run("join alice", "alice /register pw pw", "alice /unregister pw", "alice move"), "alice"));
		assertEquals(Map.of(), config().get("accounts"));
	}

	@Test
	void unregisterRefusesEachWrongCaseAndKicksWhenSet() throws Exception {
		// With force-kick-after-unregister, only the successful unregister kicks; each refusal
		// before it leaves alice online to send the next line.
		settings("force-kick-after-unregister: true");
		assertEquals(List.of("You are not registered!", "You have been registered!", "Use: '/unregister <password>'",
				"Wrong password!", "You have been logged out!", "You are not logged in!", "You have been logged in!",
				"alice was kicked: Successfully unregistered!"),
				seen(run("join alice", "alice /unregister pw", "alice /register pw pw", "alice /unregister",
						"alice /unregister bad", "alice /logout", "alice /unregister pw", "alice /login pw",
						"alice /unregister pw"), "alice"));
	}

	@Test
	void commandsNeedTheirPermissionAndAPlayer() throws Exception {
		// alice is not an operator; the test expects six 'cannot execute' replies, one per console
		// line, /fenvavo reload among them.
		String out = run("join alice", "alice /fenvavo reload", "/fenvavo reload", "/register a a", "/login a",
				"/logout", "/changepassword a b b", "/unregister a");
		assertEquals(List.of("You don't have permission!"), seen(out, "alice"));
		assertEquals(6, Collections.frequency(seen(out, "CONSOLE"), "You cannot execute this command!"));
	}

	@Test
	void reloadTakesEditsMadeWhileTheServerRuns() throws Exception {
		// The Server pulls lines lazily, so this map runs just before each line is handled: the
		// file is edited after the plug-in has started and saved it, and right before the reload.
		String out = run(Stream.of("op admin", "join admin", "join alice", "admin /fenvavo reload", "alice move",
				"alice /logout").map(line -> {
					if (line.endsWith("reload")) {
						edit("move: false", "move: true");
						edit("You are not logged in!", "Log in first.");
					}
					return line;
				}));
		assertEquals(List.of("Configuration has been reloaded."), seen(out, "admin"));
		// alice never registered, yet the reloaded move setting lets her move, and /logout answers
		// with the edited message.
		assertEquals(List.of("alice move: not cancelled, at 1", "Log in first."), seen(out, "alice"));
	}

	@Test
	void forceLoginLogsAnotherPlayerInOrSaysWhyNot() throws Exception {
		// bob never joined, so no player of that name is found; 'forceLogin' in mixed case is
		// accepted like 'fl'.
		String out = run("op admin", "join admin", "join alice", "admin /fenvavo", "admin /fenvavo fl",
				"admin /fenvavo fl bob", "admin /fenvavo forceLogin alice", "admin /fenvavo fl alice", "alice move");
		assertEquals(List.of("Use: /fenvavo [reload, (fl, forcelogin)]", "Error: Player is not specified.",
				"Error: That player doesn't exist!", "alice logged in!", "Error: That player is already logged in!"),
				seen(out, "admin"));
		assertEquals(List.of("You have been logged in!", "alice move: not cancelled, at 1"), seen(out, "alice"));
	}

	@Test
	void guardsStopAPlayerNotLoggedInUnlessItsSettingAllows() throws Exception {
		// Kept in the same order as the setting names below, because the loop pairs them by index.
		List<String> actions = List.of("alice move", "alice chat hi", "alice drop 10", "alice click", "alice open",
				"alice hurt");
		// Not logged in, every action is cancelled and undone: alice stays at x 0, the drop of 10
		// leaves 64 in hand and 0 on the ground, and hurt is cancelled without a message.
		assertEquals(List.of(AUTH, "alice move: not cancelled, at 0", AUTH, "alice chat: cancelled", AUTH,
				"alice drop: cancelled, holds 64, ground 0", AUTH, "alice click: cancelled", AUTH,
				"alice open: cancelled", "alice hurt: cancelled"),
				seen(run(Stream.concat(Stream.of("join alice"), actions.stream())), "alice"));
		// Logged in after register: the broadcast '<alice> hi' comes before the chat line, and
		// dropping 10 of 64 leaves 54 in hand and 10 on the ground.
		List<String> allowed = List.of("You have been registered!", "alice move: not cancelled, at 1", "<alice> hi",
				"alice chat: not cancelled", "alice drop: not cancelled, holds 54, ground 10", "alice click: not cancelled",
				"alice open: not cancelled", "alice hurt: not cancelled");
		assertEquals(allowed, seen(run(Stream.concat(Stream.of("join alice", "alice /register pw pw"), actions.stream())),
				"alice"));
		String[] settings = { "move", "chat", "dropitem", "inventoryclick", "openinventory", "playerdamage" };
		for (int i = 0; i < settings.length; i++) {
			// Each run starts from a file with just one setting on and no account, so alice is not
			// logged in, yet her one action must give only lines from the allowed list.
			settings(settings[i] + ": true");
			assertTrue(allowed.containsAll(seen(run("join alice", actions.get(i)), "alice")), settings[i]);
		}
	}

	@Test
	void onlyAnOperatorIsLoggedInOnJoining() throws Exception {
		// An operator is logged in on joining without registering, so the first move lands at 1.
		assertEquals(List.of("admin move: not cancelled, at 1"), seen(run("op admin", "join admin", "admin move"), "admin"));
	}

	@Test
	void anotherPluginHearsEveryLoginOutcome() throws Exception {
		// The test expects no auth line from register, and the forced login reports the command
		// name fenvavo instead of login.
		String out = run("op admin", "join admin", "join alice", "alice /login pw", "alice /register pw pw",
				"alice /login pw", "alice /logout", "alice /login bad", "alice /login pw", "alice /logout",
				"admin /fenvavo fl alice");
		assertEquals(List.of("auth alice NOT_REGISTERED login", "auth alice ALREADY_LOGGED_IN login",
				"auth alice WRONG_PASSWORD login", "auth alice LOGGED_IN login", "auth alice LOGGED_IN fenvavo"),
				seen(out, "CONSOLE").stream().filter(line -> line.startsWith("auth ")).collect(Collectors.toList()));
	}
}
