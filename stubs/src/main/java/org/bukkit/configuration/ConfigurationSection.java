// Stand-in for the Bukkit API: nested keys and values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<String, Object> values = new LinkedHashMap<>();
    private ConfigurationSection defaults;

    /** Values that get(path) and contains(path) fall back on. */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    private Object own(String path) {
        // The separator is always '.', where Bukkit reads it from the root's options.
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection s ? s.own(path.substring(dot + 1)) : null;
    }

    /** The value here, else the default's, else null. */
    public Object get(String path) {
        Object v = own(path);
        return v != null || defaults == null ? v : defaults.get(path);
    }

    /** The value here, else def: an explicit default wins over the defaults. */
    public Object get(String path, Object def) {
        Object v = own(path);
        return v == null ? def : v;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) values.remove(path);
            else values.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        if (!(values.get(head) instanceof ConfigurationSection)) values.put(head, new ConfigurationSection());
        ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public String getString(String path, String def) {
        Object v = get(path, def);
        // Only strings, numbers and booleans become text here; Bukkit's getString calls toString
        // on any non-null value.
        return v instanceof String || v instanceof Number || v instanceof Boolean ? v.toString() : def;
    }

    /** The list's entries as strings; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                // Any non-null entry is kept, where Bukkit keeps only strings, characters,
                // booleans and numbers.
                if (o != null) out.add(o.toString());
            }
        }
        return out;
    }
}
