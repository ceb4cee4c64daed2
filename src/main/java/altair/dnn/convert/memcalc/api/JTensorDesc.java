/*
 * Immutable description of a tensor: shape, quantization info, semantics, serialization info, a
 * layer type string and a layout. Constructors that omit fields fill in layerType "", layout
 * JLayout.NONE and a null serialization info. granulateDim derives a new descriptor with one
 * dimension rounded up, and getQinfoAxisFixed resolves the quantization axis against the shape.
 */
package altair.dnn.convert.memcalc.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JTensorDesc {

    protected final List<Integer> shape;
    protected final JQinfo qInfo;
    protected final List<JSemantic> semantics;
    protected final JSerializationInfo serializationInfo;
    protected final String layerType;
    protected final JLayout layout;

    public JTensorDesc(JTensorDesc td) {
        // Shallow copy: shape, semantics and the other objects are shared with td, not duplicated.
        this.shape = td.shape;
        this.qInfo = td.qInfo;
        this.semantics = td.semantics;
        this.serializationInfo = td.serializationInfo;
        this.layerType = td.layerType;
        this.layout = td.layout;
    }

    public JTensorDesc(List<Integer> shape, JQinfo qinfo, List<JSemantic> semantics, JSerializationInfo serializationInfo, String layerType, JLayout layout) {
        this.shape = shape;
        this.qInfo = qinfo;
        this.semantics = semantics;
        this.serializationInfo = serializationInfo;
        this.layerType = layerType;
        this.layout = layout;
    }

    public JTensorDesc(List<Integer> shape, JQinfo qinfo, List<JSemantic> semantics, JSerializationInfo serializationInfo, String layerType) {
        this.shape = shape;
        this.qInfo = qinfo;
        this.semantics = semantics;
        this.serializationInfo = serializationInfo;
        this.layerType = layerType;
        this.layout = JLayout.NONE;
    }

    public JTensorDesc(List<Integer> shape, JQinfo qinfo, List<JSemantic> semantics, JSerializationInfo serializationInfo) {
        this(shape, qinfo, semantics, serializationInfo, "");
    }

    public JTensorDesc(List<Integer> shape, JQinfo qinfo, List<JSemantic> semantics, JSerializationInfo serializationInfo, JLayout layout) {
        this.shape = shape;
        this.qInfo = qinfo;
        this.semantics = semantics;
        this.serializationInfo = serializationInfo;
        this.layerType = "";
        this.layout = layout;
    }

    public JTensorDesc(List<Integer> shape, JQinfo qinfo, List<JSemantic> semantics) {
        this(shape, qinfo, semantics, null, "");
    }

    public JTensorDesc(List<Integer> shape, JQinfo qinfo, List<JSemantic> semantics, JLayout layout) {
        this(shape, qinfo, semantics, null, "", layout);
    }

    public int shapeProduct() {
        // Multiplies all dimensions in int arithmetic: [2,3,4] gives 24, an empty shape gives 1,
        // and a product beyond Integer.MAX_VALUE wraps silently.
        int product = 1;
        for (int s : shape) product *= s;
        return product;
    }

    public JTensorDesc granulateDim(int dim, int grain) {
        List<Integer> newShape = new ArrayList<>(shape);
        int x = shape.get(dim);
        // MathUtils.ceil rounds up to a multiple of grain: a dimension of 5 with grain 4 becomes
        // (5+3)/4*4 = 8, and 8 stays 8. A grain of 0 throws ArithmeticException from the integer
        // division.
        x = MathUtils.ceil(x, grain);
        newShape.set(dim, x);
        // All fields except the shape are carried over by reference, and because the shape was
        // copied first, this descriptor's own list is left unchanged.
        return new JTensorDesc(newShape, qInfo, semantics, serializationInfo, layerType, getLayout());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JTensorDesc that = (JTensorDesc) o;
        // layerType and layout are compared with their own equals, so they must be non-null; the
        // constructors that omit them supply "" and JLayout.NONE.
        return Objects.equals(shape, that.shape) &&
                Objects.equals(qInfo, that.qInfo) &&
                Objects.equals(semantics, that.semantics) &&
                Objects.equals(serializationInfo, that.serializationInfo) &&
                layerType.equals(that.layerType) && layout.equals(that.layout);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shape, qInfo, semantics, serializationInfo, layerType, layout);
    }

    public List<JSemantic> getSemantics() {
        return semantics;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public String toString() {
        // layerType is not part of this string, so two descriptors that differ only in layer type
        // print the same.
        return "JTensorDesc{" +
                "shape=" + shape +
                ", JQinfo=" + qInfo +
                ", semantics=" + semantics +
                ", serializationInfo=" + serializationInfo +
                ", layout=" + layout +
                '}';
    }

    public List<Integer> getShape() {
        return shape;
    }

    public JQinfo getJQinfo() {
        return qInfo;
    }

    public JSerializationInfo getSerializationInfo() {
        return serializationInfo;
    }

    public String getLayerType() {
        return layerType;
    }

    public JLayout getLayout() { return layout; }

    /**
     * Axis -1 resolves against the shape, so a 4-dimensional shape gives 3; any other value,
     * including other negatives, is returned unchanged. Requires a non-null qInfo.
     */
    public int getQinfoAxisFixed() {
        if (getJQinfo().getAxis() == -1) { // uses last axis
            return shape.size() - 1;
        }
        return getJQinfo().getAxis();
    }
}
