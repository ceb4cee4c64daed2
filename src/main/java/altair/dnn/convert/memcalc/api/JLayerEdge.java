/*
 * Immutable edge between two layers inside one fln, with each end given by layer id and index;
 * JFlnDesc holds a list of these as its inner edges. Equality and hashing use all four fields.
 */
package altair.dnn.convert.memcalc.api;

import java.util.Objects;

public class JLayerEdge {
    private final String sourceLayerId;
    private final int sourceLayerIndex;
    private final String targetayerId;
    private final int targetLayerIndex;

    /**
     * Stored as given; null ids are accepted here but make equals throw.
     */
    public JLayerEdge(String sourceLayerId, int sourceLayerIndex, String targetayerId, int targetLayerIndex) {
        this.sourceLayerId = sourceLayerId;
        this.sourceLayerIndex = sourceLayerIndex;
        this.targetayerId = targetayerId;
        this.targetLayerIndex = targetLayerIndex;
    }

    public String getSourceLayerId() {
        return sourceLayerId;
    }

    public int getSourceLayerIndex() {
        return sourceLayerIndex;
    }

    public String getTargetayerId() {
        return targetayerId;
    }

    public int getTargetLayerIndex() {
        return targetLayerIndex;
    }
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final JLayerEdge jLayerEdge = (JLayerEdge) o;
        // Compares the ints first, then the ids through this edge's equals, so a null id on this
        // side throws NullPointerException.
        return sourceLayerIndex == jLayerEdge.sourceLayerIndex
                && targetLayerIndex == jLayerEdge.targetLayerIndex
                && sourceLayerId.equals(jLayerEdge.sourceLayerId)
                && targetayerId.equals(jLayerEdge.targetayerId);
    }

    @Override
    public int hashCode() {
        // Covers the same four fields as equals; Objects.hash tolerates null ids.
        return Objects.hash(sourceLayerId, sourceLayerIndex, targetayerId,
                targetLayerIndex);
    }
    @Override
    public String toString() {
        return "JLayerEdge{" +
                ", sourceLayerId='" + sourceLayerId + '\'' +
                ", sourceLayerIndex=" + sourceLayerIndex +
                ", targetayerId='" + targetayerId + '\'' +
                ", targetLayerIndex=" + targetLayerIndex +
                '}';
    }

}
