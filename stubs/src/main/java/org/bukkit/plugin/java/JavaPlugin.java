// Stand-in for the server API: the base class of a plug-in, with its data folder, config.yml,
// commands and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds a plug-in's server, folder, commands and config. Unlike Bukkit, config.yml is loaded
 * without the bundled copy as defaults.
 */
public abstract class JavaPlugin implements CommandExecutor {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private Server server;
    private File dataFolder;
    private YamlConfiguration config;

    // Called by the host before onEnable, with what plugin.yml declares.
    public final void init(Server server, String name, Collection<String> commandNames) {
        this.server = server;
        dataFolder = new File(server.getWorldContainer(), "plugins/" + name);
        commandNames.forEach(c -> commands.put(c, new PluginCommand(c)));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { server.print("[" + name + "] " + r.getLevel() + ": " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public void onEnable() {}
    public void onDisable() {}

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // If no config.yml is bundled, this stub returns quietly, while Bukkit's
            // saveDefaultConfig throws IllegalArgumentException.
            if (in == null) return;
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public File getDataFolder() { return dataFolder; }
    public Server getServer() { return server; }
    public PluginCommand getCommand(String name) { return commands.get(name); }
    public Logger getLogger() { return logger; }
}
