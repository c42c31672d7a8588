package com.browserstack.example;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Stands in for the device: runs an Espresso test under Robolectric, with the project's classes
 * outside the sandbox, as a device has one class loader.
 */
public class DeviceRunner extends RobolectricTestRunner {

    /**
     * @param testClass Test class to run
     */
    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.browserstack.")
            .build();
    }
}
