package com.dalmevik.android.vampirediaries;

import com.ellaza.asyncrequest.ExecutionContext;
import com.talbetec.android.core.image.ImageLoader;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

/**
 * Robolectric keeps the app's static fields between tests in one JVM, and
 * ExecutionContext.setAppContext refuses a second application. This runner clears that field in
 * the sandbox before each test's TVDApp is created. The backend stand-in runs outside the sandbox,
 * so that one server serves every test.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin.backend")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        field(sandbox.bootstrappedClass(ExecutionContext.class), "APP_CONTEXT").set(null, null);
        // Image loads still running when a test ends never report back (the looper is reset), so
        // the loader would keep their pool slots and waiting lists: it starts afresh instead.
        Class<?> loader = sandbox.bootstrappedClass(ImageLoader.class);
        field(loader, "INSTANCE").set(null, null);
        ((Map<?, ?>) field(loader, "mCallbacksMap").get(null)).clear();
        Object pool = field(loader, "REQUEST_POOL").get(null);
        field(pool.getClass(), "mCurRequestNum").set(pool, 0);
        ((Collection<?>) field(pool.getClass(), "mPool").get(pool)).clear();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
