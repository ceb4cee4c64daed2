/*
 * Describes a transposed-convolution layer as the inherited id, type and window plus per-axis
 * strides and output paddings, all fixed at construction. The short constructor delegates to the
 * full one with both paddings zero, so both forms give objects that compare equal when built from
 * the same values.
 */
package altair.dnn.convert.memcalc.api.layers;

import altair.dnn.convert.memcalc.api.JWindowDesc;

import java.util.Objects;

/**
 * very similar to Conv2D layer - the difference from Conv2D is that Conv2DTranspose computes the transpose of
 * Conv2D operation (sometimes incorrectly called deconvolution).
 */
public class JConv2DTransposeLayer extends JWindowedLayer {

    private final int strideH;
    private final int strideW;
    private final int outPadH;
    private final int outPadW;

    public JConv2DTransposeLayer(
        String layerId,
        String layerType,
        JWindowDesc window,
        int strideH,
        int strideW,
        int outPadH,
        int outPadW) {

        super(layerId, layerType, window);
        this.strideH = strideH;
        this.strideW = strideW;
        this.outPadH = outPadH;
        this.outPadW = outPadW;
    }

    public JConv2DTransposeLayer(
        String layerId,
        String layerType,
        JWindowDesc window,
        int strideH,
        int strideW) {
        // Omitting the paddings is the same as passing 0 and 0; for example, strides 2 and 2 give
        // outPadH=0 and outPadW=0.
        this(layerId, layerType, window, strideH, strideW, 0, 0);
    }

    public int getStrideH() {
        return strideH;
    }

    public int getStrideW() {
        return strideW;
    }

    public int getOutPadH() {
        return outPadH;
    }

    public int getOutPadW() {
        return outPadW;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The superclass checks window, id and type first, so two layers with equal strides but
        // different windows are unequal.
        if (!super.equals(o)) return false;
        JConv2DTransposeLayer that = (JConv2DTransposeLayer) o;
        return strideH == that.strideH &&
            strideW == that.strideW &&
            outPadH == that.outPadH &&
            outPadW == that.outPadW;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal layers always produce equal hash
        // codes.
        return Objects.hash(super.hashCode(), strideH, strideW, outPadH, outPadW);
    }

    @Override
    public String toString() {
        return "JConv2DTransposeLayer{" +
            "strideH=" + strideH +
            ", strideW=" + strideW +
            ", outPadH=" + outPadH +
            ", outPadW=" + outPadW +
            '}';
    }
}
