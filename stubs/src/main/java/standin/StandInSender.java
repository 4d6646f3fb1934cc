// Stand-in for the server's command senders: the console, and the base of each player. It keeps the
// messages it receives as plain text and prints each after its name.
package standin;

import java.io.PrintStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;

public class StandInSender implements CommandSender {
    private final String name;
    private final boolean op;
    protected final PrintStream out;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public StandInSender(String name, boolean op, PrintStream out) {
        this.name = name;
        this.op = op;
        this.out = out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String node) {
        return op || permissions.contains(node);
    }

    public void setPermission(String node, boolean value) {
        if (value) {
            permissions.add(node);
        } else {
            permissions.remove(node);
        }
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        out.println(name + ": " + text);
    }

    /** Every message received so far, as plain text. */
    public List<String> getMessages() {
        return messages;
    }
}
