// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: values under dotted paths,
// nested sections in insertion order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1)) : null;
    }

    /** A null value removes the path; a map becomes a section. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value instanceof Map<?, ?> map ? sectionOf(map) : value);
            }
            return;
        }
        Object child = values.get(path.substring(0, dot));
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) {
                return;
            }
            child = createSection(path.substring(0, dot));
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    public boolean isSet(String path) {
        return get(path) != null;
    }

    public Set<String> getKeys(boolean deep) {
        // Ignores deep and gives top-level keys only, while Bukkit's deep true also lists nested
        // paths such as a.b.
        return new LinkedHashSet<>(values.keySet());
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public List<String> getStringList(String path) {
        List<String> output = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            list.stream().filter(item -> item != null && !(item instanceof Map || item instanceof List))
                    .forEach(item -> output.add(item.toString()));
        }
        return output;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> output = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Skips strings such as "5", which Bukkit parses into integers.
            list.stream().filter(Number.class::isInstance).forEach(item -> output.add(((Number) item).intValue()));
        }
        return output;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    /** Puts each map key as one key, whatever dots it holds, as YAML read it. */
    protected void putAll(Map<?, ?> map) {
        // Keeps a dotted key such as a.b whole, so get("a.b") misses it, while Bukkit's loader
        // splits it into nested sections.
        map.forEach((key, value) -> values.put(String.valueOf(key), value instanceof Map<?, ?> child ? sectionOf(child) : value));
    }

    /** The plain nested maps and values that YAML writes. */
    protected Map<String, Object> toMap() {
        Map<String, Object> output = new LinkedHashMap<>();
        values.forEach((key, value) -> output.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return output;
    }

    private static ConfigurationSection sectionOf(Map<?, ?> map) {
        ConfigurationSection section = new ConfigurationSection();
        section.putAll(map);
        return section;
    }
}
