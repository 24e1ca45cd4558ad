// Stand-in for Minecraft (the host, not served): a block state property with named values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public final class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    public Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    /**
     * Names a value by toString here; Minecraft's enum properties use each value's serialized name
     * instead.
     */
    public String getName(T value) {
        return value.toString();
    }

    public List<T> getPossibleValues() {
        return values;
    }

    public Optional<T> getValue(String valueName) {
        return values.stream().filter(value -> getName(value).equals(valueName)).findFirst();
    }
}
