/*
 * Holds one grader's number together with five pack instruction slots numbered 1 to 5 and a
 * separate waste slot numbered 6, every slot starting at a berry weight of 0.0. Weight totals are
 * read back from those slots, with the pack total and the waste figure kept apart.
 */
package za.co.seltavia.bundle.model;

import java.util.ArrayList;
import java.util.List;

public class Grader {

    private int number;
    private List<PackInstruction> packInstructions;
    private PackInstruction wasteInstruction;

    public Grader(int number) {
        this.number = number;
        this.packInstructions = new ArrayList<>();
        // Initialize 5 pack instruction slots (1-5)
        for (int i = 1; i <= 5; i++) {
            this.packInstructions.add(new PackInstruction(i, 0.0));
        }
        this.wasteInstruction = new PackInstruction(6, 0.0);
    }

    public int getNumber() {
        return number;
    }

    public List<PackInstruction> getPackInstructions() {
        return packInstructions;
    }

    public PackInstruction getWasteInstruction() {
        return wasteInstruction;
    }

    /**
     * Sums only the five pack slots and leaves the waste slot out, so pack weights 1.0, 2.0, 0, 0,
     * 0 with waste 3.0 give 3.0 here and 3.0 from getWasteKiloKg.
     */
    public double getTotalKiloKg() {
        double total = 0.0;
        for (PackInstruction pi : packInstructions) {
            total += pi.getBerryWeight();
        }
        return total;
    }

    public double getWasteKiloKg() {
        return wasteInstruction.getBerryWeight();
    }
}
