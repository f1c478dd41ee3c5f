/*
 * Runs tests under Robolectric with one change to class loading. createClassLoaderConfig copies
 * the default configuration and marks org.apache.http as not acquired, so those classes are loaded
 * from the test classpath and Robolectric neither instruments nor replaces them.
 */
package com.ck.android.app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with org.apache.http taken whole from httpclient 4.x (listed before
 * android-all in the pom), not from the few classes of it in Android's runtime jar: that jar's
 * SSLSocketFactory does not fit httpclient 4.x, so InternetSend's https requests through
 * DefaultHttpClient would fail before they connect. On a phone the platform's own Apache HTTP
 * client serves them.
 */
public class ApacheHttpRunner extends RobolectricTestRunner {

	public ApacheHttpRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The trailing dot limits the match to that package and its sub-packages.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
