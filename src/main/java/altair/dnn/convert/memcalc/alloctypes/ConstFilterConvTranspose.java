/*
 * Sizes the filter of a transposed convolution. The serialization is built as in
 * ConstFilterCommon, but for the first output only. Memory is computed by the inherited
 * convolution filter logic on a copy of the shape, enlarged by the target layer's output padding.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.layers.JConstLayer;
import altair.dnn.convert.memcalc.api.layers.JConv2DTransposeLayer;
import altair.dnn.convert.memcalc.api.layers.JLayer;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConstFilterConvTranspose extends ConstFilterConv {

    @Override
    public List<JOutTensorInfo> calcOutSerializationInfo(final JFlnDesc flndesc){

        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
        List<JSerializationInfo> serializationInfoList = new ArrayList<>();

        JTensorDesc outTensor = flndesc.getOutputs().get(0);
        List<Integer> axisOrder = Services.getSeries(0,1,outTensor.getShape().size());
        int simdAxis = 2;
        if (outTensor.getLayout().equals(JLayout.C_H_W)) {
            axisOrder = Arrays.asList(2, 3, 1, 0);
            simdAxis = 1;
        }
        JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
        serializationInfoList.add(serializationInfo);


        // The first layer must be a JConstLayer whose first target is a JConv2DTransposeLayer;
        // otherwise the casts throw ClassCastException.
        JConstLayer jConstLayer = (JConstLayer) flndesc.getLayers().get(0);
        JLayer targetLayer = jConstLayer.getTargetLayers().get(0);

        JConv2DTransposeLayer jconv2DTransposeLayer = (JConv2DTransposeLayer) targetLayer;
        int outPadH = jconv2DTransposeLayer.getOutPadH();
        int outPadW = jconv2DTransposeLayer.getOutPadW();

        ArrayList<Integer> paddedShape = new ArrayList<>(outTensor.getShape());
        int khAxis = 0;
        int kWAxis = 1;
        // The kernel axes are 0 and 1, or 2 and 3 for C_H_W, matching the axis order chosen above.
        if (outTensor.getLayout().equals(JLayout.C_H_W)) {
            khAxis = 2;
            kWAxis = 3;
        }

        // For example, a 3x3 kernel with output padding 1 on both sides is sized as 4x4.
        paddedShape.set(khAxis, outTensor.getShape().get(khAxis) + outPadH);
        paddedShape.set(kWAxis, outTensor.getShape().get(kWAxis) + outPadW);


        // The padded descriptor keeps the output's original serialization info; the serialization
        // built above is attached only to the returned entry.
        JTensorDesc newTensorDesc = new JTensorDesc(paddedShape, outTensor.getJQinfo(), outTensor.getSemantics(),
                outTensor.getSerializationInfo(), outTensor.getLayerType(), outTensor.getLayout());

        List<JMemAssignment> memList = calcMem(List.of(newTensorDesc));

        for(int i = 0; i < serializationInfoList.size(); i++) {
            outTensorInfoList.add(new JOutTensorInfo(memList.get(i),serializationInfoList.get(i)));
        }

        return outTensorInfoList;
    }
}
