/*
 * Looks up, through reflection, Activity's token and main-thread fields and ActivityThread's stop
 * and relaunch methods. The results are kept in static fields next to a main-looper Handler, and
 * RecreationCallbacks reads them to post a stop. Each lookup succeeds or fails on its own.
 */
package compat;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

// Reflective handles for relaunching an activity below API 28. Loading the class runs every lookup;
// a failed lookup leaves null, and nothing here throws.
public final class RecreateReflection {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Must stay above the method fields. Static fields initialize in textual order and method()
     * reads threadClass, so placed later it would still be null, and every method lookup would
     * fail.
     */
    public static final Class<?> threadClass = threadClass();
    public static final Field tokenField = field("mToken");
    public static final Field threadField = field("mMainThread");
    /**
     * The stop method has a signature with a reason String, which RecreationCallbacks tries first,
     * and one without, used as the fallback.
     */
    public static final Method stopMethod = method("performStopActivity", IBinder.class, boolean.class, String.class);
    public static final Method stopMethodLegacy = method("performStopActivity", IBinder.class, boolean.class);
    public static final Method relaunchMethod = method("requestRelaunchActivity", IBinder.class, List.class,
            List.class, int.class, boolean.class, Configuration.class, Configuration.class, boolean.class, boolean.class);

    private static Class<?> threadClass() {
        // Catching Throwable means a missing class or a linkage error both yield null.
        try { return Class.forName("android.app.ActivityThread"); } catch (Throwable t) { return null; }
    }

    private static Field field(String name) {
        try {
            // getDeclaredField sees only fields declared on Activity itself, not inherited ones.
            Field f = Activity.class.getDeclaredField(name);
            // Lets later get calls read the field regardless of its access modifier.
            f.setAccessible(true);
            return f;
        } catch (Throwable t) { return null; }
    }

    private static Method method(String name, Class<?>... types) {
        try {
            // When threadClass is null this throws NullPointerException, which the catch turns
            // into null.
            Method m = threadClass.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m;
        } catch (Throwable t) { return null; }
    }
}
