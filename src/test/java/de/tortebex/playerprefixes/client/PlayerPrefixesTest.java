/*
 * Checks the prefix mod end to end: play starts standin.Client in a second JVM on this test's
 * class path, writes the given lines to its standard input and returns everything it printed,
 * while saved reads players.json or prefixes.json back with Gson. world.json is written on each
 * play and lists Alice and Bob online and Carol offline, so name lookup, listOnline and completion
 * are checked against known sets. Each test gets a fresh temp directory, and several play calls in
 * one test share it, which is how restarts are tested. One test instead loads the mixins in this
 * JVM and fills PlayerPrefixesClient's static lists directly.
 */
package de.tortebex.playerprefixes.client;

import com.google.gson.Gson;
import com.mojang.authlib.GameProfile;
import de.tortebex.playerprefixes.client.main.PlayerPrefixesClient;
import de.tortebex.playerprefixes.client.objects.Prefix;
import de.tortebex.playerprefixes.client.objects.PrefixPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Mixins;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs, typed into the stand-in client the way a user types them. */
class PlayerPrefixesTest {
    /**
     * The UUIDs go into world.json with dashes, while players.json stores them without, which is
     * why the tests compare against ALICE.replace("-", "").
     */
    static final String ALICE = "0f3c8c2e-7a7b-4c0e-9b1a-3d2f1e4a5b6c", BOB = "5a1d7e9f-2b3c-4d5e-8f60-718293a4b5c6", CAROL = "9e8d7c6b-5a49-4382-b1c0-d9e8f7a6b5c4";
    /**
     * ADD_VIP gives the third token, topTablist, as true; ADD_STAFF leaves it out, and its saved
     * flag then comes back false.
     */
    static final String ADD_VIP = "/PlayerPrefix add vip &6[VIP] true", ADD_STAFF = "/PlayerPrefix add staff &c[Staff]";

    @TempDir
    Path game;

    /** Starts the client in this test's game directory with Alice and Bob online and Carol not, types the lines and returns what it printed. */
    String play(String... lines) throws Exception {
        Path world = game.resolve("world.json");
        Files.writeString(world, "[{\"name\": \"Alice\", \"uuid\": \"" + ALICE + "\", \"online\": true}, {\"name\": \"Bob\", \"uuid\": \"" + BOB + "\", \"online\": true}, {\"name\": \"Carol\", \"uuid\": \"" + CAROL + "\", \"online\": false}]");
        // The child uses this JVM's java binary and class path, so it loads the same classes;
        // stderr is merged into stdout so a crash trace lands in the failure message.
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "standin.Client", world.toString(), game.toString()).redirectErrorStream(true).start();
        try (Writer in = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8)) {
            // The trailing newline ends the last line too, and closing the writer at the end of
            // the try ends the client's input.
            in.write(String.join("\n", lines) + "\n");
        }
        // All output is read before waitFor so a full pipe cannot stall the client; readAllBytes
        // returns once the client closes its output.
        String out = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, client.waitFor(), out);
        return out;
    }

    <T> T saved(String file, Class<T> type) throws Exception {
        return new Gson().fromJson(Files.readString(game.resolve("config/PlayerPrefixes").resolve(file)), type);
    }

    @Test
    void startCreatesTheFilesAndRegistersTheCommandWhoseHelpListsTheSubcommands() throws Exception {
        String out = play("/PlayerPrefix", "/PlayerPrefix help");
        // The count covers the output of the bare command and of help together.
        assertEquals(22, out.lines().filter(line -> line.startsWith("§6/PlayerPrefix ")).count(), out);
        assertEquals("", Files.readString(game.resolve("config/PlayerPrefixes/players.json")));
        assertEquals("", Files.readString(game.resolve("config/PlayerPrefixes/prefixes.json")));
        // The settings file is written with every default when it does not exist yet.
        assertTrue(Files.readString(game.resolve("config/playerprefixes.json")).contains("\"changeTabOrder\": true"));
    }

    @Test
    void addTranslatesColourCodesAndRefusesATakenIdentifierInAnyCase() throws Exception {
        // The second add differs from the first only in case and is refused; the third is quoted,
        // so its prefix may hold a space.
        String out = play(ADD_VIP, "/PlayerPrefix add VIP &c[Other]", "/PlayerPrefix add staff \"&c[Staff Team]\"");
        assertTrue(out.contains("§cThis identifier is already assigned."), out);
        Prefix[] prefixes = saved("prefixes.json", Prefix[].class);
        assertEquals(2, prefixes.length);
        // & colour codes are saved as § codes, and the prefixes keep the order in which they were
        // added.
        assertEquals(List.of("vip", "§6[VIP]", true), List.of(prefixes[0].identifier, prefixes[0].prefix, prefixes[0].topTablist));
        assertEquals(List.of("staff", "§c[Staff Team]", false), List.of(prefixes[1].identifier, prefixes[1].prefix, prefixes[1].topTablist));
    }

    @Test
    void listPrefixesOffersADeleteButtonForEach() throws Exception {
        String out = play(ADD_VIP, "/PlayerPrefix listPrefixes");
        // The client prints a click action as {click: ...} right after the text it belongs to.
        assertTrue(out.contains("§bvip§8:§7 §6[VIP], §3Top in tablist:§b true§c§l [Delete]{click: /PlayerPrefix del vip}\n"), out);
    }

    @Test
    void delAsksFirstThenDeletesThePrefixFromEveryPlayerAndDropsPlayersLeftWithout() throws Exception {
        // Bob ends up with vip and staff, Alice with vip alone; the first del vip only asks, as
        // Alice's tag still showing [VIP] proves, and the second, typed as VIP, deletes.
        String out = play(ADD_VIP, ADD_STAFF, "/PlayerPrefix set Alice vip", "/PlayerPrefix set Bob vip", "/PlayerPrefix set Bob staff",
                "/PlayerPrefix del nope", "/PlayerPrefix del vip", "nametags", "/PlayerPrefix del VIP", "nametags");
        assertTrue(out.contains("§cThis identifier does not exist\n"), out);
        assertTrue(out.contains("§cAre you sure you want to delete the §6vip"), out);
        assertTrue(out.contains("§6[VIP] Alice\n"), out);
        assertTrue(out.endsWith("§aThe entry was successfully deleted.\nAlice\n§c[Staff] Bob\n"), out);
        assertEquals(1, saved("prefixes.json", Prefix[].class).length);
        PrefixPlayer[] players = saved("players.json", PrefixPlayer[].class);
        // Alice lost her only prefix and is dropped from players.json, while Bob keeps staff.
        assertEquals(1, players.length);
        assertEquals(Set.of("staff"), players[0].prefixIdentifiers.keySet());
    }

    @Test
    void setResolvesTheNameAndRefusesUnknownIdentifiersAndNames() throws Exception {
        // alice in lower case still resolves to Alice and VIP matches vip, while Nobody is not in
        // world.json and nope is no identifier.
        String out = play(ADD_VIP, "/PlayerPrefix set alice vip", "/PlayerPrefix set Alice nope", "/PlayerPrefix set Nobody vip", "/PlayerPrefix set Bob VIP", "/PlayerPrefix view Bob");
        assertTrue(out.contains("§cThis identifier does not exist.\n"), out);
        assertTrue(out.contains("§cThis player name does not exist.\n"), out);
        // The remove action carries the stored identifier vip, not the VIP that was typed.
        assertTrue(out.contains("\n§6[VIP] {click: /PlayerPrefix remove Bob vip}"), out);
        PrefixPlayer[] players = saved("players.json", PrefixPlayer[].class);
        assertEquals(2, players.length);
        // The saved name is the spelling from world.json, not the lower-case alice that was typed.
        assertEquals(List.of(ALICE.replace("-", ""), "Alice", Set.of("vip")), List.of(players[0].uuid, players[0].nameAtCreation, players[0].prefixIdentifiers.keySet()));
    }

    @Test
    void removeTakesOneIdentifierFromThePlayer() throws Exception {
        // Both the name and the identifier are matched ignoring case.
        String out = play(ADD_VIP, ADD_STAFF, "/PlayerPrefix set Alice vip", "/PlayerPrefix set Alice staff", "/PlayerPrefix remove alice VIP");
        assertTrue(out.contains("§aThe prefix §6vip §awas removed from §6Alice§6 successfully."), out);
        assertEquals(Set.of("staff"), saved("players.json", PrefixPlayer[].class)[0].prefixIdentifiers.keySet());
    }

    @Test
    void viewShowsEachPrefixClickableToRemoveAndWhenItWasAdded() throws Exception {
        String out = play(ADD_VIP, "/PlayerPrefix set Alice vip", "/PlayerPrefix view alice", "/PlayerPrefix view Bob");
        // The hover text holds when the prefix was added, as a date-time with or without seconds.
        assertTrue(Pattern.compile("\n§6\\[VIP] \\{click: /PlayerPrefix remove Alice vip}\\{hover: §8\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d(:\\d\\d)?}§3Alice\n").matcher(out).find(), out);
        assertTrue(out.contains("§cThis player does not have any prefixes\n"), out);
    }

    @Test
    void listResolvesEachPlayersNameAndFiltersByIdentifierInAnyCase() throws Exception {
        String out = play(ADD_VIP, ADD_STAFF, "/PlayerPrefix set Alice vip", "/PlayerPrefix set Carol staff", "/PlayerPrefix list", "/PlayerPrefix list STAFF");
        // Everything before this header is the unfiltered list, everything after it the STAFF one.
        int filter = out.indexOf("List of all players with prefix §7STAFF");
        assertTrue(out.substring(0, filter).contains("§3Alice\n") && out.substring(0, filter).contains("§3Carol\n"), out);
        assertTrue(out.substring(filter).contains("§3Carol\n") && !out.substring(filter).contains("Alice"), out);
    }

    @Test
    void listOnlineShowsOnlyOnlinePlayersAndFiltersByIdentifier() throws Exception {
        String out = play(ADD_VIP, ADD_STAFF, "/PlayerPrefix set Alice vip", "/PlayerPrefix set Bob staff", "/PlayerPrefix set Carol staff", "/PlayerPrefix listOnline", "/PlayerPrefix listOnline VIP");
        int filter = out.indexOf("List of all players with prefix §7VIP");
        // Carol holds staff but is offline, so she must not appear anywhere in the output.
        assertTrue(out.substring(0, filter).contains("§3Alice\n") && out.substring(0, filter).contains("§3Bob\n") && !out.contains("Carol"), out);
        assertTrue(out.substring(filter).contains("§3Alice\n") && !out.substring(filter).contains("Bob"), out);
    }

    @Test
    void updateIdentifierRenamesThePrefixAndEveryPlayerKeepsItWithItsTime() throws Exception {
        play("/PlayerPrefix add Admin &c[Admin]", ADD_VIP, "/PlayerPrefix set Alice Admin");
        // Read after the first run so the second run, in the same directory, can be checked to
        // keep this exact timestamp.
        long added = saved("players.json", PrefixPlayer[].class)[0].prefixIdentifiers.get("Admin");
        // Renaming Admin to VIP is refused because vip is taken in another case; the rename to
        // Staff then goes through, and the tag keeps the text §c[Admin].
        String out = play("/PlayerPrefix updateIdentifier Admin VIP", "/PlayerPrefix updateIdentifier Admin Staff", "nametags");
        assertTrue(out.contains("§cThe new identifier is already taken."), out);
        assertTrue(out.endsWith("§c[Admin] Alice\nBob\n"), out);
        assertEquals("Staff", saved("prefixes.json", Prefix[].class)[0].identifier);
        // Alice's map holds only the new key, with the time the prefix was first set.
        assertEquals(Map.of("Staff", added), saved("players.json", PrefixPlayer[].class)[0].prefixIdentifiers);
    }

    @Test
    void updatePrefixTranslatesColourCodes() throws Exception {
        play(ADD_VIP, "/PlayerPrefix updatePrefix VIP &a[V]");
        assertEquals("§a[V]", saved("prefixes.json", Prefix[].class)[0].prefix);
    }

    @Test
    void updateTabSetsTheFlag() throws Exception {
        String out = play(ADD_VIP, "/PlayerPrefix updateTab vip false", "/PlayerPrefix updateTab nope true");
        assertTrue(out.contains("§cThis identifier does not exist\n"), out);
        assertFalse(saved("prefixes.json", Prefix[].class)[0].topTablist);
    }

    @Test
    void completionOffersTheSubcommandsAndEachArgumentsSuggestions() throws Exception {
        // A line ending in a tab asks for completion, and the client prints the offered texts,
        // comma-separated, after "Suggestions: ".
        String out = play(ADD_VIP, ADD_STAFF, "/PlayerPrefix add Admin &c[Admin]", "/PlayerPrefix set Alice vip", "/PlayerPrefix set Carol staff",
                "/PlayerPrefix list\t", "/PlayerPrefix set \t", "/PlayerPrefix set Alice \t", "/PlayerPrefix set Bob s\t", "/PlayerPrefix remove Alice \t",
                "/PlayerPrefix view \t", "/PlayerPrefix list \t", "/PlayerPrefix listOnline \t", "/PlayerPrefix del a\t");
        // In order: literals starting with list; online players only, so no Carol; prefixes Alice
        // lacks, sorted ignoring case; of those, the ones starting with s; Alice's own prefix;
        // players holding any prefix, Carol included; identifiers held by anyone, so no Admin;
        // held by an online player, so only vip; identifiers starting with a in any case.
        assertEquals(List.of("list, listOnline, listPrefixes", "Alice, Bob", "Admin, staff", "staff", "vip", "Alice, Carol", "staff, vip", "vip", "Admin"),
                out.lines().filter(line -> line.startsWith("Suggestions: ")).map(line -> line.substring(13)).toList());
    }

    @Test
    void nameTagsShowThePlayersPrefixesBeforeTheirName() throws Exception {
        assertTrue(play(ADD_VIP, "/PlayerPrefix set Bob vip", "nametags").endsWith("\nAlice\n§6[VIP] Bob\n"));
    }

    @Test
    void nameTagsOfOtherEntitiesAndHiddenTagsStayUntouched() throws Exception {
        // Loads the mixins into this JVM so the mod's hook runs inside EntityRenderer.getNameTag
        // without a client process.
        Mixins.load("playerprefixes.mixins.json");
        PlayerPrefixesClient.prefixes.add(new Prefix("§6[VIP]", "vip", false));
        // The UUID key has no dashes, as players.json stores it, and the timestamp is 0.
        PlayerPrefixesClient.prefixPlayers.add(new PrefixPlayer(ALICE.replace("-", ""), "Alice", new ConcurrentHashMap<>(Map.of("vip", 0L))));
        GameProfile alice = new GameProfile(UUID.fromString(ALICE), "Alice");
        EntityRenderer renderer = new EntityRenderer();
        assertEquals("§6[VIP] Alice", renderer.getNameTag(new Player(alice)).toString());
        // A player whose display name is null keeps the null tag.
        assertNull(renderer.getNameTag(new Player(alice) {
            @Override
            public Component getDisplayName() {
                return null;
            }
        }));
        // An entity that is not a Player keeps its name even though it matches Alice's.
        assertEquals("Alice", renderer.getNameTag(new Entity() {
            @Override
            public Component getDisplayName() {
                return Component.literal("Alice");
            }
        }).toString());
    }

    @Test
    void tabListShowsPrefixesAndPutsTopInTablistHoldersFirst() throws Exception {
        // vip is top in tablist, so Bob is listed before Alice.
        String out = play(ADD_VIP, ADD_STAFF, "/PlayerPrefix set Alice staff", "/PlayerPrefix set Bob vip", "tab");
        assertTrue(out.endsWith("\n§6[VIP] Bob\n§c[Staff] Alice\n"), out);
    }

    @Test
    void eachSettingSwitchesItsHookOff() throws Exception {
        // The folder must exist before the settings file can be written ahead of the first run.
        Files.createDirectories(game.resolve("config"));
        // Each value is the tab list followed by the name tags of Alice and Bob; with editTablist
        // off, for example, Bob still comes first in tab, unprefixed, while his name tag keeps
        // [VIP].
        Map<String, String> shown = Map.of("enabled", "\nAlice\nBob\nAlice\nBob\n", "editNameTags", "\n§6[VIP] Bob\nAlice\nAlice\nBob\n",
                "editTablist", "\nBob\nAlice\nAlice\n§6[VIP] Bob\n", "changeTabOrder", "\nAlice\n§6[VIP] Bob\nAlice\n§6[VIP] Bob\n");
        for (Map.Entry<String, String> setting : shown.entrySet()) {
            Files.writeString(game.resolve("config/playerprefixes.json"), "{\"" + setting.getKey() + "\": false}");
            // All rounds share one game directory, so later rounds find vip already added and
            // assigned; only the end of the output is compared.
            String out = play(ADD_VIP, "/PlayerPrefix set Bob vip", "tab", "nametags");
            assertTrue(out.endsWith(setting.getValue()), setting.getKey() + ":\n" + out);
        }
    }

    @Test
    void prefixesAndAssignmentsAreLoadedAgainAfterARestart() throws Exception {
        // The second play starts a new client in the same directory, which must load both files
        // again.
        play(ADD_VIP, "/PlayerPrefix set Alice vip");
        String out = play("tab", "/PlayerPrefix listPrefixes");
        assertTrue(out.startsWith("§6[VIP] Alice\nBob\n"), out);
        assertTrue(out.contains("§bvip§8:§7 §6[VIP], §3Top in tablist:§b true"), out);
    }
}
