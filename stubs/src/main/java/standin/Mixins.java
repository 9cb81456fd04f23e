/*
 * Stand-in for the Mixin runtime: instead of weaving bytecode, the stand-in targets call run(), which
 * calls the handlers of the mixins registered for them. Only what the mod uses is done: @Inject
 * handlers at HEAD, with the method's arguments and a CallbackInfoReturnable, then the method's
 * body, then @ModifyReturnValue handlers at RETURN. One mixin object serves one target object.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class Mixins {
    private static final Map<Class<?>, List<Class<?>>> byTarget = new ConcurrentHashMap<>();
    private static final Map<Object, List<Object>> applied = Collections.synchronizedMap(new WeakHashMap<>());

    /** Registers the client mixins that the named mixins json on the classpath lists, each for the targets of its @Mixin. */
    public static void load(String configName) throws Exception {
        ClassLoader loader = Mixins.class.getClassLoader();
        JsonObject config = JsonParser.parseReader(new InputStreamReader(loader.getResourceAsStream(configName), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement name : config.getAsJsonArray("client")) {
            String className = config.get("package").getAsString() + "." + name.getAsString();
            ClassNode node = new ClassNode();
            // @Mixin is kept in the class file only, so it is read from there.
            try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            }
            Class<?> mixin = Class.forName(className);
            if (Modifier.isAbstract(mixin.getModifiers())) mixin = concrete(mixin);
            for (AnnotationNode annotation : node.invisibleAnnotations) {
                if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
                for (Object target : (List<?>) annotation.values.get(annotation.values.indexOf("value") + 1)) {
                    byTarget.computeIfAbsent(Class.forName(((Type) target).getClassName()), t -> new ArrayList<>()).add(mixin);
                }
            }
        }
    }

    /** A subclass with a no-argument constructor, so that an abstract mixin can be made. */
    private static Class<?> concrete(Class<?> mixin) throws IllegalAccessException {
        String superName = Type.getInternalName(mixin);
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, superName + "$Applied", null, superName, null);
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(1, 1);
        writer.visitEnd();
        return MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(writer.toByteArray());
    }

    /** Runs a target method: its HEAD injections, its body, then its return value through each modifier. */
    @SuppressWarnings("unchecked")
    public static <T> T run(Object target, String method, Supplier<T> body, Object... args) {
        try {
            List<Object> mixins = applied.get(target);
            if (mixins == null) {
                mixins = new ArrayList<>();
                for (Class<?> mixin : byTarget.getOrDefault(target.getClass(), List.of())) mixins.add(mixin.getDeclaredConstructor().newInstance());
                applied.put(target, mixins);
            }
            Object[] withCallback = Arrays.copyOf(args, args.length + 1);
            withCallback[args.length] = new CallbackInfoReturnable<T>(method, false);
            for (Object mixin : mixins) {
                for (Method handler : mixin.getClass().getMethods()) {
                    Inject inject = handler.getAnnotation(Inject.class);
                    if (inject != null && Arrays.asList(inject.method()).contains(method)) handler.invoke(mixin, withCallback);
                }
            }
            T result = body.get();
            for (Object mixin : mixins) {
                for (Method handler : mixin.getClass().getMethods()) {
                    ModifyReturnValue modify = handler.getAnnotation(ModifyReturnValue.class);
                    if (modify != null && Arrays.asList(modify.method()).contains(method)) result = (T) handler.invoke(mixin, result);
                }
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
