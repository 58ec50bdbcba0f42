// Stand-in for the LuckPerms plug-in (not the real one): the real LuckPerms API jar (net.luckperms:api), answered by
// java.lang.reflect.Proxy objects over a small state of players and their groups.
package standin.luckperms;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.context.ContextSatisfyMode;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ContextSetFactory;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.node.NodeAddEvent;
import net.luckperms.api.event.node.NodeRemoveEvent;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.query.Flag;
import net.luckperms.api.query.QueryMode;
import net.luckperms.api.query.QueryOptions;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import standin.server.StandInServer;

/**
 * Registers a {@link LuckPerms} in the services manager and with {@link LuckPermsProvider}. Only the members SolvaTia
 * calls answer (roles/LuckPermsGroups, chat/Ranks): users and groups with their inheritance nodes (global, permanent),
 * contexts, query options, cached meta (no prefixes) and an event bus; any other abstract member throws
 * UnsupportedOperationException. Console line: {@code lp user <name|uuid> parent add|remove <group>}, which fires
 * NodeAddEvent / NodeRemoveEvent. Groups have no parents.
 */
public final class LuckPermsStandIn extends JavaPlugin {
    /** One answer of a proxy: self is the proxy, for builders that return themselves. */
    private interface Answer { Object answer(Object self, Object[] args) throws Exception; }
    private record Subscription(Class<?> type, Consumer<Object> handler) {}

    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, InheritanceNode>> parents = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final ImmutableContextSet global = contexts(Map.of());

    /** Loads and enables the stand-in in the server under the name LuckPerms. */
    public static Plugin load(StandInServer server) {
        String yml = "name: LuckPerms\nversion: 5.4-stand-in\nmain: " + LuckPermsStandIn.class.getName()
                + "\ncommands:\n  lp:\n    usage: /<command> user <name|uuid> parent add|remove <group>\n";
        return server.load(LuckPermsStandIn.class.getClassLoader(), new ByteArrayInputStream(yml.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void onEnable() {
        // loadUser ignores its name argument and only makes an empty in-memory user, while
        // LuckPerms loads the user's saved data from its storage.
        UserManager manager = proxy(UserManager.class, Map.of(
                "getUser(UUID)", (self, a) -> users.get((UUID) a[0]),
                "loadUser(UUID,String)", (self, a) -> CompletableFuture.completedFuture(user((UUID) a[0]))));
        ContextSetFactory factory = proxy(ContextSetFactory.class, Map.of(
                "immutableBuilder()", (self, a) -> contextBuilder(new TreeMap<>()),
                "immutableEmpty()", (self, a) -> global));
        ContextManager contexts = proxy(ContextManager.class, Map.of(
                "getContextSetFactory()", (self, a) -> factory,
                "queryOptionsBuilder(QueryMode)", (self, a) -> queryBuilder((QueryMode) a[0]),
                "getQueryOptions(Object)", (self, a) -> query(QueryMode.CONTEXTUAL, global, EnumSet.allOf(Flag.class))));
        EventBus bus = proxy(EventBus.class, Map.of("subscribe(Class,Consumer)", (self, a) -> subscribe((Class<?>) a[0], cast(a[1]))));
        LuckPerms api = proxy(LuckPerms.class, Map.of("getUserManager()", (self, a) -> manager,
                "getContextManager()", (self, a) -> contexts, "getEventBus()", (self, a) -> bus));
        getServer().getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
        provider("register", api);
    }

    @Override
    public void onDisable() {
        subscriptions.clear();
        provider("unregister");
    }

    /** lp user <name|uuid> parent add|remove <group> */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 5 || !args[0].equals("user") || !args[2].equals("parent") || !List.of("add", "remove").contains(args[3])) return false;
        // A name becomes its offline-mode UUID here rather than being looked up among the users
        // LuckPerms knows.
        UUID id = args[1].length() == 36 ? UUID.fromString(args[1])
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + args[1]).getBytes(StandardCharsets.UTF_8));
        String group = args[4].toLowerCase(Locale.ROOT);
        boolean add = args[3].equals("add");
        User user = user(id);
        Map<String, InheritanceNode> held = parents.get(id);
        InheritanceNode node = add ? node(group) : held.get(group);
        if (add ? held.putIfAbsent(group, node) != null : held.remove(group) == null) {
            sender.sendMessage(args[1] + (add ? " already inherits " : " does not inherit ") + group);
            return true;
        }
        sender.sendMessage(args[1] + (add ? " now inherits " : " no longer inherits ") + group);
        Map<String, Answer> answers = Map.of("getTarget()", (self, a) -> user, "getNode()", (self, a) -> node);
        Object event = add ? proxy(NodeAddEvent.class, answers) : proxy(NodeRemoveEvent.class, answers);
        for (Subscription subscription : subscriptions) if (subscription.type().isInstance(event)) subscription.handler().accept(event);
        return true;
    }

    // ---- the API's objects -----------------------------------------------------------------------------------------

    /** The user, loaded on first use (getUser answers null before). */
    private User user(UUID id) {
        parents.computeIfAbsent(id, key -> new ConcurrentHashMap<>());
        // The prefix is always null in this stub, where LuckPerms resolves it from the user's
        // prefix nodes.
        CachedMetaData meta = proxy(CachedMetaData.class, Map.of("getPrefix()", (self, a) -> null));
        CachedDataManager data = proxy(CachedDataManager.class, Map.of("getMetaData(QueryOptions)", (self, a) -> meta));
        return users.computeIfAbsent(id, key -> proxy(User.class, Map.of(
                "getUniqueId()", (self, a) -> key,
                "getNodes()", (self, a) -> List.copyOf(parents.get(key).values()),
                "getInheritedGroups(QueryOptions)", (self, a) -> inherited(parents.get(key).values(), (QueryOptions) a[0]),
                "getPrimaryGroup()", (self, a) -> new TreeSet<>(parents.get(key).keySet()).stream().findFirst().orElse("default"),
                "getCachedData()", (self, a) -> data)));
    }

    private Group group(String name) {
        // Any name makes a group on first use, so parent add succeeds here for a group that was
        // never created, which LuckPerms itself refuses.
        return groups.computeIfAbsent(name, key -> proxy(Group.class, Map.of("getName()", (self, a) -> key,
                "getNodes()", (self, a) -> List.of(), "getInheritedGroups(QueryOptions)", (self, a) -> List.of())));
    }

    /** The groups of the nodes that apply in the query's contexts (groups have no parents, so none further). */
    private List<Group> inherited(Iterable<InheritanceNode> nodes, QueryOptions query) {
        List<Group> result = new ArrayList<>();
        for (InheritanceNode node : nodes) if (node.getValue() && query.satisfies(node.getContexts())) result.add(group(node.getGroupName()));
        return result;
    }

    private InheritanceNode node(String group) {
        return proxy(InheritanceNode.class, Map.of("getGroupName()", (self, a) -> group, "getKey()", (self, a) -> "group." + group,
                "getValue()", (self, a) -> true, "getContexts()", (self, a) -> global, "getExpiry()", (self, a) -> null));
    }

    private ImmutableContextSet contexts(Map<String, Set<String>> map) {
        return proxy(ImmutableContextSet.class, Map.of("toMap()", (self, a) -> map, "isEmpty()", (self, a) -> map.isEmpty(),
                "isSatisfiedBy(ContextSet,ContextSatisfyMode)", (self, a) -> satisfied(map, ((ContextSet) a[0]).toMap(), (ContextSatisfyMode) a[1])));
    }

    private ImmutableContextSet.Builder contextBuilder(Map<String, Set<String>> map) {
        return proxy(ImmutableContextSet.Builder.class, Map.of(
                "add(String,String)", (self, a) -> { map.computeIfAbsent((String) a[0], key -> new TreeSet<>()).add((String) a[1]); return self; },
                "build()", (self, a) -> contexts(map.entrySet().stream().collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> Set.copyOf(e.getValue()))))));
    }

    /** Every key of required has one of its values in given (or all of them, by mode). */
    private static boolean satisfied(Map<String, Set<String>> required, Map<String, Set<String>> given, ContextSatisfyMode mode) {
        return required.entrySet().stream().allMatch(e -> mode == ContextSatisfyMode.ALL_VALUES_PER_KEY
                ? given.getOrDefault(e.getKey(), Set.of()).containsAll(e.getValue())
                : e.getValue().stream().anyMatch(given.getOrDefault(e.getKey(), Set.of())::contains));
    }

    private QueryOptions.Builder queryBuilder(QueryMode mode) {
        ContextSet[] context = {global};
        Set<Flag> flags = EnumSet.allOf(Flag.class);
        return proxy(QueryOptions.Builder.class, Map.of(
                "context(ContextSet)", (self, a) -> { context[0] = (ContextSet) a[0]; return self; },
                "flag(Flag,boolean)", (self, a) -> { if ((Boolean) a[1]) flags.add((Flag) a[0]); else flags.remove((Flag) a[0]); return self; },
                "build()", (self, a) -> query(mode, context[0], EnumSet.copyOf(flags))));
    }

    private QueryOptions query(QueryMode mode, ContextSet context, Set<Flag> flags) {
        return proxy(QueryOptions.class, Map.of("mode()", (self, a) -> mode, "flag(Flag)", (self, a) -> flags.contains((Flag) a[0]),
                "satisfies(ContextSet,ContextSatisfyMode)", (self, a) -> mode == QueryMode.NON_CONTEXTUAL
                        || satisfied(((ContextSet) a[0]).toMap(), context.toMap(), (ContextSatisfyMode) a[1])));
    }

    private EventSubscription<?> subscribe(Class<?> type, Consumer<Object> handler) {
        Subscription subscription = new Subscription(type, handler);
        subscriptions.add(subscription);
        return proxy(EventSubscription.class, Map.of("close()", (self, a) -> subscriptions.remove(subscription),
                "isActive()", (self, a) -> subscriptions.contains(subscription)));
    }

    @SuppressWarnings("unchecked")
    private static Consumer<Object> cast(Object handler) { return (Consumer<Object>) handler; }

    /** LuckPermsProvider.register / unregister are internal to the API, as for the real plug-in. */
    private static void provider(String name, Object... api) {
        try {
            Method method = name.equals("register") ? LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class)
                    : LuckPermsProvider.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An object of the interface whose members answer by signature, e.g. "getUser(UUID)"; unanswered default members
     * run as written, any other member throws UnsupportedOperationException.
     */
    private static <T> T proxy(Class<T> type, Map<String, Answer> answers) {
        InvocationHandler handler = (self, method, args) -> {
            Object[] values = args == null ? new Object[0] : args;
            String signature = method.getName() + Arrays.stream(method.getParameterTypes()).map(Class::getSimpleName)
                    .collect(Collectors.joining(",", "(", ")"));
            Answer answer = answers.get(signature);
            if (answer != null) return answer.answer(self, values);
            if (method.getDeclaringClass() == Object.class) return switch (method.getName()) {
                case "equals" -> self == values[0];
                case "hashCode" -> System.identityHashCode(self);
                default -> type.getSimpleName() + " (LuckPerms stand-in)";
            };
            if (method.isDefault()) return InvocationHandler.invokeDefault(self, method, args);
            throw new UnsupportedOperationException(type.getSimpleName() + "." + signature + " is not in the LuckPerms stand-in");
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
