/* Stand-in for MidnightLib's MidnightConfig: a settings class's @Entry static fields, kept in <config dir>/<modid>.json. */
package eu.midnightdust.lib.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class MidnightConfig {
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Entry {
    }

    /** Loads the entries from the file where it exists; writes it with the current values where it is missing. */
    public static void init(String modid, Class<? extends MidnightConfig> config) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Path file = FabricLoader.getInstance().getConfigDir().resolve(modid + ".json");
        try {
            JsonObject json = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
            for (Field field : config.getFields()) {
                if (!field.isAnnotationPresent(Entry.class)) continue;
                if (json.has(field.getName())) field.set(null, gson.fromJson(json.get(field.getName()), field.getGenericType()));
                else json.add(field.getName(), gson.toJsonTree(field.get(null)));
            }
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, gson.toJson(json));
            }
        } catch (Exception e) {
            // A file that cannot be read or parsed throws here; MidnightLib instead writes the
            // current values over it.
            throw new IllegalStateException("Could not load " + file, e);
        }
    }
}
