// The mixin part of the stand-in game's loader (not Mixin's or Fabric's code): it reads a mixin config and, in
// place of weaving the handlers into the game's classes, keeps them for the stand-in target methods to run.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class Mixins {
    /** A handler: at HEAD or RETURN; argument is the index of the argument a variable modifier replaces, else -1. */
    private record Handler(Object mixin, Method method, String at, boolean cancellable, int argument) {}

    private static final Map<String, List<Handler>> HANDLERS = new HashMap<>();

    private Mixins() {}

    /** Takes in the handlers of each mixin that the config names; one whose target method is missing stops the start. */
    static void apply(JsonObject config) throws Exception {
        String pkg = config.get("package").getAsString();
        for (String side : new String[] {"mixins", "client"}) {
            if (!config.has(side)) continue;
            for (JsonElement name : config.getAsJsonArray(side)) {
                Class<?> mixinClass = Class.forName(pkg + "." + name.getAsString());
                Object mixin = mixinClass.getDeclaredConstructor().newInstance();
                for (Class<?> target : targets(mixinClass)) {
                    for (Method m : mixinClass.getDeclaredMethods()) take(mixin, m, target);
                }
            }
        }
    }

    private static void take(Object mixin, Method m, Class<?> target) {
        Inject inject = m.getAnnotation(Inject.class);
        ModifyVariable modify = m.getAnnotation(ModifyVariable.class);
        if (inject == null && modify == null) return;
        String at = inject != null ? inject.at()[0].value() : modify.at().value();
        if (!at.equals("HEAD") && !at.equals("RETURN")) throw new IllegalStateException("@At(\"" + at + "\") is not supported: " + m);
        for (String selector : inject != null ? inject.method() : modify.method()) {
            String name = selector.contains("(") ? selector.substring(0, selector.indexOf('(')) : selector;
            Method found = null;
            for (Method candidate : target.getDeclaredMethods()) {
                if (candidate.getName().equals(name) && (name.equals(selector) || selector.equals(name + Type.getMethodDescriptor(candidate)))) {
                    found = candidate;
                }
            }
            if (found == null) throw new IllegalStateException("Mixin " + m + ": no target " + selector + " in " + target.getName());
            int argument = -1;
            if (modify != null) argument = List.of(found.getParameterTypes()).indexOf(m.getReturnType());
            m.setAccessible(true);
            HANDLERS.computeIfAbsent(target.getName() + "#" + name, k -> new ArrayList<>())
                    .add(new Handler(mixin, m, at, inject != null && inject.cancellable(), argument));
        }
    }

    /** The classes that the mixin's @Mixin names, read from its class file: @Mixin isn't kept at run time. */
    private static List<Class<?>> targets(Class<?> mixinClass) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = mixinClass.getResourceAsStream(mixinClass.getSimpleName() + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<Class<?>> targets = new ArrayList<>();
        for (AnnotationNode a : node.invisibleAnnotations) {
            if (!a.desc.equals(Type.getDescriptor(Mixin.class))) continue;
            for (int i = 0; i < a.values.size(); i += 2) {
                if (!a.values.get(i).equals("value")) continue;
                for (Object t : (List<?>) a.values.get(i + 1)) targets.add(Class.forName(((Type) t).getClassName()));
            }
        }
        return targets;
    }

    private static List<Handler> handlers(Class<?> target, String method, String at) {
        return HANDLERS.getOrDefault(target.getName() + "#" + method, List.of()).stream().filter(h -> h.at.equals(at)).toList();
    }

    /** Runs the HEAD handlers of target's method: an injection may cancel it, a modifier replaces its argument in args. */
    public static CallbackInfo head(Class<?> target, String method, Object... args) {
        for (Handler h : handlers(target, method, "HEAD")) {
            if (h.argument >= 0) {
                args[h.argument] = call(h, args[h.argument]);
                continue;
            }
            CallbackInfo ci = new CallbackInfo(method, h.cancellable);
            call(h, with(args, ci));
            if (ci.isCancelled()) return ci;
        }
        return new CallbackInfo(method, false);
    }

    /** Runs the RETURN handlers of target's method on its return value, and gives back the value they leave. */
    public static <R> R atReturn(Class<?> target, String method, R value, Object... args) {
        for (Handler h : handlers(target, method, "RETURN")) {
            CallbackInfoReturnable<R> cir = new CallbackInfoReturnable<>(method, h.cancellable, value);
            call(h, with(args, cir));
            value = cir.getReturnValue();
        }
        return value;
    }

    private static Object[] with(Object[] args, Object last) {
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = last;
        return all;
    }

    private static Object call(Handler h, Object... args) {
        try {
            return h.method.invoke(h.mixin, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
