// Stand-in for GuicedEE 2's GuiceContext (Maven Central serves only GuicedEE 1.x).
package com.guicedee.guicedinjection;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Stage;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import io.vertx.core.Future;
import io.vertx.core.Promise;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Builds one Google Guice injector, once, from every com.google.inject.Module listed for
 * java.util.ServiceLoader plus the default ObjectMapper binding.
 */
public class GuiceContext implements IGuiceContext
{
	public static final Set<String> registerModuleForScanning = new LinkedHashSet<>();
	public static final Set<String> registeredModules = new LinkedHashSet<>();

	private static final GuiceContext instance = new GuiceContext();

	private final Promise<Boolean> loadingFinished = Promise.promise();
	private Injector injector;

	public static GuiceContext instance()
	{
		return instance;
	}

	@Override
	public synchronized Injector inject()
	{
		if (injector == null)
		{
			List<Module> modules = new ArrayList<>();
			ServiceLoader.load(Module.class).forEach(modules::add);
			modules.add(new AbstractModule()
			{
				@Override
				protected void configure()
				{
					bind(ObjectBinderKeys.DefaultObjectMapper).toInstance(new ObjectMapper()
							.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false));
				}
			});
			// DEVELOPMENT keeps singletons lazy, so no provider runs before it is first asked for.
			injector = Guice.createInjector(Stage.DEVELOPMENT, modules);
			loadingFinished.complete(true);
		}
		return injector;
	}

	@Override
	public Future<Boolean> getLoadingFinished()
	{
		return loadingFinished.future();
	}
}
