/*
 * Quantization descriptor made of a signedness kind, an array of mls values, a bit count, and an
 * axis plus a shape type that say how the values spread over a tensor. The constructors cover a
 * full spec, a copy, and a single value that defaults to axis 0 and PER_TENSOR.
 * JTensorDesc.getQinfoAxisFixed reads the axis and treats -1 as the last axis.
 */
package altair.dnn.convert.memcalc.api;

import java.util.Arrays;
import java.util.Objects;

@SuppressWarnings("Duplicates")
public class JQinfo {

    public enum JQInfoType {
        SIGNED, UNSIGNED, EMPTY
    }

    public enum JQinfoShapeType {
        PER_TENSOR, PER_AXIS, PER_ELEMENT, NA;
    }

    private final JQInfoType qtype;
    private final double[] mls;
    private final int nbits;
    private int axis;
    private JQinfoShapeType shapeType;

    public JQinfo(JQInfoType qtype, double[] mls, int nbits, int axis, JQinfoShapeType shapeType) {
        this.qtype = qtype;
        // Keeps the caller's array itself, so later writes to that array, or to the one returned
        // by getMls, change this descriptor.
        this.mls = mls;
        this.nbits = nbits;
        this.axis = axis;
        this.shapeType = shapeType;
    }

    public JQinfo(JQinfo qinfo) {
        this.qtype = qinfo.getQtype();
        // Unlike the primary constructor, the copy gets its own mls array, so edits to one do not
        // reach the other.
        this.mls = Arrays.copyOf(qinfo.getMls(), qinfo.getMlSize());
        this.nbits = qinfo.getNbits();
        this.axis = qinfo.getAxis();
        this.shapeType = qinfo.getShapeType();
    }

    // automatically sets default axis 0 and default per_tensor shapeType
    public JQinfo(JQInfoType qtype, double ml, int nbits) {
        this.qtype = qtype;
        this.mls = new double[1];
        this.mls[0] = ml;
        this.nbits = nbits;
        this.axis=0;
        this.shapeType = JQinfoShapeType.PER_TENSOR;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JQinfo jQinfo = (JQinfo) o;
        return nbits == jQinfo.nbits &&
                axis == jQinfo.axis &&
                qtype == jQinfo.qtype &&
                Arrays.equals(mls, jQinfo.mls) &&
                shapeType == jQinfo.shapeType;
    }

    @Override
    public String toString() {
        return "JQinfo{" +
                "qtype=" + qtype +
                ", mls=" + Arrays.toString(mls) +
                ", nbits=" + nbits +
                ", axis=" + axis +
                ", shapeType=" + shapeType +
                '}';
    }

    /**
     * Hashes only qtype, mls and nbits while equals also checks axis and shapeType, so instances
     * that differ only in axis or shape type share a hash but still compare unequal, which keeps
     * the equals/hashCode contract.
     */
    @Override
    public int hashCode() {

        return Objects.hash(qtype, Arrays.hashCode(mls), nbits);
    }

    public JQInfoType getQtype() {
        return qtype;
    }

    public int getMlSize() {
        return mls.length;
    }

    public double[] getMls() {
        return mls;
    }

    public int getNbits() {
        return nbits;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when mls is empty.
     */
    public double getFirstMl() {
        return mls[0];
    }

    public int getAxis() {
        return axis;
    }

    public JQinfoShapeType getShapeType() {
        return shapeType;
    }

}
