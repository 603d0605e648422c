/*
 * Makes each test start like a fresh app process. Before a test it nulls the static singletons of
 * androidx.startup's AppInitializer and WorkManagerImpl in the sandbox's class loader. It turns on
 * content-provider installation for the test's setup and always turns it off again afterwards.
 */
package com.welderex.films;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts each test's app as a device starts it in a new process. Robolectric keeps a sandbox's
 * static fields from test to test, so the singletons that androidx.startup and WorkManager fill are
 * dropped first; and it creates the manifest's content providers (androidx.startup's among them)
 * before Application.onCreate only when its test environment is told to, which this runner does.
 */
public class AppProcessRunner extends RobolectricTestRunner {
    public AppProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Classes are loaded through the sandbox's loader. The same names loaded by the test's own
        // loader would be separate classes whose statics the app never reads.
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        clear(loader.loadClass("androidx.startup.AppInitializer"), "sInstance");
        clear(loader.loadClass("androidx.work.impl.WorkManagerImpl"), "sDelegatedInstance", "sDefaultInstance");
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        // The method is found by reflection on the environment's runtime class. If it were
        // missing, getMethod would throw and the test would fail before it runs.
        Method install = environment.getClass().getMethod("setInstallContentProviders", boolean.class);
        install.invoke(environment, true);
        try {
            // The flag must already be true here, because the application and its providers are
            // set up inside this call.
            super.beforeTest(sandbox, method, bootstrappedMethod);
        } finally {
            install.invoke(environment, false); // the sandbox is shared with other test classes
        }
    }

    /**
     * Sets each named static field to null. A misspelled name throws NoSuchFieldException, and an
     * instance field would throw on set(null, ...).
     */
    private static void clear(Class<?> owner, String... fields) throws ReflectiveOperationException {
        for (String name : fields) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
