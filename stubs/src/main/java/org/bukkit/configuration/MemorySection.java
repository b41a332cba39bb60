// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values by dotted path; a nested map is a section. Comments are kept in memory only. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();

    @Override
    public Set<String> getKeys(final boolean deep) {
        final Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    @Override
    public Object get(final String path) {
        // An empty path looks up an empty key here; Bukkit's returns the section itself.
        final int dot = path.indexOf('.');
        if (dot < 0) {
            return map.get(path);
        }
        return map.get(path.substring(0, dot)) instanceof MemorySection section
                ? section.get(path.substring(dot + 1)) : null;
    }

    @Override
    public void set(final String path, final Object value) {
        final int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                // Maps become sections here; Bukkit's set stores a Map as it is, and only load
                // turns maps into sections.
                map.put(path, value instanceof Map<?, ?> values ? section(values) : value);
            }
            return;
        }
        final String head = path.substring(0, dot);
        MemorySection section = map.get(head) instanceof MemorySection found ? found : null;
        if (section == null) {
            if (value == null) {
                return;
            }
            section = new MemorySection();
            map.put(head, section);
        }
        section.set(path.substring(dot + 1), value);
    }

    private static MemorySection section(final Map<?, ?> values) {
        final MemorySection section = new MemorySection();
        values.forEach((key, value) -> section.map.put(String.valueOf(key),
                value instanceof Map<?, ?> inner ? section(inner) : value));
        return section;
    }

    /** The values as plain nested maps, the way they are written. */
    protected Map<String, Object> values() {
        final Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(key, value instanceof MemorySection section ? section.values() : value));
        return out;
    }

    @Override
    public boolean contains(final String path) { return get(path) != null; }

    @Override
    public boolean isSet(final String path) { return get(path) != null; }

    @Override
    public String getString(final String path) { return getString(path, null); }

    @Override
    public String getString(final String path, final String def) {
        final Object value = get(path);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(final String path, final int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(final String path, final boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public boolean isList(final String path) { return get(path) instanceof List; }

    @Override
    public List<?> getList(final String path, final List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(final String path) {
        final List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (final Object value : list) {
                // Bukkit's also keeps Character values, which this drops.
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    out.add(String.valueOf(value));
                }
            }
        }
        return out;
    }

    @Override
    public boolean isConfigurationSection(final String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public ConfigurationSection getConfigurationSection(final String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public List<String> getComments(final String path) { return comments.getOrDefault(path, List.of()); }

    @Override
    public void setComments(final String path, final List<String> lines) {
        comments.put(path, lines == null ? List.of() : List.copyOf(lines));
    }
}
