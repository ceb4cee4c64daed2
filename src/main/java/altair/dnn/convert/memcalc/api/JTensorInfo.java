/*
 * Holds the same shape, quantization, semantics and serialization fields as JTensorDesc, but
 * without a layer type or layout. granulateDim turns it into a JTensorDesc with one dimension
 * rounded up and a layout chosen by the caller.
 */
package altair.dnn.convert.memcalc.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JTensorInfo {

    private final List<Integer> shape;
    private final JQinfo qInfo;
    private final List<JSemantic> semantics;
    private final JSerializationInfo serializationInfo;

    public JTensorInfo(List<Integer> shape, JQinfo qinfo, List<JSemantic> semantics, JSerializationInfo serializationInfo) {
        this.shape = shape;
        this.qInfo = qinfo;
        this.semantics = semantics;
        this.serializationInfo = serializationInfo;
    }

    public JTensorInfo(List<Integer> shape, JQinfo qinfo, List<JSemantic> semantics) {
        this(shape, qinfo, semantics, null);
    }

    /**
     * Int product of the dimensions; 1 for an empty shape, and it wraps on overflow.
     */
    public int shapeProduct() {
        int product = 1;
        for (int s : shape) product *= s;
        return product;
    }

    /**
     * Rounds dimension dim up to a multiple of grain via MathUtils.ceil, so [3,10] with dim 1 and
     * grain 8 gives (10+7)/8*8 = 16, i.e. [3,16]. The result gets layerType "" and the given
     * layout, while the other fields are shared by reference.
     */
    public JTensorDesc granulateDim(int dim, int grain, JLayout layout) {
        List<Integer> newShape = new ArrayList<Integer>(shape);
        int x = shape.get(dim);
        x = MathUtils.ceil(x, grain);
        newShape.set(dim, x);
        return new JTensorDesc(newShape, qInfo, semantics, serializationInfo, layout);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JTensorInfo that = (JTensorInfo) o;
        return Objects.equals(shape, that.shape) &&
                Objects.equals(qInfo, that.qInfo) &&
                Objects.equals(semantics, that.semantics) &&
                Objects.equals(serializationInfo, that.serializationInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shape, qInfo, semantics, serializationInfo);
    }

    public List<JSemantic> getSemantics() {
        return semantics;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public String toString() {
        // Prints with the JTensorDesc{ prefix, so the output looks like a JTensorDesc string
        // without its layout field.
        return "JTensorDesc{" +
                "shape=" + shape +
                ", JQinfo=" + qInfo +
                ", semantics=" + semantics +
                ", serializationInfo=" + serializationInfo +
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
}
