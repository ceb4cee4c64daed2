/*
 * Describes a bilinear resize layer by id, type and one boolean sampling flag, with value-based
 * equality, hashing and text over all three.
 */
package altair.dnn.convert.memcalc.api.layers;

import java.util.Objects;

public class JResizeBilinearLayer extends JLayer {

    private final boolean halfPixelCenters;

    public JResizeBilinearLayer(String layerId, String layerType, boolean halfPixelCenters) {
        super(layerId, layerType);
        this.halfPixelCenters = halfPixelCenters;
    }

    public boolean isHalfPixelCenters() {
        return halfPixelCenters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        JResizeBilinearLayer that = (JResizeBilinearLayer) o;
        // Two layers that differ only in this flag are unequal, so they stay separate keys in a
        // hash map.
        return halfPixelCenters == that.halfPixelCenters;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), halfPixelCenters);
    }

    @Override
    public String toString() {
        return "JResizeBilinearLayer{" +
            super.toString() +
            "halfPixelCenters=" + halfPixelCenters +
            '}';
    }
}
