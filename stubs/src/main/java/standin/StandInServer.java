/*
 * Stand-in for a Bukkit/Paper server, and the program's start: it does what a server does with a
 * plugin and no more. In a server folder (default run/) it enables the stand-in plugins floodgate,
 * AuthMe and packetevents (each can be left out), loads the plugin jar with its own class loader,
 * reads its plugin.yml, enables it with the data folder plugins/<name>/, and takes console lines:
 *   connect <name> bedrock|java   LOGIN_START through PacketEvents, pre-login, then join
 *   quit <name>                   the player who connected as name leaves
 *   tab <command line>            prints the tab completions
 *   stop                          disables the plugins in reverse order and exits
 *   anything else                 a command run by the console, through plugin.yml's commands
 * Scheduled tasks run on the server's ticks, 20 a second; tests call tick themselves.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import io.netty.channel.embedded.EmbeddedChannel;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server, BukkitScheduler, ConsoleCommandSender {
    private static final String VERSION = "1.0-standin";

    private final File folder;
    private final File pluginFile;
    private final Collection<String> without;
    private final PrintStream out;
    private final Logger logger;
    private final PluginManager pluginManager;
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, OnlinePlayer> online = new HashMap<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private FloodgateStandIn floodgate;
    private long currentTick;
    private volatile boolean running;

    /** without names the stand-in plugins to leave out: floodgate, AuthMe, packetevents. */
    public StandInServer(File folder, File pluginFile, Collection<String> without, PrintStream out) {
        this.folder = folder;
        this.pluginFile = pluginFile;
        this.without = without;
        this.out = out;
        this.logger = logger("Server");
        this.pluginManager = new PluginManager(logger);
    }

    public static void main(String[] args) throws Exception {
        File folder = new File("run");
        File jar = null;
        Set<String> without = new HashSet<>();
        for (String arg : args) {
            if (arg.startsWith("--without=")) {
                without.addAll(Arrays.asList(arg.substring("--without=".length()).split(",")));
            } else if (arg.startsWith("--dir=")) {
                folder = new File(arg.substring("--dir=".length()));
            } else {
                jar = new File(arg);
            }
        }
        if (jar == null) {
            System.err.println("Usage: StandInServer <plugin jar> [--without=floodgate,AuthMe,packetevents] [--dir=run]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(folder, jar, without, System.out);
        server.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // the end of input stops the server like "stop"
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.currentTimeMillis() + 50;
        while (server.running) {
            String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null) {
                server.console(line);
            }
            for (; server.running && System.currentTimeMillis() >= nextTick; nextTick += 50) {
                server.tick(1);
            }
        }
        System.exit(0);
    }

    /** Enables the stand-in plugins that are not left out, then the plugin from the jar. */
    public void start() throws Exception {
        Bukkit.setServer(this);
        running = true;
        logger.info("Starting " + getName() + " " + VERSION + " in " + folder.getPath());
        floodgate = enableStandIn("floodgate", new FloodgateStandIn());
        enableStandIn("AuthMe", new AuthMeStandIn());
        enableStandIn("packetevents", new PacketEventsStandIn());
        if (!pluginFile.exists()) {
            throw new IOException(pluginFile + " does not exist: build the plugin first");
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()},
                StandInServer.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IOException(pluginFile + " holds no plugin.yml");
        }
        YamlConfiguration yml;
        try (Reader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
            yml = YamlConfiguration.loadConfiguration(reader);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(
                yml.getString("name"), yml.getString("version"), yml.getString("main"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        Object declared = yml.get("commands");
        if (declared instanceof Map) {
            for (Object command : ((Map<?, ?>) declared).keySet()) {
                commands.put(String.valueOf(command).toLowerCase(Locale.ROOT), plugin);
            }
        }
        enable(plugin, description, loader);
    }

    /** Enables a stand-in plugin under the given name; null when it is left out. */
    private <T extends JavaPlugin> T enableStandIn(String name, T plugin) {
        if (without.contains(name)) {
            return null;
        }
        enable(plugin, new PluginDescriptionFile(name, VERSION, plugin.getClass().getName()), null);
        return plugin;
    }

    private void enable(JavaPlugin plugin, PluginDescriptionFile description, URLClassLoader jar) {
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), jar,
                logger(description.getName()));
        pluginManager.enablePlugin(plugin);
    }

    /** Runs one console line. */
    public void console(String line) {
        print("> " + line);
        String[] words = line.trim().split(" +");
        if (words[0].equals("connect") && words.length == 3
                && (words[2].equals("bedrock") || words[2].equals("java"))) {
            connect(words[1], words[2].equals("bedrock"));
        } else if (words[0].equals("quit") && words.length == 2) {
            quit(words[1]);
        } else if (words[0].equals("tab")) {
            runCommand(line.replaceFirst("^\\s*tab\\s*", "").split(" ", -1), true);
        } else if (words[0].equals("stop")) {
            stop();
        } else if (!words[0].isEmpty()) {
            runCommand(words, false);
        }
    }

    private void runCommand(String[] words, boolean complete) {
        String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        // Only the command names under plugin.yml's commands are looked up, lower-cased; unlike a
        // real server, their aliases and a prefixed form such as plugin:command are not.
        JavaPlugin plugin = commands.get(label.toLowerCase(Locale.ROOT));
        if (plugin == null || !plugin.isEnabled()) {
            logger.info("Unknown command: " + label + " (connect <name> bedrock|java, quit <name>, tab <command line>, stop)");
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        try {
            if (complete) {
                // A null list from onTabComplete prints (none) here, where Bukkit would offer the
                // online players' names instead.
                List<String> offered = plugin.onTabComplete(this, new Command(label), label, args);
                print("Completions: " + (offered == null || offered.isEmpty() ? "(none)" : String.join(", ", offered)));
            } else {
                plugin.onCommand(this, new Command(label), label, args);
            }
        } catch (Throwable error) {
            logger.severe("Command " + label + " failed in " + plugin.getDescription().getName() + ": " + error);
        }
    }

    /** Connections are known by the name the client connected with, whatever name it logs in as. */
    private void connect(String name, boolean bedrock) {
        if (online.containsKey(name)) {
            logger.info(name + " was refused: already online");
            return;
        }
        EmbeddedChannel channel = new EmbeddedChannel();
        UUID id;
        if (!bedrock) {
            id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        } else if (floodgate != null && floodgate.isEnabled()) {
            id = floodgate.accept(channel, name);
        } else {
            logger.info(name + " was refused: a Bedrock client needs Floodgate");
            return;
        }
        String loginName = name;
        if (PacketEvents.getAPI() != null) {
            PacketReceiveEvent packet = new PacketReceiveEvent(PacketType.Login.Client.LOGIN_START, new User(channel), name);
            PacketEvents.getAPI().getEventManager().callEvent(packet);
            loginName = packet.getUsername();
        }
        // On a real server this event is fired on an asynchronous thread; here it runs on the
        // caller's thread and finishes before the join event is called.
        AsyncPlayerPreLoginEvent login = pluginManager.callEvent(new AsyncPlayerPreLoginEvent(loginName, id));
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            logger.info(loginName + " was refused: " + login.getKickMessage());
            if (bedrock) {
                floodgate.leave(id);
            }
            return;
        }
        OnlinePlayer player = new OnlinePlayer(loginName, id);
        online.put(name, player);
        logger.info(loginName + " joined the game (" + (bedrock ? "Bedrock" : "Java") + ", " + id + ")");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /**
     * Unlike a real server, leaving calls no PlayerQuitEvent, so a plugin learns of it only
     * through the player's isOnline turning false.
     */
    private void quit(String name) {
        OnlinePlayer player = online.remove(name);
        if (player == null) {
            logger.info(name + " is not online");
            return;
        }
        player.online = false;
        if (floodgate != null) {
            floodgate.leave(player.getUniqueId());
        }
        logger.info(player.getName() + " left the game");
    }

    /** Advances the server by the given number of ticks, running the tasks that fall due. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.due > currentTick) {
                    continue;
                }
                tasks.remove(task);
                try {
                    // A due task whose plugin is disabled is removed without running, where a real
                    // server cancels a plugin's tasks as it disables the plugin.
                    if (task.plugin.isEnabled()) {
                        task.runnable.run();
                    }
                } catch (Throwable error) {
                    logger.severe("A task of " + task.plugin.getDescription().getName() + " failed: " + error);
                }
            }
        }
    }

    /** Disables the plugins in the reverse order of their start. */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        List<JavaPlugin> plugins = pluginManager.getPlugins();
        Collections.reverse(plugins);
        for (JavaPlugin plugin : plugins) {
            pluginManager.disablePlugin(plugin);
        }
        logger.info("Stopped");
    }

    @Override
    public BukkitTask runTaskLater(org.bukkit.plugin.Plugin plugin, Runnable runnable, long delay) {
        Task task = new Task(plugin, runnable, currentTick + Math.max(1, delay));
        tasks.add(task);
        return task;
    }

    @Override
    public String getName() {
        return "StandInServer";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    /** The console's messages, printed as they come. */
    @Override
    public void sendMessage(String message) {
        print(message);
    }

    static void writeWhenMissing(File file, String text) {
        if (file.exists()) {
            return;
        }
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            throw new IllegalStateException("Could not write " + file, error);
        }
    }

    /** A logger that prints its records with the level and the given name in front. */
    private Logger logger(String name) {
        Logger named = Logger.getAnonymousLogger();
        named.setUseParentHandlers(false);
        named.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return named;
    }

    /** Prints a line without its colour codes. */
    private synchronized void print(String line) {
        // Colour codes are removed here rather than turned into terminal colours as a real
        // server's console does.
        out.println(line.replaceAll("\u00a7[0-9a-fk-orx]", ""));
    }

    private static final class Task implements BukkitTask {
        private final org.bukkit.plugin.Plugin plugin;
        private final Runnable runnable;
        private final long due;

        private Task(org.bukkit.plugin.Plugin plugin, Runnable runnable, long due) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
        }
    }

    /** A connected player; messages to it are printed with its name in front. */
    private final class OnlinePlayer implements Player {
        private final String name;
        private final UUID id;
        private volatile boolean online = true;

        private OnlinePlayer(String name, UUID id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public void sendMessage(String message) {
            print("[to " + name + "] " + message);
        }
    }
}
