// Stand-in for the LuckPerms plugin: the real net.luckperms.api interfaces, answered in memory by
// proxies with only what the tag plugin reaches. Users and groups hold nodes (key, value).
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.node.matcher.NodeMatcherFactory;
import net.luckperms.api.node.types.PermissionNode;

public final class LuckPermsStandIn {
    private final Map<UUID, Map<String, Boolean>> users = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Boolean>> groups = new ConcurrentHashMap<>();

    private LuckPermsStandIn() {
    }

    /** Creates an empty LuckPerms and registers it with LuckPermsProvider, as the plugin does on enable. */
    public static LuckPermsStandIn register() {
        LuckPermsStandIn standIn = new LuckPermsStandIn();
        LuckPerms api = proxy(LuckPerms.class, (name, args) -> switch (name) {
            case "getGroupManager" -> standIn.groupManager();
            case "getUserManager" -> standIn.userManager();
            // Any registry method, whatever its name, yields a builder keyed by its first argument
            // with value true, and the nodes it builds carry only a key and a value, with no
            // contexts or expiry.
            case "getNodeBuilderRegistry" -> proxy(NodeBuilderRegistry.class, (method, keyArgs) -> builder((String) keyArgs[0], true));
            // Every factory method, whatever its name, gets a matcher for that exact key, ignoring
            // case and value, so keyStartsWith and the others do not match as they do in
            // LuckPerms.
            case "getNodeMatcherFactory" -> proxy(NodeMatcherFactory.class, (method, keyArgs) -> proxy(NodeMatcher.class,
                    (test, nodeArgs) -> ((Node) nodeArgs[0]).getKey().equalsIgnoreCase((String) keyArgs[0])));
            default -> throw new UnsupportedOperationException(name);
        });
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return standIn;
    }

    /** The live nodes of a stored user, created empty when missing. */
    public Map<String, Boolean> user(UUID uuid) {
        return users.computeIfAbsent(uuid, key -> new ConcurrentHashMap<>());
    }

    /** The live nodes of a loaded group, created empty when missing. */
    public Map<String, Boolean> group(String name) {
        return groups.computeIfAbsent(name, key -> new ConcurrentHashMap<>());
    }

    private GroupManager groupManager() {
        return proxy(GroupManager.class, (name, args) -> switch (name) {
            case "getLoadedGroups" -> groups.values().stream().map(nodes -> holder(Group.class, nodes)).collect(Collectors.toSet());
            case "saveGroup" -> CompletableFuture.completedFuture(null);
            default -> throw new UnsupportedOperationException(name);
        });
    }

    private UserManager userManager() {
        return proxy(UserManager.class, (name, args) -> switch (name) {
            case "searchAll" -> CompletableFuture.completedFuture(search((NodeMatcher<?>) args[0]));
            case "loadUser" -> CompletableFuture.completedFuture(holder(User.class, user((UUID) args[0])));
            // Changes are already live in the maps, so saving stores nothing.
            case "saveUser" -> CompletableFuture.completedFuture(null);
            case "cleanupUser" -> null;
            default -> throw new UnsupportedOperationException(name);
        });
    }

    private Map<UUID, Collection<Node>> search(NodeMatcher<?> matcher) {
        Map<UUID, Collection<Node>> found = new LinkedHashMap<>();
        users.forEach((uuid, nodes) -> {
            List<Node> matching = nodes(nodes).stream().filter(matcher).toList();
            if (!matching.isEmpty()) {
                found.put(uuid, matching);
            }
        });
        return found;
    }

    private static <T> T holder(Class<T> type, Map<String, Boolean> nodes) {
        NodeMap data = proxy(NodeMap.class, (name, args) -> {
            Node node = (Node) args[0];
            switch (name) {
                // Replaces any node with the same key and always answers SUCCESS, where LuckPerms
                // answers FAIL_ALREADY_HAS for a node it already holds.
                case "add" -> nodes.put(node.getKey(), node.getValue());
                case "remove" -> {
                    return nodes.remove(node.getKey(), node.getValue()) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
                }
                default -> throw new UnsupportedOperationException(name);
            }
            return DataMutateResult.SUCCESS;
        });
        return proxy(type, (name, args) -> switch (name) {
            case "getNodes" -> nodes(nodes);
            case "data" -> data;
            default -> throw new UnsupportedOperationException(name);
        });
    }

    private static List<Node> nodes(Map<String, Boolean> nodes) {
        return nodes.entrySet().stream().map(entry -> node(entry.getKey(), entry.getValue())).toList();
    }

    private static NodeBuilder<?, ?> builder(String key, boolean value) {
        return proxy(NodeBuilder.class, (name, args) -> switch (name) {
            case "value" -> builder(key, (Boolean) args[0]);
            case "build" -> node(key, value);
            default -> throw new UnsupportedOperationException(name);
        });
    }

    private static Node node(String key, boolean value) {
        return proxy(PermissionNode.class, (name, args) -> switch (name) {
            case "getKey" -> key;
            case "getValue" -> value;
            default -> throw new UnsupportedOperationException(name);
        });
    }

    // Each proxy answers its interface's methods by name; equality is identity.
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) ->
                switch (method.getName()) {
                    // Two nodes with the same key and value are therefore unequal here, while
                    // LuckPerms compares nodes by their contents.
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    case "toString" -> type.getSimpleName();
                    default -> answer.apply(method.getName(), args);
                }));
    }
}
