/*
 * Describes a normalization layer by id, type and an optional group count, with value-based
 * equality, hashing and text over all three.
 */
package altair.dnn.convert.memcalc.api.layers;

import java.util.Objects;

public class JLayerNormLayer extends JLayer {
    private final Integer numOfGroups;

    public JLayerNormLayer(String layerId, String layerType, Integer numOfGroups) {
        super(layerId, layerType);
        this.numOfGroups = numOfGroups;
    }

    public Integer getNumOfGroups() {
        return numOfGroups;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        JLayerNormLayer that = (JLayerNormLayer) o;
        // The getClass comparison means a subclass instance never equals this one, and a null
        // group count matches only another null.
        return Objects.equals(numOfGroups, that.numOfGroups);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), numOfGroups);
    }

    @Override
    public String toString() {
        return "JLayerNormLayer{" +
            super.toString() +
            "numOfGroups=" + numOfGroups +
            '}';
    }
}
