/*
 * Immutable edge from a layer in a source fln to a layer in a target fln, with each end named by
 * fln id, layer id, layer index and layer type. JFlnDesc keeps these, paired with tensor infos, as
 * its input and output edges. Equality and hashing cover all eight fields.
 */
package altair.dnn.convert.memcalc.api;

import java.util.Objects;

public class JFlnEdge {
    private final String sourceFlnId;
    private final String sourceLayerId;
    private final int sourceLayerIndex;
    private final String sourceLayerType;
    private final String targetFlnId;
    private final String targetayerId;
    private final int targetLayerIndex;
    private final String targetLayerType;

    /**
     * Arguments are stored as given, with no null checks.
     */
    public JFlnEdge(String sourceFlnId, String sourceLayerId, int sourceLayerIndex, String sourceLayerType,
                    String targetFlnId, String targetayerId, int targetLayerIndex, String targetLayerType) {
        this.sourceFlnId = sourceFlnId;
        this.sourceLayerId = sourceLayerId;
        this.sourceLayerIndex = sourceLayerIndex;
        this.sourceLayerType = sourceLayerType;
        this.targetFlnId = targetFlnId;
        this.targetayerId = targetayerId;
        this.targetLayerIndex = targetLayerIndex;
        this.targetLayerType = targetLayerType;
    }

    public String getSourceFlnId() {
        return sourceFlnId;
    }

    public String getSourceLayerId() {
        return sourceLayerId;
    }

    public int getSourceLayerIndex() {
        return sourceLayerIndex;
    }

    public String getSourceLayerType() {
        return sourceLayerType;
    }

    public String getTargetFlnId() {
        return targetFlnId;
    }

    public String getTargetayerId() {
        return targetayerId;
    }

    public int getTargetLayerIndex() {
        return targetLayerIndex;
    }

    public String getTargetayerType() {
        return targetLayerType;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final JFlnEdge jFlnEdge = (JFlnEdge) o;
        // Compares the two int indices first, then the six strings by calling equals on this
        // edge's fields, so a null field on this side throws NullPointerException while a null in
        // the other edge yields false.
        return sourceLayerIndex == jFlnEdge.sourceLayerIndex
                && targetLayerIndex == jFlnEdge.targetLayerIndex
                && sourceFlnId.equals(jFlnEdge.sourceFlnId)
                && sourceLayerId.equals(jFlnEdge.sourceLayerId)
                && targetFlnId.equals(jFlnEdge.targetFlnId)
                && targetayerId.equals(jFlnEdge.targetayerId)
                && sourceLayerType.equals(jFlnEdge.sourceLayerType)
                && targetLayerType.equals(jFlnEdge.targetLayerType);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, and Objects.hash accepts nulls, so
        // hashing does not throw for null fields.
        return Objects.hash(sourceFlnId, sourceLayerId, sourceLayerIndex, sourceLayerType, targetFlnId,
                targetayerId,targetLayerIndex, targetLayerType);
    }
    @Override
    public String toString() {
        // Quotes the fln and layer ids; layer types are printed unquoted.
        return "JFlnEdge{" +
                "sourceFlnId='" + sourceFlnId + '\'' +
                ", sourceLayerId='" + sourceLayerId + '\'' +
                ", sourceLayerIndex=" + sourceLayerIndex +
                ", sourceLayerType=" + sourceLayerType +
                ", targetFlnId='" + targetFlnId + '\'' +
                ", targetayerId='" + targetayerId + '\'' +
                ", targetLayerIndex=" + targetLayerIndex + '\'' +
                ", targetLayerType=" + targetLayerType +
                '}';
    }
}
