package altair.dnn.convert.memcalc.api.layers;

import java.util.Objects;

/**
 * Base of the layer hierarchy; equality and hashing use only id and type, and subclasses add their
 * own fields on top.
 */
public class JLayer {
    /**
     * layerId is expected to be a unique value in the JSON graph representation that is analyzed
     */
    private final String layerId;

    /**
     * Layer type might be one of some predefined values or any unique value
     */
    private final String layerType;

    public JLayer(String layerId, String layerType) {
        this.layerId = layerId;
        this.layerType = layerType;
    }

    public String getLayerId() {
        return layerId;
    }

    public String getLayerType() {
        return layerType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so a base layer and a subclass with the same id and type are never
        // equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JLayer jLayer = (JLayer)o;
        return Objects.equals(layerId, jLayer.layerId) &&
            Objects.equals(layerType, jLayer.layerType);
    }

    @Override
    public int hashCode() {
        // Subclasses fold this value into their own hash instead of replacing it.
        return Objects.hash(layerId, layerType);
    }

    @Override
    public String toString() {
        return "JLayer{" +
            "layerId='" + layerId + '\'' +
            ", layerType='" + layerType + '\'' +
            '}';
    }
}
