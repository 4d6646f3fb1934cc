// The stand-in server's console: loads a built plugin jar as a server loads its plugins folder,
// enables it, then acts out typed lines until "stop" or the end of input, and disables it.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

public final class Console {
    /**
     * A Paper console runs each typed line as a server command; here a line must start with one of
     * these words, and only cmd runs a command line.
     */
    private static final String USAGE = """
            join NAME | quit NAME | perm NAME NODE [true|false] | cmd NAME|console COMMAND LINE
            click NAME SLOT | drag NAME | papi NAME TEXT | lp user|group NAME NODE [true|false] | stop""";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -jar tags-standin-1.0-server.jar PLUGIN.jar SERVER_FOLDER");
            System.exit(2);
        }
        // Loads just the one jar named on the command line, where Paper loads every jar in its
        // plugins folder.
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader());
        StandInServer server = new StandInServer(new File(args[1]), loader, System.out);
        server.enable();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                run(server, line.trim().split("\\s+", 3));
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        server.disable();
    }

    private static void run(StandInServer server, String[] words) {
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0] + (words.length > 1 ? "" : "?")) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(words[1]);
            case "perm" -> server.player(words[1]).setPermission(rest.split("\\s+")[0], !rest.endsWith(" false"));
            case "cmd" -> server.command(words[1].equals("console") ? server.getConsole() : server.player(words[1]), rest);
            case "click" -> server.click(server.player(words[1]), Integer.parseInt(rest));
            case "drag" -> server.drag(server.player(words[1]));
            case "papi" -> System.out.println(PlaceholderAPI.setPlaceholders(server.player(words[1]), rest));
            case "lp" -> {
                String[] node = rest.split("\\s+");
                Map<String, Boolean> nodes = words[1].equals("group") ? server.getLuckPerms().group(node[0])
                        : server.getLuckPerms().user(StandInPlayer.offlineUuid(node[0]));
                nodes.put(node[1], node.length < 3 || Boolean.parseBoolean(node[2]));
            }
            default -> System.out.println(USAGE);
        }
    }
}
