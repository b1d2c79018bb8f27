// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

/** Entries a mod adds to a registry, created when the loader posts the RegisterEvent. */
public final class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registry, String namespace) {
        return new DeferredRegister<>(registry, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<I> factory) {
        DeferredHolder<T, I> holder = new DeferredHolder<>(Identifier.fromNamespaceAndPath(namespace, name));
        // A repeated name is not rejected as in NeoForge; it adds a second holder.
        entries.put(holder, factory);
        return holder;
    }

    public void register(IEventBus bus) {
        // Any RegisterEvent triggers this, with no check of which registry the event is for.
        bus.addListener(RegisterEvent.class, e -> {
            Registry<T> target = RegistryAccess.HOST.lookupOrThrow(registry);
            entries.forEach((holder, factory) -> set(holder, target, factory.get()));
        });
    }

    @SuppressWarnings("unchecked")
    private static <T, I extends T> void set(DeferredHolder<T, I> holder, Registry<T> target, Object value) {
        holder.value = (I) value;
        target.register(holder.getId(), holder.value);
    }
}
