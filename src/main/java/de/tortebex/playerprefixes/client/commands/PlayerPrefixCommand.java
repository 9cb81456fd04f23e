/*
 * Adds a client-side /PlayerPrefix command tree that creates, edits and deletes prefix definitions
 * in PlayerPrefixesClient.prefixes and assigns them to players in
 * PlayerPrefixesClient.prefixPlayers, where each player holds a map from identifier to the time it
 * was added. Every change is written back to JSON through savePrefixesToFile or savePlayersToFile.
 * Player names and UUIDs are resolved over HTTP by getName and getUUID and kept in two caches.
 * Handlers that may hit the network run on a new thread or through CompletableFuture.supplyAsync.
 * All chat output goes through displayPlayerMessage, which hands it to the client thread.
 */
package de.tortebex.playerprefixes.client.commands;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import de.tortebex.playerprefixes.client.main.PlayerPrefixesClient;
import de.tortebex.playerprefixes.client.objects.Prefix;
import de.tortebex.playerprefixes.client.objects.PrefixPlayer;
import de.tortebex.playerprefixes.client.utils.Utils;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Every member is static. Shared state is the two lookup caches, the pending delete confirmation
 * and the lists held by PlayerPrefixesClient.
 */
public class PlayerPrefixCommand {

    /**
     * Filled only by getName after an HTTP 200 response, keyed by the UUID string exactly as
     * passed in. Nothing in this class removes entries, so a name stays cached for the rest of the
     * session.
     */
    static ConcurrentHashMap<String, String> uuidToNameCache = new ConcurrentHashMap<>();
    /**
     * Filled only by getUUID after an HTTP 200 response. The key is the name as typed, so "Steve"
     * and "steve" are separate entries, and the second spelling causes its own request.
     */
    static ConcurrentHashMap<String, String> nameToUUIDCache = new ConcurrentHashMap<>();
    /**
     * Holds the lowercased identifier of the last del that asked for confirmation. A second del
     * with the same identifier, in any case, performs the deletion and clears it.
     */
    static String confirmedFor = "";
    /**
     * Base address of Mojang's profile API. The playerprefixes.apiUrl system property points both
     * requests elsewhere, e.g. at a stand-in on this machine.
     */
    static String apiUrl = System.getProperty("playerprefixes.apiUrl", "https://api.mojang.com");

    /**
     * Must be called once during client setup. The lambda runs when the client command dispatcher
     * is built, attaches every subcommand to root and registers root as its last step.
     */
    public static void register() {

        ClientCommandRegistrationCallback.EVENT.register((commandDispatcher, commandBuildContext) -> {
            // With no subcommand, /PlayerPrefix shows the same help text as /PlayerPrefix help.
            LiteralArgumentBuilder<FabricClientCommandSource> root = ClientCommands.literal("PlayerPrefix").executes(PlayerPrefixCommand::displayCommandHelp);

            /*This command displays the list of all subcommands*/
            root.then(ClientCommands.literal("help").executes(PlayerPrefixCommand::displayCommandHelp));

            /*This is a command to list all players who have prefixes*/
            root.then(ClientCommands.literal("list").executes(PlayerPrefixCommand::list).then(ClientCommands.argument("identifier", StringArgumentType.string()).suggests(PlayerPrefixCommand::suggestIdentifiersWithAtLeastOnePlayer).executes(PlayerPrefixCommand::list)));

            /*This is a command to list all players who have prefixes and who are currently on the server*/
            root.then(ClientCommands.literal("listOnline").executes(PlayerPrefixCommand::listOnline).then(ClientCommands.argument("identifier", StringArgumentType.string()).suggests(PlayerPrefixCommand::suggestIdentifiersWithAtLeastOnePlayerOnline).executes(PlayerPrefixCommand::listOnline)));


            /*Adds an identifier and a prefix*/
            root.then(ClientCommands.literal("add").then(ClientCommands.argument("identifier", StringArgumentType.string()).then(ClientCommands.argument("prefix", PrefixArgumentType.prefix()).executes(PlayerPrefixCommand::add).then(ClientCommands.argument("topInTablist", BoolArgumentType.bool()).executes(PlayerPrefixCommand::add)))));

            /*This command lists all prefixes*/
            root.then(ClientCommands.literal("listPrefixes").executes((commandContext) -> {
                // Runs directly on the command thread because it only reads the local prefix list
                // and needs no network lookup.
                displayPlayerMessage("§b§nList of all prefixes:");
                displayPlayerMessage(" ");
                for (Prefix prefix : PlayerPrefixesClient.prefixes) {
                    MutableComponent message = Component.literal("§b" + prefix.identifier + "§8:§7 " + prefix.prefix + ", §3Top in tablist:§b " + prefix.topTablist);
                    // Clicking [Delete] runs the del command. The first click only asks for
                    // confirmation, and a second click performs the deletion.
                    Style deleteStyle = Style.EMPTY.withClickEvent(new ClickEvent.RunCommand("/PlayerPrefix del " + prefix.identifier));
                    Component deleteButton = Component.literal("§c§l [Delete]").withStyle(deleteStyle);
                    message.append(deleteButton);
                    displayPlayerMessage(message);
                }
                return 1;
            }));

            /*This command views all prefixes of a player*/
            root.then(ClientCommands.literal("view").then(ClientCommands.argument("playerName", StringArgumentType.string()).suggests(PlayerPrefixCommand::suggestPrefixedPlayers).executes((commandContext) -> {
                // A worker thread is used because getUUID and getName may each block for up to
                // five seconds to connect and five more to read.
                new Thread(() -> {
                    String name = StringArgumentType.getString(commandContext, "playerName");
                    String uuid = getUUID(name);
                    // getName returns null at once for a null UUID, so calling it before the null
                    // check below makes no request in that case.
                    String correctName = getName(uuid);
                    if (uuid == null) {
                        displayPlayerMessage("§cThis player name does not exist.");
                        return;
                    }
                    // Looks up the stored assignments by the UUID string returned from getUUID.
                    Optional<PrefixPlayer> p = Utils.getPrefixPlayerByUUID(uuid);
                    if (p.isEmpty()) {
                        displayPlayerMessage("§cThis player does not have any prefixes");
                        return;
                    }
                    // Prefers the name returned by the API over the typed one. This corrects
                    // capitalisation in the displayed line and in the remove click command. The
                    // typed name is kept when the API gave no name or only the error marker.
                    if (correctName != null && !correctName.equals("RECEIVED_CRITICAL_ERROR")) {
                        displayListPlayer(p.get(), correctName);
                    } else {
                        displayListPlayer(p.get(), name);
                    }
                    displayPlayerMessage("§6Hint: To remove a prefix, simply click on it.");
                    displayPlayerMessage("§6Hint: To see when a prefix was added, hover over it.");
                }).start();
                return 1;
            })));

            /*This command deletes a prefix. An extra step of verification is needed to make sure it wasn't a mistake to execute it.*/
            root.then(ClientCommands.literal("del").then(ClientCommands.argument("identifier", StringArgumentType.string()).suggests(PlayerPrefixCommand::suggestIdentifiers).executes((commandContext) -> {
                // Lowercased so that the comparison with confirmedFor ignores the case the user
                // typed.
                String identifier = StringArgumentType.getString(commandContext, "identifier").toLowerCase();
                Optional<Prefix> prefix = PlayerPrefixesClient.prefixes.stream().filter((prefixx) -> prefixx.identifier.equalsIgnoreCase(identifier)).findFirst();
                if (prefix.isEmpty()) {
                    displayPlayerMessage("§cThis identifier does not exist");
                    return 0;
                }
                else if (!confirmedFor.equals(identifier)) {
                    displayPlayerMessage("§cAre you sure you want to delete the §6" + identifier + " §cprefix? If yes, type the command again/press the button again. §4This will remove the prefix from all assigned players.");
                    confirmedFor = identifier;
                    return 0;
                }
                else {
                    // Strips the identifier from every player before the prefix itself is removed.
                    // Each rmvIdentifierFromPlayer call also drops players left with no
                    // identifiers and saves the players file.
                    PlayerPrefixesClient.prefixPlayers.forEach(prefixPlayer -> rmvIdentifierFromPlayer(prefixPlayer, identifier));

                    PlayerPrefixesClient.prefixes.removeIf(prefix1 -> prefix1.identifier.equalsIgnoreCase(identifier));
                    savePrefixesToFile();
                    // Cleared so that the next del of the same identifier asks for confirmation
                    // again.
                    confirmedFor = "";
                    displayPlayerMessage("§aThe entry was successfully deleted.");
                    return 1;
                }
            })));

            /*This command assigns a prefix to a player*/
            root.then(ClientCommands.literal("set").then(ClientCommands.argument("playerName", StringArgumentType.string()).suggests(PlayerPrefixCommand::suggestOnlinePlayers).then(ClientCommands.argument("identifier", StringArgumentType.string()).suggests(PlayerPrefixCommand::suggestUnassignedIdentifiers).executes((commandContext) -> {
                // The identifier is checked here on the command thread, so an unknown identifier
                // is rejected before any network request is made.
                String name = StringArgumentType.getString(commandContext, "playerName");
                String identifier = StringArgumentType.getString(commandContext, "identifier");
                Optional<Prefix> prefix = PlayerPrefixesClient.prefixes.stream().filter(prefixx -> prefixx.identifier.equalsIgnoreCase(identifier)).findFirst();
                if (prefix.isEmpty()) {
                    displayPlayerMessage("§cThis identifier does not exist.");
                    return 0;
                }
                new Thread(() -> {
                    String uuid = getUUID(name);
                    if (uuid == null) {
                        displayPlayerMessage("§cThis player name does not exist.");
                        return;
                    }
                    Optional<PrefixPlayer> p = Utils.getPrefixPlayerByUUID(uuid);
                    if (p.isPresent()) {
                        // The key is the prefix's identifier as stored, whatever case was typed. put
                        // replaces the timestamp if the player already has it, so setting an
                        // assigned identifier again resets its "added" time.
                        p.get().prefixIdentifiers.put(prefix.get().identifier, System.currentTimeMillis());
                    } else {
                        ConcurrentHashMap<String, Long> idents = new ConcurrentHashMap<>();

                        idents.put(prefix.get().identifier, System.currentTimeMillis());
                        // The stored name comes from a second lookup by UUID. When that lookup
                        // fails, it is null or the error marker string.
                        PlayerPrefixesClient.prefixPlayers.add(new PrefixPlayer(uuid, getName(uuid), idents));
                    }
                    // Saved in both branches, because the map was updated in place or a new player
                    // was added.
                    savePlayersToFile();
                    displayPlayerMessage("§aThe prefix was set successfully.");
                }).start();
                return 1;
            }))));

            root.then(ClientCommands.literal("remove").then(ClientCommands.argument("playerName", StringArgumentType.string()).suggests(PlayerPrefixCommand::suggestPrefixedPlayers).then(ClientCommands.argument("identifier", StringArgumentType.string()).suggests(PlayerPrefixCommand::suggestAssignedIdentifiers).executes((commandContext -> {
                // Unlike set, the whole handler runs on the worker thread, including the
                // identifier check.
                new Thread(() -> {
                    String name = StringArgumentType.getString(commandContext, "playerName");
                    // Lowercased, so the success message below shows the identifier in lower case
                    // whatever was typed.
                    String identifier = StringArgumentType.getString(commandContext, "identifier").toLowerCase();
                    if (PlayerPrefixesClient.prefixes.stream().noneMatch(prefix -> prefix.identifier.equalsIgnoreCase(identifier))) {
                        displayPlayerMessage("§cThis identifier does not exist.");
                        return;
                    }
                    String uuid = getUUID(name);
                    if (uuid == null) {
                        displayPlayerMessage("§cThis player name does not exist.");
                        return;
                    }
                    Optional<PrefixPlayer> p = Utils.getPrefixPlayerByUUID(uuid);
                    // The identifier must exist globally (checked above) and also be assigned to
                    // this player, compared ignoring case.
                    if (p.isEmpty() || p.get().prefixIdentifiers.keySet().stream().noneMatch((s) -> s.equalsIgnoreCase(identifier))) {
                        displayPlayerMessage("§cThis player does not have this identifier");
                        return;
                    }
                    // Also removes the player entry when this was its last identifier, and saves
                    // the players file.
                    rmvIdentifierFromPlayer(p.get(), identifier);
                    String realName = getName(uuid);
                    // When the lookup returned the error marker, the name as typed is shown
                    // instead.
                    if (realName != null && realName.equals("RECEIVED_CRITICAL_ERROR")) realName = name;
                    displayPlayerMessage("§aThe prefix §6" + identifier + " §awas removed from §6" + realName + "§6 successfully.");
                }).start();
                return 1;
            })))));

            /*Update commands*/

            root.then(ClientCommands.literal("updateIdentifier").then(ClientCommands.argument("identifier", StringArgumentType.string()).suggests(PlayerPrefixCommand::suggestIdentifiers).then(ClientCommands.argument("newIdentifier", StringArgumentType.string()).suggests(PlayerPrefixCommand::suggestIdentifiers).executes((commandContext -> {
                String identifier = StringArgumentType.getString(commandContext, "identifier").toLowerCase();
                Optional<Prefix> prefix = PlayerPrefixesClient.prefixes.stream().filter((prefixx) -> prefixx.identifier.equalsIgnoreCase(identifier)).findFirst();
                if (prefix.isEmpty()) {
                    displayPlayerMessage("§cThis identifier does not exist");
                    return 0;
                }
                String newIdentifier = StringArgumentType.getString(commandContext, "newIdentifier");
                // The comparison ignores case and includes the identifier being renamed. For
                // example, updateIdentifier vip VIP finds "vip" itself and is rejected as taken,
                // so the case of an identifier cannot be changed this way.
                Optional<Prefix> sameIdentifier = PlayerPrefixesClient.prefixes.stream().filter((prefixx) -> prefixx.identifier.equalsIgnoreCase(newIdentifier)).findFirst();
                if (sameIdentifier.isPresent()) {
                    displayPlayerMessage("§cThe new identifier is already taken.");
                    return 0;
                }
                // Every key matching the identifier, ignoring case, is re-keyed in every player map.
                // remove followed by put keeps the original assignment timestamp. Both files are
                // saved below because both the prefix list and the player maps changed.
                PlayerPrefixesClient.prefixPlayers.forEach(prefixPlayer -> prefixPlayer.prefixIdentifiers.keySet().stream().filter((s) -> s.equalsIgnoreCase(identifier)).toList().forEach(key -> {
                    // The matching keys are first collected with toList, so the map is changed
                    // only after its key set has been streamed.
                    Long old = prefixPlayer.prefixIdentifiers.remove(key);
                    if (old != null) {
                        prefixPlayer.prefixIdentifiers.put(newIdentifier, old);
                    }
                }));
                // The Prefix object is updated in place, so every reference held in the prefix
                // list sees the new identifier.
                prefix.get().identifier = newIdentifier;
                savePrefixesToFile();
                savePlayersToFile();
                displayPlayerMessage("§aThe entry was successfully updated.");
                return 1;
            })))));

            root.then(ClientCommands.literal("updatePrefix").then(ClientCommands.argument("identifier", StringArgumentType.string()).suggests(PlayerPrefixCommand::suggestIdentifiers).then(ClientCommands.argument("newPrefix", PrefixArgumentType.prefix()).executes((commandContext -> {
                // The identifier argument is matched ignoring case, like the other update
                // commands.
                Optional<Prefix> prefix = PlayerPrefixesClient.prefixes.stream().filter((prefixx) -> prefixx.identifier.equalsIgnoreCase(StringArgumentType.getString(commandContext, "identifier"))).findFirst();
                if (prefix.isEmpty()) {
                    displayPlayerMessage("§cThis identifier does not exist");
                    return 0;
                }
                // As in add, every & is turned into §, so "&aVIP" is stored as "§aVIP".
                prefix.get().prefix = commandContext.getArgument("newPrefix", String.class).replace("&", "§");
                savePrefixesToFile();
                displayPlayerMessage("§aThe entry was successfully updated.");
                return 1;
            })))));


            root.then(ClientCommands.literal("updateTab").then(ClientCommands.argument("identifier", StringArgumentType.string()).suggests(PlayerPrefixCommand::suggestIdentifiers).then(ClientCommands.argument("newTopInTablist", BoolArgumentType.bool()).executes((commandContext -> {
                Optional<Prefix> prefix = PlayerPrefixesClient.prefixes.stream().filter((prefixx) -> prefixx.identifier.equalsIgnoreCase(StringArgumentType.getString(commandContext, "identifier"))).findFirst();
                if (prefix.isEmpty()) {
                    displayPlayerMessage("§cThis identifier does not exist");
                    return 0;
                }
                // Only the flag changes. The identifier and prefix text stay as they are.
                prefix.get().topTablist = BoolArgumentType.getBool(commandContext, "newTopInTablist");
                savePrefixesToFile();
                displayPlayerMessage("§aThe entry was successfully updated.");
                return 1;
            })))));

            commandDispatcher.register(root);
        });
    }

    /**
     * Backs both "list" and "list <identifier>". StringArgumentType.getString throws when the
     * argument was not given, and the catch turns that into null, which means no filter.
     */
    public static int list(CommandContext context) {
        String identifier = null;
        try {
            identifier = StringArgumentType.getString(context, "identifier");
        } catch (Exception ignored) {
        }
        if (identifier == null) {
            displayPlayerMessage("§b§nList of all players with prefixes:");
        } else displayPlayerMessage("§b§nList of all players with prefix §7" + identifier);
        displayPlayerMessage(" ");
        String finalIdentifier = identifier;
        // The header lines are queued on the command thread and the rows from the worker thread,
        // because each row may need an HTTP name lookup.
        new Thread(() -> {
            for (PrefixPlayer p : PlayerPrefixesClient.prefixPlayers) {
                String name = getName(p.uuid);
                // On the error marker the loop stops entirely, so players after the first failed
                // lookup are not shown, but the hint lines are still printed.
                if (name != null && name.equals("RECEIVED_CRITICAL_ERROR")) {
                    break;
                }
                // Players that have no key matching the filter ignoring case are skipped.
                if (finalIdentifier != null && (p.prefixIdentifiers.keySet().stream().noneMatch((s) -> s.equalsIgnoreCase(finalIdentifier)))) {
                    continue;
                }
                // The name may be null when the lookup threw, and it is then shown as given.
                displayListPlayer(p, name);
            }

            displayPlayerMessage("§6Hint: To remove a prefix from a player, simple click on it.");
            displayPlayerMessage("§6Hint: To see when a prefix was added, hover over it.");
        }).start();
        return 1;
    }

    /**
     * Needs no network lookup, because names come from the profiles of the players currently
     * listed by the connection.
     */
    public static int listOnline(CommandContext context) {
        String identifier = null;
        try {
            identifier = StringArgumentType.getString(context, "identifier");
        } catch (Exception ignored) {
        }
        if (identifier == null) {
            displayPlayerMessage("§b§nList of all players with prefixes who are currently online:");
        } else displayPlayerMessage("§b§nList of all players with prefix §7" + identifier + " §7who are currently online");
        displayPlayerMessage(" ");
        String finalIdentifier = identifier;

        for (PlayerInfo p : Minecraft.getInstance().getConnection().getOnlinePlayers()) {
            // Converts the profile's UUID with toString to look up the stored entry.
            Optional<PrefixPlayer> pP = Utils.getPrefixPlayerByUUID(p.getProfile().id().toString());
            // The filter matches identifiers ignoring case, as in list.
            pP.filter((prefixPlayer) -> finalIdentifier == null || prefixPlayer.prefixIdentifiers.keySet().stream().anyMatch((s) -> s.equalsIgnoreCase(finalIdentifier))).ifPresent((prefixPlayer) -> displayListPlayer(prefixPlayer, p.getProfile().name()));
        }

        displayPlayerMessage("§6Hint: To remove a prefix from a player, simply click on it.");
        displayPlayerMessage("§6Hint: To see when a prefix was added, hover over it.");
        return 1;
    }

    /**
     * Backs both forms of add. topInTablist defaults to false when the optional boolean is absent,
     * because getBool then throws and the catch keeps the default.
     */
    public static int add(CommandContext context) {
        boolean topTablist = false;
        String identifier = StringArgumentType.getString(context, "identifier");
        String prefix = context.getArgument("prefix", String.class).toString();

        try {
            topTablist = BoolArgumentType.getBool(context, "topInTablist");
        } catch (Exception ignored) {
        }

        // Identifiers must be unique ignoring case, so "VIP" is refused when "vip" already exists.
        if (PlayerPrefixesClient.prefixes.stream().anyMatch((prefixx) -> prefixx.identifier.equalsIgnoreCase(identifier))) {
            displayPlayerMessage("§cThis identifier is already assigned.");
            return 0;
        }
        // Every & in the prefix text is stored as § (for example "&6Gold" becomes "§6Gold").
        Prefix prefixObject = new Prefix(prefix.replace("&", "§"), identifier, topTablist);
        PlayerPrefixesClient.prefixes.add(prefixObject);
        savePrefixesToFile();
        displayPlayerMessage("§aThe prefix was created successfully. Use §6/PlayerPrefix set <player name> <identifier> §ato assign it to one ore more player.");
        return 1;
    }

    /**
     * Prints one line per subcommand and always returns 1.
     */
    public static int displayCommandHelp(CommandContext context) {
        displayPlayerMessage("§6/PlayerPrefix add <identifier> <prefix> [top in tablist Default=false]§7 - §3Adds a new prefix.");
        displayPlayerMessage("§6/PlayerPrefix del <identifier>§7 - §3Deletes the specified prefix.");
        displayPlayerMessage("§6/PlayerPrefix set <player name> <identifier> §7 - §3Assigns the prefix to the player.");
        displayPlayerMessage("§6/PlayerPrefix view <player name>§7 - §3Lists all prefix identifiers of the given player.");
        displayPlayerMessage("§6/PlayerPrefix remove <player name> <identifier>§7 - §3Removes the prefix from the player.");
        displayPlayerMessage("§6/PlayerPrefix listPrefixes§7 - §3A list of all prefixes.");
        displayPlayerMessage("§6/PlayerPrefix list [identifier]§7 - §3Lists all players, including their prefixes. Optionally, specify a prefix filter.");
        displayPlayerMessage("§6/PlayerPrefix listOnline [identifier]§7 - §3Lists all online players, including their prefixes. Optionally, specify a prefix filter.");
        displayPlayerMessage("§6/PlayerPrefix updateIdentifier <identifier> <newIdentifier>§7 - §3Updates the identifier.");
        displayPlayerMessage("§6/PlayerPrefix updatePrefix <identifier> <newPrefix>§7 - §3Updates the prefix.");
        displayPlayerMessage("§6/PlayerPrefix updateTab <identifier> <new top in tablist>§7 - §3Updates the behavior in tablist.");
        return 1;
    }

    /**
     * Suggests nothing while not connected to a server. Names match the typed text ignoring case,
     * and only players listed by the connection are offered.
     */
    private static CompletableFuture<Suggestions> suggestOnlinePlayers(CommandContext<FabricClientCommandSource> fabricClientCommandSourceCommandContext, SuggestionsBuilder builder) {
        if (Minecraft.getInstance().getConnection() == null) return builder.buildFuture();

        for (PlayerInfo player : Minecraft.getInstance().getConnection().getListedOnlinePlayers()) {
            if (player.getProfile().name().toLowerCase().startsWith(builder.getRemaining().toLowerCase())) {
                builder.suggest(player.getProfile().name());
            }
        }

        return builder.buildFuture();
    }

    /**
     * Runs synchronously and offers every stored identifier whose lower-case form starts with the
     * lower-case text typed so far.
     */
    private static CompletableFuture<Suggestions> suggestIdentifiers(CommandContext<FabricClientCommandSource> fabricClientCommandSourceCommandContext, SuggestionsBuilder builder) {
        for (Prefix prefix : PlayerPrefixesClient.prefixes) {
            if (prefix.identifier.toLowerCase().startsWith(builder.getRemaining().toLowerCase())) {
                builder.suggest(prefix.identifier);
            }
        }

        return builder.buildFuture();
    }

    /**
     * The player name is read on the calling thread, and the UUID lookup then runs on the common
     * pool. getUUID reports failures in chat, so a failed lookup while typing also prints a
     * message.
     */
    private static CompletableFuture<Suggestions> suggestAssignedIdentifiers(CommandContext<FabricClientCommandSource> context, SuggestionsBuilder builder) {
        String playerName = StringArgumentType.getString(context, "playerName");

        return CompletableFuture.supplyAsync(() -> {
            String uuid = getUUID(playerName);
            // An unknown name or a failed lookup yields no suggestions.
            if (uuid == null) return builder.build();
            Optional<PrefixPlayer> player = Utils.getPrefixPlayerByUUID(uuid);
            if (player.isEmpty()) return builder.build();
            for (String identifier : player.get().prefixIdentifiers.keySet()) {
                if (identifier != null && identifier.toLowerCase().startsWith(builder.getRemaining().toLowerCase())) {
                    builder.suggest(identifier);
                }
            }
            return builder.build();
        });
    }

    /**
     * Offers identifiers the named player does not yet have, compared ignoring case. A player with
     * no stored entry is offered every identifier that matches the typed text.
     */
    private static CompletableFuture<Suggestions> suggestUnassignedIdentifiers(CommandContext<FabricClientCommandSource> context, SuggestionsBuilder builder) {
        String playerName = StringArgumentType.getString(context, "playerName");

        return CompletableFuture.supplyAsync(() -> {
            String uuid = getUUID(playerName);
            if (uuid == null) return builder.build();
            Optional<PrefixPlayer> player = Utils.getPrefixPlayerByUUID(uuid);
            if (player.isEmpty()) {
                for (Prefix prefix : PlayerPrefixesClient.prefixes) {
                    if (prefix.identifier.toLowerCase().startsWith(builder.getRemainingLowerCase())) {
                        builder.suggest(prefix.identifier);
                    }
                }
            } else {
                for (Prefix prefix : PlayerPrefixesClient.prefixes) {
                    if ((player.get().prefixIdentifiers.keySet().stream().noneMatch(s -> s.equalsIgnoreCase(prefix.identifier))) && prefix.identifier.toLowerCase().startsWith(builder.getRemainingLowerCase())) {
                        builder.suggest(prefix.identifier);
                    }
                }
            }
            return builder.build();
        });
    }

    /**
     * Runs synchronously and offers only identifiers assigned to at least one stored player,
     * compared ignoring case.
     */
    private static CompletableFuture<Suggestions> suggestIdentifiersWithAtLeastOnePlayer(CommandContext<FabricClientCommandSource> fabricClientCommandSourceCommandContext, SuggestionsBuilder builder) {
        for (Prefix prefix : PlayerPrefixesClient.prefixes) {
            if (PlayerPrefixesClient.prefixPlayers.stream().anyMatch(prefixPlayer -> prefixPlayer.prefixIdentifiers.keySet().stream().anyMatch(s -> s.equalsIgnoreCase(prefix.identifier))) && prefix.identifier.toLowerCase().startsWith(builder.getRemainingLowerCase())) {
                builder.suggest(prefix.identifier);
            }
        }

        return builder.buildFuture();
    }

    /**
     * An identifier qualifies only when a player holding it under exactly that key has a resolved
     * name that equals an online profile name ignoring case. getName may make an HTTP request per
     * stored player, which is why this runs asynchronously.
     */
    private static CompletableFuture<Suggestions> suggestIdentifiersWithAtLeastOnePlayerOnline(CommandContext<FabricClientCommandSource> fabricClientCommandSourceCommandContext, SuggestionsBuilder builder) {
        return CompletableFuture.supplyAsync(() -> {
            for (Prefix prefix : PlayerPrefixesClient.prefixes) {
                for (PrefixPlayer p : PlayerPrefixesClient.prefixPlayers) {
                    if (p.prefixIdentifiers.containsKey(prefix.identifier) && Minecraft.getInstance().getConnection().getOnlinePlayers().stream().anyMatch(playerInfo -> playerInfo.getProfile().name().equalsIgnoreCase(getName(p.uuid))) && prefix.identifier.toLowerCase().startsWith(builder.getRemainingLowerCase())) {
                        builder.suggest(prefix.identifier);
                    }
                }
            }
            return builder.build();
        });
    }

    /**
     * Suggestions are the names resolved by getName, so the first use may make one request per
     * stored player. The loop stops at the first error marker.
     */
    private static CompletableFuture<Suggestions> suggestPrefixedPlayers(CommandContext<FabricClientCommandSource> fabricClientCommandSourceCommandContext, SuggestionsBuilder builder) {
        return CompletableFuture.supplyAsync(() -> {
            for (PrefixPlayer p : PlayerPrefixesClient.prefixPlayers) {
                String name = getName(p.uuid);
                if (name != null && name.equals("RECEIVED_CRITICAL_ERROR")) break;
                if (name != null && name.toLowerCase().startsWith(builder.getRemaining().toLowerCase())) {
                    builder.suggest(name);
                }
            }
            return builder.build();
        });
    }


    /*Displays a message in the player's (client) text chat. You can compose TextComponents to create messages with formatting/styles.*/
    public static void displayPlayerMessage(Component message) {
        // Minecraft.execute queues the send on the client thread, so worker threads and async
        // suggestion tasks can call this.
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().player.sendSystemMessage(message));
    }

    /*Shorthand function to display non-formatted and non-styled messages*/
    public static void displayPlayerMessage(String message) {
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().player.sendSystemMessage(Component.literal(message)));
    }

    /**
     * Overwrites the whole players file with the current list as pretty-printed JSON. Failures are
     * only printed to the log and are not reported in chat.
     */
    public static void savePlayersToFile() {

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            Files.writeString(PlayerPrefixesClient.playersFile, gson.toJson(PlayerPrefixesClient.prefixPlayers));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as savePlayersToFile, but for the prefix definitions.
     */
    public static void savePrefixesToFile() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            Files.writeString(PlayerPrefixesClient.prefixesFile, gson.toJson(PlayerPrefixesClient.prefixes));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every key equal to the identifier ignoring case. A player left with no identifiers
     * is dropped from the list, and the players file is saved on each call.
     */
    public static void rmvIdentifierFromPlayer(PrefixPlayer p, String identifier) {
        p.prefixIdentifiers.keySet().removeIf((s) -> s.equalsIgnoreCase(identifier));
        if (p.prefixIdentifiers.isEmpty()) {
            PlayerPrefixesClient.prefixPlayers.remove(p);
        }
        savePlayersToFile();
    }

    /**
     * Builds one chat line: each matching prefix as a clickable, hoverable part followed by the
     * player name.
     */
    public static void displayListPlayer(PrefixPlayer p, String name) {
        HashSet<Prefix> prefixes = new HashSet<>();
        for (Prefix prefix : PlayerPrefixesClient.prefixes) {
            // containsKey is case-sensitive here, so only prefixes whose identifier is stored in
            // exactly this form are shown.
            if (p.prefixIdentifiers.containsKey(prefix.identifier)) {
                prefixes.add(prefix);
            }
        }

        MutableComponent message = Component.literal("");

        // The prefixes come from a HashSet, so their order on the line is not defined.
        for (Prefix prefix : prefixes) {
            MutableComponent part = Component.literal(prefix.prefix + " ");
            // Clicking a part runs remove with this name and identifier, so the name passed in
            // must be one the profile API can resolve.
            Style removeStyle = Style.EMPTY.withClickEvent(new ClickEvent.RunCommand("/PlayerPrefix remove " + name + " " + prefix.identifier));

            /*Date/time display for hover*/
            Instant instant = Instant.ofEpochMilli(p.prefixIdentifiers.get(prefix.identifier));
            // The stored millisecond timestamp is converted to the system time zone and cut to
            // whole seconds. The result prints in ISO form, yyyy-MM-ddTHH:mm:ss.
            LocalDateTime date = LocalDateTime.ofInstant(instant, ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS);

            Style hoverStyle = Style.EMPTY.withHoverEvent(new HoverEvent.ShowText(Component.literal("§8" + date)));

            // withStyle merges the given style into the current one, so the part keeps both the
            // click and the hover event.
            part.withStyle(removeStyle);
            part.withStyle(hoverStyle);

            message.append(part);
        }

        // The player name follows all of its prefixes.
        message.append("§3" + name);
        displayPlayerMessage(message);
    }

    /*This method returns the Minecraft-name of a given UUID*/
    public static String getName(String uuid) {
        // Returns null for a null UUID or when the request throws, and the error marker string for
        // HTTP 429 or any other status than 200, including 404. Only a 200 result is cached.
        String name = null;

        if (uuid == null) return name;

        if (uuidToNameCache.containsKey(uuid)) {
            return uuidToNameCache.get(uuid);
        }

        try {
            // Requests /user/profile/<uuid> under apiUrl.
            URL url = new URL(apiUrl + "/user/profile/" + uuid);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            /*Sets the request method*/
            conn.setRequestMethod("GET");

            /*Sets the connect timeout and read timeout*/
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            /*Trying to get a response*/
            int response = conn.getResponseCode();

            switch (response) {
                case 200 -> {

                    /*Parses the name of the user from the JSON*/
                    InputStreamReader reader = new InputStreamReader(conn.getInputStream());
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // The name is read from the "name" field of the JSON body.
                    name = json.get("name").getAsString();

                    // Cached before the reader is closed, so later calls for this UUID return
                    // without a request.
                    uuidToNameCache.put(uuid, name);
                    reader.close();
                }
                case 429 -> {
                    displayPlayerMessage(Component.literal("§cMojang API is currently rate limited. Please try again later (max. 10 min)."));
                    // Returning the marker lets callers tell a failed response apart from an
                    // exception, which returns null.
                    return "RECEIVED_CRITICAL_ERROR";
                }
                default -> {
                    displayPlayerMessage(Component.literal("§cError: Received response " + response + ". If this error persists, Mojang API might have changed. Please check for newer versions of this plugin or report to prefixmod.example/discord ."));
                    return "RECEIVED_CRITICAL_ERROR";
                }
            }


            // Reached only after a 200 response, because the other cases return earlier.
            conn.disconnect();
        } catch (Exception e) {
            displayPlayerMessage(Component.literal("§c" + e.getMessage()));
            e.printStackTrace();
            return null;
        }
        return name;
    }

    /*This method returns the UUID of a given Minecraft-name*/
    public static String getUUID(String name) {
        // Returns the "id" field from the API, or null for 404, 429, any other status or an
        // exception. Each failure is also reported in chat. Only a 200 result is cached.
        String uuid = null;

        // There is no null check, so the typed name is used directly as the cache key and in the
        // URL path.
        if (nameToUUIDCache.containsKey(name)) {
            return nameToUUIDCache.get(name);
        }

        try {
            // Requests /users/profiles/minecraft/<name> under apiUrl.
            URL url = new URL(apiUrl + "/users/profiles/minecraft/" + name);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            /*Sets the request method*/
            conn.setRequestMethod("GET");

            /*Sets the connect timeout and read timeout*/
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            /*Trying to get a response*/
            int response = conn.getResponseCode();

            switch (response) {
                case 200 -> {
                    /*Parses the UUID of the user from the JSON*/
                    InputStreamReader reader = new InputStreamReader(conn.getInputStream());
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    uuid = json.get("id").getAsString();

                    // Cached under the name as typed, not as returned by the API.
                    nameToUUIDCache.put(name, uuid);
                    reader.close();
                }
                // Unlike getName, the failure cases here do not return a marker. They fall through
                // and return null.
                case 404 -> displayPlayerMessage(Component.literal("§cThe name §3" + name + "§c does not exist."));
                case 429 ->
                        displayPlayerMessage(Component.literal("§cMojang API is currently rate limited. Please try again later (max. 10 min)."));
                default ->
                        displayPlayerMessage(Component.literal("§cError: Received response " + response + ". If this error persists, Mojang API might have changed. Please check for newer versions of this plugin or report to prefixmod.example/discord ."));
            }

            conn.disconnect();
        } catch (Exception e) {
            displayPlayerMessage(Component.literal("§c" + e.getMessage()));
            e.printStackTrace();
        }
        return uuid;
    }


}
