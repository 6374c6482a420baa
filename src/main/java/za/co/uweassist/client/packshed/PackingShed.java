/*
 * Maps a packing shed row: a generated UUID key, a lazy link back to its farm, and its servers.
 * Every persistence operation on the shed cascades to the servers, and they load ordered by server
 * number.
 */
package za.co.uweassist.client.packshed;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Server;

/**
 * A packing shed of a farm and the grader servers it runs.
 */
@Entity
@Getter
@Setter
public class PackingShed<J extends PackingShed<J>> {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @JsonIgnore
    private UUID id;

    private String name;

    /**
     * This is the owning side of Farm.packingSheds, which names it in mappedBy, so the shed's farm
     * key is written from this field and it must be set before a persist.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Farm.class)
    @JsonIgnore
    private Farm<?> farm;

    @OneToMany(mappedBy = "packingShed", cascade = CascadeType.ALL)
    @OrderBy("serverNumber")
    private List<Server> servers = new ArrayList<>();
}
