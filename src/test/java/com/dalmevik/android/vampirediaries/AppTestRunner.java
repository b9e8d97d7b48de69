package com.dalmevik.android.vampirediaries;

import com.ellaza.asyncrequest.ExecutionContext;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin.backend")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Field appContext = sandbox.bootstrappedClass(ExecutionContext.class).getDeclaredField("APP_CONTEXT");
        appContext.setAccessible(true);
        appContext.set(null, null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
