/*
 * Adds an axis list to a layer's id and type. Equality first requires the same runtime class and
 * equal base fields through super.equals, then an equal list, so the same axes in another order
 * make a different layer; hashCode mixes the base hash with the list. The list is kept by
 * reference as passed.
 */
package altair.dnn.convert.memcalc.api.layers;

import java.util.List;
import java.util.Objects;

/**
 * Layer that works along several axes, such as a reduction over the listed dimensions.
 */
public class JAxesLayer extends JLayer {

    private final List<Integer> axes;

    public JAxesLayer(String layerId, String layerType, List<Integer> axes) {
        super(layerId, layerType);
        this.axes = axes;
    }

    public List<Integer> getAxes() {
        return axes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        JAxesLayer that = (JAxesLayer) o;
        return Objects.equals(axes, that.axes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), axes);
    }

    @Override
    public String toString() {
        return "JAxesLayer{" +
            super.toString() +
            "axes=" + axes +
            '}';
    }
}
