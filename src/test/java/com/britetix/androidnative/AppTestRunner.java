/*
 * Runs Robolectric tests with the default sandbox class loading, except that one package is
 * excluded.
 */
package com.britetix.androidnative;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * android-all carries old copies of some org.apache.http classes, which break HttpClient 4.5 inside
 * Robolectric's sandbox; org.apache.http is left to the normal class path, where HttpClient comes first.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The builder starts from the standard configuration for this test method and adds only
		// the exclusion. Classes in that package are therefore loaded by the parent class loader
		// instead of being instrumented in the sandbox.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
