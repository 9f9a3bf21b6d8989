/*
 * Stand-in for the Bukkit API's Command: a command declared in a plugin's plugin.yml.
 */
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }
}
