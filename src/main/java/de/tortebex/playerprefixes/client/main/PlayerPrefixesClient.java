/*
 * Loads the stored players and prefixes when the client starts, into two shared static sets that
 * the name tag and tab list hooks and the lookup helpers read. Start-up first registers the config
 * class with MidnightConfig, then fills both sets from JSON files in a PlayerPrefixes folder under
 * the config directory, then registers the command. Copy-on-write sets let readers iterate over a
 * snapshot while the sets are replaced or edited.
 */
package de.tortebex.playerprefixes.client.main;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.tortebex.playerprefixes.client.commands.PlayerPrefixCommand;
import de.tortebex.playerprefixes.client.config.Config;
import de.tortebex.playerprefixes.client.objects.Prefix;
import de.tortebex.playerprefixes.client.objects.PrefixPlayer;

import eu.midnightdust.lib.config.MidnightConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CopyOnWriteArraySet;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public class PlayerPrefixesClient implements ClientModInitializer {

    /**
     * Package-private folder that holds both JSON files.
     */
    static Path path = FabricLoader.getInstance().getConfigDir().resolve("PlayerPrefixes");
    public static Path playersFile = path.resolve("players.json");
    public static Path prefixesFile = path.resolve("prefixes.json");
    public static CopyOnWriteArraySet<PrefixPlayer> prefixPlayers = new CopyOnWriteArraySet<>();
    public static CopyOnWriteArraySet<Prefix> prefixes = new CopyOnWriteArraySet<>();

    @Override
    public void onInitializeClient() {
        MidnightConfig.init("playerprefixes", Config.class);

        // Runs before the command is registered, so the sets are filled by the time the command
        // exists.
        iniLists();

        PlayerPrefixCommand.register();
    }

    public void iniLists() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            // Succeeds without error when the folder already exists.
            Files.createDirectories(path);
            // A newly created file is empty, and Gson returns null for empty input, which the null
            // checks below turn into an empty set.
            if(!Files.exists(playersFile)) Files.createFile(playersFile);
            if(!Files.exists(prefixesFile)) Files.createFile(prefixesFile);

            // This replaces the set rather than filling it, so callers must read the static field
            // each time instead of keeping a reference. An unreadable players file leaves the set
            // empty but does not stop the prefixes file from being read.
            try {
                prefixPlayers = gson.fromJson(Files.readString(playersFile), new TypeToken<CopyOnWriteArraySet<PrefixPlayer>>(){}.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Covers both an empty file and a JSON null, so readers never see a null set.
            if(prefixPlayers == null) prefixPlayers = new CopyOnWriteArraySet<>();


            // Unlike the players file, a failure here goes to the outer catch and skips the
            // assignment, so the set keeps its earlier value, which is empty at first start.
            prefixes = gson.fromJson(Files.readString(prefixesFile), new TypeToken<CopyOnWriteArraySet<Prefix>>(){}.getType());
            if(prefixes == null) prefixes = new CopyOnWriteArraySet<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
