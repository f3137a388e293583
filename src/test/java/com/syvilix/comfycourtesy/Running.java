package com.syvilix.comfycourtesy;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Player;

import standin.Console;
import standin.StandinServer;

/** The stand-in server with the plug-in loaded from the test classpath, driven by console lines. */
final class Running implements AutoCloseable {

    final List<String> lines = new ArrayList<>();
    final StandinServer server;

    Running(Path dir) {
        server = new StandinServer(dir.toFile(), Running.class.getClassLoader(), lines::add);
        server.enable();
    }

    /** Runs console lines and returns what they printed. */
    List<String> run(String... commands) {
        int from = lines.size();
        for (String line : commands) Console.run(server, line);
        return new ArrayList<>(lines.subList(from, lines.size()));
    }

    ComfyPlugin plugin() {
        return (ComfyPlugin) server.plugin();
    }

    Player player(String name) {
        return server.player(name);
    }

    World world() {
        return server.world();
    }

    @Override
    public void close() {
        server.disable();
    }
}
