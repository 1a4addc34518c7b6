/* Stand-in for NeoForge's RegisterEvent: posted on the mod bus once per registry to fill it. */
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    public <T> void register(Registry<T> target, ResourceLocation id, Supplier<T> value) {
        target.register(id, value.get());
    }

    public Registry<?> getRegistry() {
        return registry;
    }
}
