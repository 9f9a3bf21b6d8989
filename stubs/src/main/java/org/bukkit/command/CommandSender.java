/*
 * Stand-in for the Bukkit API's CommandSender: whoever can run a command and receive messages.
 */
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);
}
