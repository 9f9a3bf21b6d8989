/*
 * Stand-in for the Bukkit API's BukkitScheduler: runs plugin tasks on the server's ticks.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
}
