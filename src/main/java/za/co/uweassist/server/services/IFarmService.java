package za.co.uweassist.server.services;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.uweassist.client.farms.Farm;

/**
 * Reads and stores farms with their packing sheds and servers.
 */
public interface IFarmService<J extends IFarmService<J>> {

    /**
     * @return every farm with its packing sheds and their servers loaded, readable after the session is closed
     */
    Uni<List<Farm<?>>> getAllFarms(Mutiny.Session session);

    /**
     * Stores the farm, its packing sheds and servers under the given id, replacing what was stored for that id.
     * Run it inside a transaction.
     *
     * @param unused1 not used
     * @param unused2 not used
     */
    Uni<Void> updateCache(Mutiny.Session session, UUID farmId, Farm<?> farm, Object unused1, Object unused2);
}
