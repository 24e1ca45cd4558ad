// Stand-in for Minecraft (the host, not served): values by id, and a default for unknown ids.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final Supplier<T> defaultValue;

    public Registry(Supplier<T> defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void register(Identifier id, T value) {
        byId.put(id, value);
        byValue.put(value, id);
    }

    public T getValue(Identifier id) {
        // Asking for the default first makes sure the values are registered.
        T fallback = defaultValue.get();
        return byId.getOrDefault(id, fallback);
    }

    public Identifier getKey(T value) {
        return byValue.get(value);
    }
}
