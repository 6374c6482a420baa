package za.co.uweassist.server.services;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.guicedee.guicedinjection.properties.GlobalProperties;

import jakarta.persistence.Persistence;

import java.util.Map;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Binds IFarmService and provides the Mutiny.SessionFactory over PostgreSQL, built on first use.
 * Connection settings are read from UWE_DB_HOST, UWE_DB_PORT, UWE_DB_NAME, UWE_DB_USER and UWE_DB_PASSWORD
 * (system property, then environment variable), defaulting to localhost:5432 and uwe for the rest.
 */
public class FarmServicesModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(IFarmService.class).to(FarmService.class);
    }

    @Provides
    @Singleton
    Mutiny.SessionFactory sessionFactory() {
        String url = "jdbc:postgresql://" + GlobalProperties.getSystemPropertyOrEnvironment("UWE_DB_HOST", "localhost")
                + ":" + GlobalProperties.getSystemPropertyOrEnvironment("UWE_DB_PORT", "5432")
                + "/" + GlobalProperties.getSystemPropertyOrEnvironment("UWE_DB_NAME", "uwe");
        return Persistence.createEntityManagerFactory("farms", Map.of(
                        "jakarta.persistence.jdbc.url", url,
                        "jakarta.persistence.jdbc.user", GlobalProperties.getSystemPropertyOrEnvironment("UWE_DB_USER", "uwe"),
                        "jakarta.persistence.jdbc.password", GlobalProperties.getSystemPropertyOrEnvironment("UWE_DB_PASSWORD", "uwe")))
                .unwrap(Mutiny.SessionFactory.class);
    }
}
