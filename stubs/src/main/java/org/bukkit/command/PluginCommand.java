// Stand-in for the server API: a command that a plug-in declares in its plugin.yml.
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String name) { super(name); }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // With no executor set this gives false, unlike Bukkit, which falls back to the plug-in's
        // own onCommand.
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
