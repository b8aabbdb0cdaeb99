/*
 * Gets the JDK's fully privileged lookup through sun.misc.Unsafe. It then uses that lookup to call
 * Module's internal implAddOpensToAllUnnamed for every package of every module in the boot layer.
 * Everything runs reflectively; on Java 8 patch returns at once, and any failure is logged, not
 * thrown.
 */
package pl.dorrania.bootstrap.utils.fx;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.utils.JavaVersion;

/**
 * Opens the packages of the JDK's modules to the class path, as --add-opens would. Java 9 APIs are
 * reached by reflection, since the code is built for Java 8.
 */
public class AccessPatcher {
    public static synchronized void patch() {
        // Java 8 has no modules, so there is nothing to open.
        if (JavaVersion.get() < 9) return;
        try {
            MethodHandles.Lookup lookup = getTrustedLookup();
            Class<?> moduleClass = Class.forName("java.lang.Module");
            MethodHandle addOpens = lookup.findVirtual(moduleClass, "implAddOpensToAllUnnamed",
                    MethodType.methodType(void.class, String.class));
            Method getPackages = moduleClass.getMethod("getPackages");
            Class<?> layerClass = Class.forName("java.lang.ModuleLayer");
            Object bootLayer = layerClass.getMethod("boot").invoke(null);
            for (Object module : (Set<?>) layerClass.getMethod("modules").invoke(bootLayer)) {
                for (Object packageName : (Set<?>) getPackages.invoke(module)) {
                    // Opening a package to all unnamed modules makes it reflectively open to
                    // class-path code.
                    addOpens.invoke(module, (String) packageName);
                }
            }
        } catch (Throwable t) {
            Log.error("Unable to open the JDK modules", t);
        }
    }

    /**
     * The lookup that the JDK itself uses, which may reach any member.
     */
    private static MethodHandles.Lookup getTrustedLookup() throws Exception {
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        // Allowed because sun.misc stays open in the jdk.unsupported module.
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        Field implLookup = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
        // IMPL_LOOKUP is read through Unsafe by base and offset, so no access check applies to the
        // private static field.
        Object base = unsafeClass.getMethod("staticFieldBase", Field.class).invoke(unsafe, implLookup);
        long offset = (Long) unsafeClass.getMethod("staticFieldOffset", Field.class).invoke(unsafe, implLookup);
        return (MethodHandles.Lookup) unsafeClass.getMethod("getObject", Object.class, long.class).invoke(unsafe, base, offset);
    }
}
