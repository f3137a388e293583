// Stand-in for the Bukkit API: a command with its plugin.yml description and usage.
package org.bukkit.command;

public abstract class Command {

    private final String name;
    private final String description;
    private final String usage;

    protected Command(String name, String description, String usage) {
        this.name = name;
        this.description = description;
        this.usage = usage;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getUsage() { return usage; }
}
