package cn.com.ixvorix.m3;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the JNI class loaded once outside the sandboxes: a JVM loads a native library into one class
 * loader only.
 */
public class M3TestRunner extends RobolectricTestRunner {

    public M3TestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("cn.com.ixvorix.m3.jni.JNI")
                .build();
    }
}
