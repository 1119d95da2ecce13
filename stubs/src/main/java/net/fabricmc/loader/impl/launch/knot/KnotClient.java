// Stand-in for Fabric's client launcher: reads each fabric.mod.json on the classpath, creates the game,
// loads the mods' translations, calls the main entrypoints, then the client ones, hands the
// jei_mod_plugin ones to the JEI stand-in and runs the game. It applies no mixins.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.gui.overlay.IngredientListOverlay;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class KnotClient {
    public static void main(String[] args) throws Exception {
        // Arguments are ignored and the game directory is always run, while Fabric's launcher
        // passes its arguments to the game, which reads the directory from them.
        start(new File("run")).run();
    }

    public static Minecraft start(File gameDirectory) throws Exception {
        Minecraft client = new Minecraft(gameDirectory);
        ClassLoader loader = KnotClient.class.getClassLoader();
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                mods.add(mod);
                InputStream lang = loader.getResourceAsStream("assets/" + mod.get("id").getAsString() + "/lang/en_us.json");
                if (lang != null) {
                    try (lang) {
                        JsonParser.parseReader(new InputStreamReader(lang, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()
                            .forEach(entry -> Component.TRANSLATIONS.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            }
        }
        for (ModInitializer entrypoint : entrypoints(mods, "main", ModInitializer.class)) {
            entrypoint.onInitialize();
        }
        for (ClientModInitializer entrypoint : entrypoints(mods, "client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
        IngredientListOverlay.start(entrypoints(mods, "jei_mod_plugin", IModPlugin.class));
        return client;
    }

    private static <T> List<T> entrypoints(List<JsonObject> mods, String name, Class<T> type) throws Exception {
        List<T> instances = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            JsonArray classes = entrypoints == null ? null : entrypoints.getAsJsonArray(name);
            for (JsonElement className : classes == null ? new JsonArray() : classes) {
                // Each entry must be a plain class name with a no-argument constructor, while
                // Fabric also accepts objects naming an adapter, and field or method references.
                instances.add(type.cast(Class.forName(className.getAsString()).getDeclaredConstructor().newInstance()));
            }
        }
        return instances;
    }
}
