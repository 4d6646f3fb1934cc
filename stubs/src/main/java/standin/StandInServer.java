// Stand-in for the Paper server, the host's part: it loads the plugin named by plugin.yml from a class
// loader, gives it <server folder>/plugins/<name>, enables and disables it, and acts for players and
// the console: joins, quits, clicks, drags and commands, each waiting for the async tasks it started.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    private final File folder;
    private final ClassLoader loader;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Set<StandInPlayer> online = ConcurrentHashMap.newKeySet();
    private final StandInSender console;
    private final LuckPermsStandIn luckPerms = LuckPermsStandIn.register();
    private JavaPlugin plugin;

    public StandInServer(File folder, ClassLoader loader, PrintStream out) {
        this.folder = folder;
        this.loader = loader;
        this.out = out;
        this.console = new StandInSender("console", true, out);
        Bukkit.setServer(this);
        pluginManager.markEnabled("PlaceholderAPI");
        pluginManager.markEnabled("LuckPerms");
    }

    /** Creates the plugin's main class anew, as a server start does, and enables it. */
    public JavaPlugin enable() throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml in the plugin");
            }
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), logger(description.getName()));
        pluginManager.enablePlugin(plugin);
        // Paper never waits for async tasks; waiting here lets a step's async plugin work finish
        // before the caller looks at the result, as fire, command and disable also do.
        scheduler.awaitTasks();
        return plugin;
    }

    public void disable() {
        scheduler.awaitTasks();
        // Tasks are cancelled before the plugin is disabled here, whereas Bukkit's plugin manager
        // runs onDisable first and then cancels the plugin's tasks, so tasks scheduled during
        // onDisable are not cancelled here.
        scheduler.cancelTasks(plugin);
        pluginManager.disablePlugin(plugin);
        scheduler.awaitTasks();
    }

    public StandInPlayer player(String name) {
        return players.computeIfAbsent(name, key -> new StandInPlayer(key, out));
    }

    public StandInSender getConsole() {
        return console;
    }

    public LuckPermsStandIn getLuckPerms() {
        return luckPerms;
    }

    public StandInPlayer join(String name) {
        StandInPlayer player = player(name);
        online.add(player);
        fire(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = player(name);
        player.closeInventory();
        fire(new PlayerQuitEvent(player));
        online.remove(player);
    }

    /** A click on a raw slot of the menu the player has open. */
    public InventoryClickEvent click(StandInPlayer player, int rawSlot) {
        return fire(new InventoryClickEvent(player, openMenu(player), rawSlot));
    }

    public InventoryDragEvent drag(StandInPlayer player) {
        return fire(new InventoryDragEvent(player, openMenu(player)));
    }

    /** Runs a command line, without its slash, as the sender typed it. */
    public void command(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        scheduler.awaitTasks();
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy, unlike Paper's live view of the online players.
        return List.copyOf(online);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    // Hands the event to the plugin and waits for the async tasks that it started.
    private <E extends Event> E fire(E event) {
        pluginManager.callEvent(event);
        scheduler.awaitTasks();
        return event;
    }

    private Inventory openMenu(StandInPlayer player) {
        if (player.getOpenInventory() == null) {
            throw new IllegalStateException(player.getName() + " has no menu open");
        }
        return player.getOpenInventory();
    }

    // The plugin's log lines are printed as "[Name] message", with the level when it is not INFO.
    private Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        Arrays.stream(logger.getHandlers()).forEach(logger::removeHandler);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                out.println("[" + name + "] " + level + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
