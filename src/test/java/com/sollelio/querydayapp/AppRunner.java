package com.sollelio.querydayapp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.ReplacementServer;

/**
 * Robolectric runner that starts the server replacement before any Application is created (so
 * the "queryday.server" setting is there when MyApplication.onCreate reads it), and keeps the
 * server's classes out of the sandbox so tests and the server share one instance.
 */
public class AppRunner extends RobolectricTestRunner {

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		ReplacementServer.get();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The class as well: configurations that are equal share a sandbox, and their equality ignores
		// packages, so a plain Robolectric test run first would otherwise lend its sandbox (with a
		// server of its own) to these tests.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("server.")
				.doNotAcquireClass("server.ReplacementServer").build();
	}
}
