// Stand-in for GuicedEE 2's IGuiceContext (Maven Central serves only GuicedEE 1.x).
package com.guicedee.client;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.guicedee.guicedinjection.GuiceContext;
import io.vertx.core.Future;

/**
 * Entry point to the one Guice injector; any get builds it on first use.
 */
public interface IGuiceContext
{
	static IGuiceContext instance()
	{
		return GuiceContext.instance();
	}

	static <T> T get(Class<T> type)
	{
		return instance().inject().getInstance(type);
	}

	static <T> T get(Key<T> key)
	{
		return instance().inject().getInstance(key);
	}

	/**
	 * Keeps the module name; the injector is built from the ServiceLoader list whatever is registered.
	 */
	static void registerModule(String moduleName)
	{
		GuiceContext.registeredModules.add(moduleName);
	}

	Injector inject();

	Future<Boolean> getLoadingFinished();
}
