/*
 * Checks that farms built from JSON and stored through the injected farm service load back from
 * the database with their sheds, servers and server properties. upload fills the FARM template,
 * deserializes it with the injected ObjectMapper and stores it in a transaction, and loadFarms
 * reads every farm in its own session. The tables are emptied first, then one farm is stored,
 * stored again under the same id, and a second farm is added. The test expects sheds, servers and
 * farms to come back sorted, whatever order the JSON gives them in.
 */
package za.co.uweassist.server.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import java.util.List;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;
import org.junit.jupiter.api.Test;

import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Farm upload and load through the injector and PostgreSQL, as Grader Management does them.
 */
class FarmServiceTest {

    /**
     * The three placeholders are the id, the name, and extra JSON appended after Shed A. Sheds
     * come in as B then A, and Shed A's servers as 4 then 1, so the loaded order shows sorting.
     */
    private static final String FARM = """
            {"id": "%s", "name": "%s", "packingSheds": [
              {"name": "Shed B", "servers": [{"serverNumber": 2, "comPort": 3,
                "properties": {"generalMessageDelay": 500, "generalMessageRetry": 3.0, "generalMessageTimeout": 800}}]},
              {"name": "Shed A", "servers": [{"serverNumber": 4, "comPort": 5}, {"serverNumber": 1, "comPort": 1}]}%s]}
            """;

    private final Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
    private final IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
    private final ObjectMapper mapper = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);

    @Test
    void storesReplacesAndLoadsFarms() throws Exception {
        // Each delete is chained after the previous one in a single transaction, and await blocks
        // until all three have completed.
        sessionFactory.withTransaction(s -> s.createMutationQuery("delete from Server").executeUpdate()
                .chain(() -> s.createMutationQuery("delete from PackingShed").executeUpdate())
                .chain(() -> s.createMutationQuery("delete from Farm").executeUpdate())).await().indefinitely();
        assertEquals(0, loadFarms().size());

        UUID id = UUID.randomUUID();
        upload(id, "Berry Farm", "");
        Farm<?> farm = loadFarms().get(0);
        assertEquals(id, farm.getId());
        assertEquals("Berry Farm", farm.getName());
        List<PackingShed<?>> sheds = farm.getPackingSheds();
        // Sorted by name, even though the JSON lists Shed B first.
        assertEquals(List.of("Shed A", "Shed B"), sheds.stream().map(PackingShed::getName).toList());
        assertEquals(List.of(1, 4), sheds.get(0).getServers().stream().map(Server::getServerNumber).toList());
        Server server = sheds.get(1).getServers().get(0);
        assertEquals(List.of(3, 500, 3.0, 800), List.of(server.getComPort(), server.getProperties().getGeneralMessageDelay(),
                server.getProperties().getGeneralMessageRetry(), server.getProperties().getGeneralMessageTimeout()));

        // The same id with a new name and an extra Shed C must update the farm in place; Shed A
        // still has two servers, not duplicates.
        upload(id, "Renamed Farm", ", {\"name\": \"Shed C\", \"servers\": []}");
        farm = loadFarms().get(0);
        assertEquals("Renamed Farm", farm.getName());
        assertEquals(List.of("Shed A", "Shed B", "Shed C"), farm.getPackingSheds().stream().map(PackingShed::getName).toList());
        assertEquals(2, farm.getPackingSheds().get(0).getServers().size());

        upload(UUID.randomUUID(), "Another Farm", "");
        // Two farms, sorted by name.
        assertEquals(List.of("Another Farm", "Renamed Farm"), loadFarms().stream().map(Farm::getName).toList());
    }

    private void upload(UUID id, String name, String extraShed) throws Exception {
        Farm<?> farm = mapper.readValue(FARM.formatted(id, name, extraShed).getBytes(), Farm.class);
        // The service call runs inside withTransaction, and the test blocks until it commits or
        // fails.
        sessionFactory.withTransaction((session, tx) -> farmService.updateCache(session, farm.getId(), farm, null, null))
                .await().indefinitely();
    }

    private List<Farm<?>> loadFarms() {
        // eventually closes the session after getAllFarms, whether it succeeds or fails.
        return sessionFactory.openSession()
                .chain(session -> farmService.getAllFarms(session).eventually(session::close))
                .await().indefinitely();
    }
}
