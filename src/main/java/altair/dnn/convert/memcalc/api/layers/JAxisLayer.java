/*
 * Describes a graph layer by its id and type plus one optional integer parameter, stored as given,
 * with equality, hashing and text built from all three, so instances can be compared or used as
 * keys.
 */
package altair.dnn.convert.memcalc.api.layers;

import java.util.Objects;

/**
 * Note that in this class the "axis" parameter might mean additional parameter for other layers.
 */
public class JAxisLayer extends JLayer {

    private final Integer axis;

    public JAxisLayer(String layerId, String layerType, Integer axis) {
        super(layerId, layerType);
        this.axis = axis;
    }

    public Integer getAxis() {
        return axis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        JAxisLayer that = (JAxisLayer) o;
        // A null axis equals only another null axis, since Objects.equals handles nulls.
        return Objects.equals(axis, that.axis);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), axis);
    }

    @Override
    public String toString() {
        return "JAxisLayer{" +
            super.toString() +
            "axis=" + axis +
            '}';
    }
}
