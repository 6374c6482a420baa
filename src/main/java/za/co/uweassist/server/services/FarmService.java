/*
 * Loads farms for display and replaces one farm's stored rows with a new graph. getAllFarms fills
 * the session with sheds and their servers before it returns the farms. updateCache deletes child
 * rows before parent rows, then persists the given farm, and its sheds and servers cascade with
 * it.
 */
package za.co.uweassist.server.services;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.packshed.PackingShed;

/**
 * Farms, packing sheds and servers through Hibernate Reactive.
 */
public class FarmService implements IFarmService<FarmService> {

    /**
     * call runs the servers query for its effect only and passes the farm list on; the raw cast
     * only retypes List<Farm> as List<Farm<?>>.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Uni<List<Farm<?>>> getAllFarms(Mutiny.Session session) {
        // Two fetch joins, one collection each: the second fills the servers of the sheds the first loaded.
        return session.createSelectionQuery("select f from Farm f left join fetch f.packingSheds order by f.name", Farm.class)
                .getResultList()
                .call(farms -> session.createSelectionQuery("select s from PackingShed s left join fetch s.servers", PackingShed.class)
                        .getResultList())
                .map(farms -> (List) farms);
    }

    @Override
    public Uni<Void> updateCache(Mutiny.Session session, UUID farmId, Farm<?> farm, Object unused1, Object unused2) {
        // The farm and packingShed back-references are JsonIgnored, so an uploaded graph arrives
        // without them; setting them lets the owning sides write the foreign keys on persist.
        farm.setId(farmId);
        for (PackingShed<?> packingShed : farm.getPackingSheds()) {
            packingShed.setFarm(farm);
            for (Server server : packingShed.getServers()) {
                server.setPackingShed(packingShed);
            }
        }
        // Servers go first, then sheds, then the farm, so no delete leaves a row pointing at a
        // parent already removed.
        return session.createMutationQuery("delete from Server s where s.packingShed.id in (select p.id from PackingShed p where p.farm.id = :farmId)")
                .setParameter("farmId", farmId)
                .executeUpdate()
                .chain(() -> session.createMutationQuery("delete from PackingShed p where p.farm.id = :farmId")
                        .setParameter("farmId", farmId)
                        .executeUpdate())
                .chain(() -> session.createMutationQuery("delete from Farm f where f.id = :farmId")
                        .setParameter("farmId", farmId)
                        .executeUpdate())
                .chain(() -> session.persist(farm));
    }
}
