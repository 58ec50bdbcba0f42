// Stand-in server (not a real Minecraft server): loads plug-ins, fires events, runs plugin.yml commands.
package standin.server;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Plugin manager: plugin.yml, class loaders, enable/disable, listeners, commands and permission defaults. */
public final class Plugins implements PluginManager {
    /** What a JavaPlugin constructor picks up while the server creates it. */
    public record Init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader, Logger logger) {}
    private static final ThreadLocal<Init> INIT = new ThreadLocal<>();

    private record Perm(String def, Map<String, Boolean> children) {}

    private final StandInServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Perm> perms = new ConcurrentHashMap<>();
    private final Map<Plugin, Map<String, Object>> yml = new ConcurrentHashMap<>();
    private final List<Loader> loaders = new CopyOnWriteArrayList<>();

    /** A plug-in jar's class loader: as on a server, it also finds the classes of the other plug-in jars. */
    private final class Loader extends URLClassLoader {
        Loader(Path jar) throws Exception { super(new java.net.URL[] {jar.toUri().toURL()}, StandInServer.class.getClassLoader()); }

        @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return own(name);
            } catch (ClassNotFoundException missing) {
                for (Loader other : loaders) if (other != this) try { return other.own(name); } catch (ClassNotFoundException next) { }
                throw missing;
            }
        }

        private Class<?> own(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    Plugins(StandInServer server) { this.server = server; }

    public static Init init() {
        Init init = INIT.get();
        if (init == null) throw new IllegalStateException("A JavaPlugin must be created by the stand-in server");
        return init;
    }

    /** JavaPlugin.getCommand: a command of this plug-in by name or alias, once the plug-in is enabled. */
    public static PluginCommand command(Plugin owner, String name) {
        Plugins manager = ((StandInServer) owner.getServer()).plugins;
        String label = name.toLowerCase(Locale.ROOT);
        PluginCommand command = manager.commands.get(label);
        if (command == null || command.getPlugin() != owner) command = manager.commands.get(owner.getName().toLowerCase(Locale.ROOT) + ":" + label);
        return command != null && command.getPlugin() == owner ? command : null;
    }

    /** Loads (onLoad) every jar in the folder; call enableAll afterwards. */
    void loadJars(Path folder) throws Exception {
        Files.createDirectories(folder);
        List<Path> jars;
        // Jars load, and onLoad runs, in file-name order, so a plug-in's onLoad can run before
        // that of a plug-in it depends on; Bukkit loads dependencies first.
        try (Stream<Path> list = Files.list(folder)) { jars = list.filter(p -> p.toString().endsWith(".jar")).sorted().toList(); }
        for (Path jar : jars) {
            try {
                Loader loader = new Loader(jar);
                loaders.add(loader);
                try (InputStream in = loader.findResource("plugin.yml") == null ? null : loader.findResource("plugin.yml").openStream()) {
                    if (in == null) throw new IllegalArgumentException("Jar does not contain plugin.yml");
                    load(loader, in);
                }
            } catch (Throwable e) {
                server.log(Level.SEVERE, "Could not load '" + jar + "' in folder '" + folder + "'", e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    JavaPlugin load(ClassLoader loader, InputStream pluginYml) throws Exception {
        Map<String, Object> map = new Yaml().load(pluginYml);
        String name = String.valueOf(map.get("name")), main = String.valueOf(map.get("main"));
        if (getPlugin(name) != null) throw new IllegalArgumentException("Ambiguous plugin name '" + name + "'");
        PluginDescriptionFile description = new PluginDescriptionFile(name, String.valueOf(map.getOrDefault("version", "")), main);
        File folder = server.dir().resolve("plugins").resolve(name).toFile();
        INIT.set(new Init(server, description, folder, loader, server.pluginLogger(name)));
        JavaPlugin plugin;
        try {
            plugin = Class.forName(main, true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            INIT.remove();
        }
        yml.put(plugin, map);
        Map<String, Object> permissions = (Map<String, Object>) map.getOrDefault("permissions", Map.of());
        if (permissions != null) permissions.forEach((key, value) -> addPerm(key, value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()));
        plugins.add(plugin);
        server.log(Level.INFO, "[" + name + "] Loading " + plugin, null);
        try { plugin.onLoad(); } catch (Throwable e) { server.log(Level.SEVERE, "Error initializing " + plugin + " (Is it up to date?)", e); }
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private void addPerm(String name, Map<String, Object> value) {
        Map<String, Boolean> children = new HashMap<>();
        Object kids = value.get("children");
        if (kids instanceof Map<?, ?> m) m.forEach((k, v) -> {
            children.put(String.valueOf(k).toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(v));
            if (v instanceof Map<?, ?> nested) addPerm(String.valueOf(k), (Map<String, Object>) nested);
        });
        else if (kids instanceof List<?> l) l.forEach(k -> children.put(String.valueOf(k).toLowerCase(Locale.ROOT), true));
        perms.put(name.toLowerCase(Locale.ROOT), new Perm(String.valueOf(value.getOrDefault("default", "op")).toLowerCase(Locale.ROOT), children));
    }

    /** Bukkit rules: defaults (true/false/op/not op) with children, explicit grants over them; unknown permissions are op-only. */
    boolean permitted(boolean op, Map<String, Boolean> explicit, String name) {
        Map<String, Boolean> effective = new HashMap<>();
        perms.forEach((perm, p) -> {
            // Only these spellings count in this stub, and any other default, such as "isop",
            // "admin" or a misspelling, gives false. Bukkit also reads "isop", "operator" and
            // "admin" as op, and it rejects an unknown value.
            boolean on = switch (p.def()) { case "true" -> true; case "op" -> op; case "not op", "notop", "!op", "not_op" -> !op; default -> false; };
            if (on) grant(effective, perm, true, 0);
        });
        explicit.forEach((perm, value) -> grant(effective, perm, value, 0));
        String key = name.toLowerCase(Locale.ROOT);
        Boolean value = effective.get(key);
        return value != null ? value : !perms.containsKey(key) && op;
    }

    private void grant(Map<String, Boolean> effective, String perm, boolean value, int depth) {
        effective.put(perm, value);
        Perm p = perms.get(perm);
        if (p != null && depth < 32) p.children().forEach((child, same) -> grant(effective, child, same == value, depth + 1));
    }

    @SuppressWarnings("unchecked")
    private void registerCommands(JavaPlugin plugin) {
        Object section = yml.get(plugin).get("commands");
        if (!(section instanceof Map<?, ?> all)) return;
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        all.forEach((key, value) -> {
            Map<String, Object> c = value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            Object a = c.get("aliases");
            List<String> aliases = a == null ? List.of() : a instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of(String.valueOf(a));
            String name = String.valueOf(key).toLowerCase(Locale.ROOT);
            PluginCommand command = new PluginCommand(name, plugin, String.valueOf(c.getOrDefault("usage", "")),
                    (String) c.get("permission"), (String) c.get("permission-message"));
            for (String label : Stream.concat(Stream.of(name), aliases.stream()).map(s -> s.toLowerCase(Locale.ROOT)).toList()) {
                commands.putIfAbsent(label, command);
                commands.put(prefix + label, command);
            }
        });
    }

    void enableAll() { for (JavaPlugin plugin : plugins) enable(plugin); }

    void enable(JavaPlugin plugin) {
        // A depend entry that names no loaded plug-in is skipped, and the plug-in still enables.
        // Bukkit refuses to load a plug-in whose hard dependency is missing.
        if (plugin.isEnabled()) return;
        // What it depends or soft-depends on is enabled first, as a server orders them.
        for (String key : List.of("depend", "softdepend"))
            if (yml.get(plugin).get(key) instanceof List<?> names)
                for (Object name : names) if (getPlugin(String.valueOf(name)) instanceof JavaPlugin other && other != plugin) enable(other);
        server.log(Level.INFO, "[" + plugin.getName() + "] Enabling " + plugin, null);
        registerCommands(plugin);
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            server.log(Level.SEVERE, "Error occurred while enabling " + plugin + " (Is it up to date?)", e);
            disablePlugin(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof JavaPlugin java)) return;
        server.log(Level.INFO, "[" + plugin.getName() + "] Disabling " + plugin, null);
        callEvent(new PluginDisableEvent(plugin));
        try {
            java.setEnabled(false);
        } catch (Throwable e) {
            server.log(Level.SEVERE, "Error occurred while disabling " + plugin + " (Is it up to date?)", e);
        }
        server.scheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    void disableAll() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    @Override public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) if (plugin.getName().equalsIgnoreCase(name)) return plugin;
        return null;
    }
    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }
    @Override public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }

    @Override public void callEvent(Event event) {
        if (event.isAsynchronous() == server.isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + " may only be triggered " + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) continue;
            try {
                listener.callEvent(event);
            } catch (Throwable e) {
                Throwable cause = e instanceof EventException && e.getCause() != null ? e.getCause() : e;
                server.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + listener.getPlugin(), cause);
            }
        }
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.log(Level.SEVERE, plugin + " attempted to register an invalid EventHandler method signature \"" + method + "\" in " + listener.getClass(), null);
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            registerEvent(type, listener, handler.priority(), (l, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable e) {
                    throw new EventException(e);
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    @Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        // A disabled plug-in gets IllegalStateException here, where Bukkit throws
        // IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + event + " while not enabled");
        handlers(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException next) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    /** Runs a command line (no slash) as the sender; false when no such command exists. */
    boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) return false;
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        Plugin owner = command.getPlugin();
        try {
            if (!owner.isEnabled()) throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + owner + " - plugin is disabled.");
            if (!allowed(sender, command)) {
                String message = command.getPermissionMessage();
                if (message == null) sender.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
                else if (!message.isEmpty()) for (String part : message.replace("<permission>", command.getPermission()).split("\n")) sender.sendMessage(part);
                return true;
            }
            if (!command.getExecutor().onCommand(sender, command, label, args) && !command.getUsage().isEmpty())
                for (String part : command.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(part);
        } catch (Throwable e) {
            server.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + owner, e);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    private static boolean allowed(CommandSender sender, PluginCommand command) {
        String permission = command.getPermission();
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (sender.hasPermission(p)) return true;
        return false;
    }

    /** Labels (name, aliases, plugin:name) the sender may use; sent to a player through PlayerCommandSendEvent. */
    Set<String> labels(CommandSender sender) {
        Set<String> labels = new TreeSet<>();
        commands.forEach((label, command) -> { if (command.getPlugin().isEnabled() && allowed(sender, command)) labels.add(label); });
        return labels;
    }

    /** Suggestions for a partial line (no slash), as a client gets them. */
    List<String> complete(CommandSender sender, String line, Collection<String> known) {
        int space = line.indexOf(' ');
        if (space < 0) return known.stream().filter(l -> l.startsWith(line.toLowerCase(Locale.ROOT))).sorted().toList();
        String label = line.substring(0, space).toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null || !known.contains(label) || !command.getPlugin().isEnabled()) return List.of();
        String[] args = line.substring(space + 1).split(" ", -1);
        TabCompleter completer = command.getTabCompleter() != null ? command.getTabCompleter() : command.getExecutor() instanceof TabCompleter t ? t : null;
        List<String> result = null;
        try {
            if (completer != null) result = completer.onTabComplete(sender, command, label, args);
        } catch (Throwable e) {
            server.log(Level.SEVERE, "Unhandled exception during tab completion for command '/" + line + "' in plugin " + command.getPlugin(), e);
            return List.of();
        }
        if (result != null) return result;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        // Unlike Bukkit's fallback completion, these names are not filtered with canSee for a
        // player sender and are not sorted. They come in the order of getOnlinePlayers.
        return server.getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }
}
