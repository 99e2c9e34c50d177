package norroren.com.example;

import norroren.com.stubs.Backend;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the example host app under Robolectric with the local backend replacement (stubs/) started
 * first, on 127.0.0.1, and the SDK pointed at it. The backend lives outside the Android sandbox, so
 * one instance serves the whole run.
 */
public class HostAppRunner extends RobolectricTestRunner {
    public HostAppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            Backend.shared().useForSdk();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("norroren.com.stubs")
                .build();
    }
}
