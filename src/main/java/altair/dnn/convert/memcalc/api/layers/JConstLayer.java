package altair.dnn.convert.memcalc.api.layers;

import java.util.List;
import java.util.Objects;

/**
 * special layer used for input layers, which returns tensor with output size, but which input buffer can be ignored -
 * it can be the same buffers as for layers to which it connects
 */
public class JConstLayer extends JLayer {

    /**
     * The caller's list is stored as passed in, so changes the caller makes later affect equals,
     * hashCode and toString.
     */
    private final List<JLayer> targetLayers;

    /**
     *
     * @param layerId value which can be used to identify the layer - must be unique
     * @param layerType value which can be used to identify the layer type
     * @param targetLayers list of layers to which this constant is connected
     */
    public JConstLayer(String layerId, String layerType, List<JLayer> targetLayers) {
        super(layerId, layerType);
        this.targetLayers = targetLayers;
    }

    public List<JLayer> getTargetLayers() {
        return targetLayers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        JConstLayer that = (JConstLayer) o;
        // List equality compares targets in order and uses each target's own equals, so the same
        // targets in another order are unequal.
        return Objects.equals(targetLayers, that.targetLayers);
    }

    @Override
    public int hashCode() {
        // The hash walks every target's hashCode, so its cost grows with the size of the target
        // list.
        return Objects.hash(super.hashCode(), targetLayers);
    }

    @Override
    public String toString() {
        return "JConstLayer{" +
            super.toString() +
            "targetLayers=" + targetLayers +
            '}';
    }
}
