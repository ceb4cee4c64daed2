/*
 * Describes a convolutional layer as the inherited id, type and window plus a group count and
 * per-axis dilation, with equality and hashing over all of them.
 */
package altair.dnn.convert.memcalc.api.layers;

import altair.dnn.convert.memcalc.api.JWindowDesc;

import java.util.Objects;

/**
 * generic class for convolutional layers i.e. dot product of sub-windows of input tensor with weights
 * this class can be directly used for Dilated layers
 */
public class JConvLayer extends JWindowedLayer {
    /**
     * No range check is made on these values; they are stored exactly as passed.
     */
    private final int groupsNum;
    private final int dilationH;
    private final int dilationW;

    public JConvLayer(
        String layerId,
        String layerType,
        JWindowDesc window,
        int groupsNum,
        int dilationH,
        int dilationW) {
        super(layerId, layerType, window);
        this.groupsNum = groupsNum;
        this.dilationH = dilationH;
        this.dilationW = dilationW;
    }

    public int getGroupsNum() {
        return groupsNum;
    }

    public int getDilationH() {
        return dilationH;
    }

    public int getDilationW() {
        return dilationW;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        JConvLayer that = (JConvLayer)o;
        // Objects.equals boxes the int fields, which gives the same result as comparing them with
        // ==.
        return Objects.equals(groupsNum, that.groupsNum) &&
            Objects.equals(dilationH, that.dilationH) &&
            Objects.equals(dilationW, that.dilationW);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the three extra fields so hashCode stays consistent
        // with equals.
        return Objects.hash(super.hashCode(), groupsNum, dilationH, dilationW);
    }

}
