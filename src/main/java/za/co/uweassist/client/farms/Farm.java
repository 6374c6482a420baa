package za.co.uweassist.client.farms;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import za.co.uweassist.client.packshed.PackingShed;

/**
 * A farm and its packing sheds, stored in the database and read from an uploaded farm state JSON file.
 */
@Entity
@Getter
@Setter
public class Farm<J extends Farm<J>> {

    @Id
    private UUID id;

    private String name;

    @OneToMany(mappedBy = "farm", cascade = CascadeType.ALL, targetEntity = PackingShed.class)
    @OrderBy("name")
    private List<PackingShed<?>> packingSheds = new ArrayList<>();
}
