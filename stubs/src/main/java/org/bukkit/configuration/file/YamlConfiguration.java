// Stand-in for the Bukkit API: YAML files, read and written through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    /** Reads a file; one that is missing or not YAML gives an empty configuration and a logged warning. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (IOException | YAMLException | ClassCastException e) {
            Logger.getLogger("Minecraft").warning("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    /** Stand-in: reads YAML text into this configuration. */
    public void load(Reader reader) {
        Object root = new Yaml().load(reader);
        if (root != null) fill(this, (Map<?, ?>) root);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> inner) {
                ConfigurationSection child = new ConfigurationSection();
                fill(child, inner);
                section.set(key, child);
            } else {
                section.set(key, e.getValue());
            }
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // An empty configuration is written as an empty file, not as "{}".
        Map<String, Object> all = plain(this);
        Files.writeString(file.toPath(), all.isEmpty() ? "" : new Yaml(options).dump(all), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object v = section.get(key, null);
            out.put(key, v instanceof ConfigurationSection s ? plain(s) : v);
        }
        return out;
    }
}
