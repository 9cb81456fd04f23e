/* Stand-in for Minecraft's client: the joined world and the client thread's task queue. */
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private boolean running = true;
    public ClientLevel level;
    public LocalPlayer player;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    /** Queues the task for the client thread, from any thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The client thread: runs the queued tasks in order until a queued stop. */
    public void run() throws InterruptedException {
        while (running) tasks.take().run();
    }

    public void stop() {
        running = false;
    }
}
