/*
 * Runs plugin work later on the server's scheduler, counted in server ticks.
 */
package com.dalvedex.floodpass;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class SchedulerCompat {

    private SchedulerCompat() {
    }

    /** Runs the task on the server's scheduler after the given number of ticks. */
    static void runDelayed(JavaPlugin plugin, Player player, Runnable task, long delayTicks) {
        plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks);
    }
}
