// Part of the host stand-in (not host API): the mod loader. It finds the @Mod class, constructs it, registers
// every @EventBusSubscriber class and posts the mod-bus registration events.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Loader {
    private static ModContainer container;
    private static EventBus modBus;

    private Loader() {}

    public static ModContainer container() { return container; }

    /** Loads the mod once: construct, subscribe, register. */
    public static synchronized void load() {
        if (container != null) return;
        List<Class<?>> classes = scan();
        Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No @Mod class found"));
        container = new ModContainer(modClass.getAnnotation(Mod.class).value());
        modBus = new EventBus();
        try {
            // Only a constructor taking exactly an IEventBus and a ModContainer is accepted,
            // whereas FML also accepts mod constructors that take any subset of the mod bus, the
            // container and the Dist, including none.
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass.getName(), e);
        }
        for (Class<?> c : classes) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            // Only the mod id is compared, so the subscriber's dist setting is ignored and
            // client-only subscribers are registered as well; FML skips classes whose value
            // excludes the running side.
            if (s != null && s.modid().equals(container.getModId())) subscribe(c);
        }
        // One RegisterEvent is posted for the whole mod, whereas NeoForge posts a separate
        // RegisterEvent for each registry.
        modBus.post(new RegisterEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        EntityRenderDispatcher renderers = Minecraft.getInstance().getEntityRenderDispatcher();
        modBus.post(new RegisterRenderStateModifiersEvent(renderers.avatarModifiers));
        modBus.post(new EntityRenderersEvent.AddLayers(renderers.players));
    }

    private static void subscribe(Class<?> c) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent a = m.getAnnotation(SubscribeEvent.class);
            if (a == null || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
            Class<?> type = m.getParameterTypes()[0];
            m.setAccessible(true);
            EventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : (EventBus) NeoForge.EVENT_BUS;
            EventPriority priority = a.priority();
            bus.add(type, priority, e -> {
                try {
                    m.invoke(null, e);
                } catch (ReflectiveOperationException ex) {
                    Throwable t = ex.getCause() != null ? ex.getCause() : ex;
                    if (t instanceof RuntimeException r) throw r;
                    if (t instanceof Error err) throw err;
                    throw new IllegalStateException(t);
                }
            });
        }
    }

    /** Every class compiled beside the loader (the mod and the host share one class folder or jar). */
    private static List<Class<?>> scan() {
        List<Class<?>> out = new ArrayList<>();
        try {
            Path root = Path.of(Loader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    String rel = root.relativize(p).toString().replace('\\', '/');
                    if (!rel.endsWith(".class") || !rel.startsWith("com/")) continue;
                    try {
                        out.add(Class.forName(rel.substring(0, rel.length() - 6).replace('/', '.'), false, Loader.class.getClassLoader()));
                    } catch (ClassNotFoundException | LinkageError ignored) {
                        // not a loadable class
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
