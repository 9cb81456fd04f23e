/*
 * Stand-in for the Minecraft client and its launcher, started as
 *   java -cp <classpath> standin.Client <world file> [<game dir>]
 * It loads the mod as Fabric does, joins a world of the world file's accounts, and reads chat lines
 * from standard input: "/..." runs a client command, a line ending in a Tab prints the completions
 * of the command before it, "tab" prints the tab list and "nametags" each online player's name tag.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.sun.net.httpserver.HttpServer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public final class Client {
    /** One account of the world file: [{"name": "Alice", "uuid": "…", "online": true}, …]. */
    public record Account(String name, UUID uuid, boolean online) {
        GameProfile profile() {
            return new GameProfile(uuid, name);
        }
    }

    private static final Minecraft mc = Minecraft.getInstance();
    private static final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private static final EntityRenderer renderer = new EntityRenderer();
    private static final PlayerTabOverlay overlay = new PlayerTabOverlay();

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        List<Account> accounts = new Gson().fromJson(Files.readString(Path.of(args[0])), new TypeToken<List<Account>>() {}.getType());
        System.setProperty("fabric.gameDir", args.length > 1 ? args[1] : ".");
        HttpServer api = ProfileApi.start(accounts);
        System.setProperty("playerprefixes.apiUrl", "http://" + api.getAddress().getAddress().getHostAddress() + ":" + api.getAddress().getPort());

        // What Fabric Loader does: the mixins, then each client entrypoint of fabric.mod.json.
        JsonObject mod = JsonParser.parseReader(new InputStreamReader(Client.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement mixins : mod.getAsJsonArray("mixins")) Mixins.load(mixins.getAsString());
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
        }

        // Joining the world: the online accounts are the connection's players, the first of them is this client's.
        List<Account> online = accounts.stream().filter(Account::online).toList();
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(online.get(0).profile(), new ClientPacketListener(online.stream().map(a -> new PlayerInfo(a.profile())).toList()));
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {});

        new Thread(Client::readChat, "Chat").start();
        mc.run();
        api.stop(0);
    }

    /** Hands each typed line to the client thread once what the line before started has finished, as a user reads before typing on. */
    private static void readChat() {
        Set<Thread> baseline = Set.copyOf(Thread.getAllStackTraces().keySet());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                settle(baseline);
                String typed = line;
                mc.execute(() -> chat(typed));
            }
            settle(baseline);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mc.execute(mc::stop);
    }

    /** Waits until the client thread has run what is queued and every thread the commands started has ended. */
    private static void settle(Set<Thread> baseline) throws InterruptedException {
        while (true) {
            CountDownLatch ran = new CountDownLatch(1);
            mc.execute(ran::countDown);
            ran.await();
            List<Thread> busy = Thread.getAllStackTraces().keySet().stream().filter(t -> !t.isDaemon() && !baseline.contains(t)).toList();
            if (busy.isEmpty()) return;
            for (Thread thread : busy) thread.join();
        }
    }

    private static void chat(String line) {
        try {
            if (line.startsWith("/") && line.endsWith("\t")) {
                System.out.println("Suggestions: " + String.join(", ", dispatcher.getCompletionSuggestions(line.substring(1, line.length() - 1)).join().getList()));
            } else if (line.startsWith("/")) {
                dispatcher.execute(line.substring(1));
            } else if (line.equals("tab")) {
                for (PlayerInfo info : overlay.getPlayerInfos()) System.out.println(overlay.getNameForDisplay(info));
            } else if (line.equals("nametags")) {
                for (PlayerInfo info : mc.getConnection().getOnlinePlayers()) System.out.println(renderer.getNameTag(new Player(info.getProfile())));
            }
        } catch (Exception e) {
            mc.player.sendSystemMessage(Component.literal("§c" + e.getMessage()));
        }
    }
}
