// Stand-in for the server API: settings kept in a YAML file, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {
    public YamlConfiguration() { super(new LinkedHashMap<>()); }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                config.map.putAll(withTextKeys(new Yaml().load(reader)));
            } catch (IOException e) {
                // A read error throws here, unlike Bukkit, which logs it and returns an empty
                // configuration.
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    // YAML reads keys such as 123 or true as numbers and booleans; paths name them as text.
    private static Map<String, Object> withTextKeys(Object loaded) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (loaded instanceof Map<?, ?> m) {
            m.forEach((k, v) -> map.put(String.valueOf(k), v instanceof Map ? withTextKeys(v) : v));
        }
        return map;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(map));
    }
}
