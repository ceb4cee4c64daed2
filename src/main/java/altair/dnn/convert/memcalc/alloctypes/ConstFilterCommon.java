/*
 * Shared base for constant filter allocations. Static helpers test for the H_W_C layout and
 * permute other layouts into H_W_C. calcOutSerializationInfo builds one serialization per output
 * and pairs each, by index, with the memory list that calcMem returns for all outputs.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Common allocation of const filter tensors.
 */
public class ConstFilterCommon extends SigLayerTypeApi {

    public ConstFilterCommon(){}

    public static boolean layoutHWC(JTensorDesc tensorDesc){
        if(tensorDesc.getLayout().equals(JLayout.H_W_C)){
            return true;
        }
        return false;
    }

    /**
     * Each output position idx takes the size at shape[axisList[idx]]. For example, shape [8, 3,
     * 5, 5] with axis list [2, 3, 1, 0] gives [5, 5, 3, 8]. The axis list must be at least as long
     * as the shape.
     */
    public static List<Integer> permuteShape(List<Integer> shape, List<Integer> axisList){
        List<Integer> newshape = new ArrayList<>();
        for (var idx = 0; idx < shape.size(); idx++) {
            var oldDim = shape.get(axisList.get(idx));
            newshape.add(oldDim);
        }
        return newshape;
    }

    public static JTensorDesc unfixedToFixedTD(JTensorDesc td) {
        List<Integer> axisListForPermute;
        List<Integer> newAxisList = (td.getShape().size() == 3) ? Arrays.asList(0, 1, 2) : Arrays.asList(0, 1, 2, 3);
        JLayout newTLayout;
        // A three-dimensional shape moves its first axis to the end, so [3, 5, 7] becomes [5, 7,
        // 3]. A four-dimensional shape is reordered by (2, 3, 1, 0). Both results are marked
        // H_W_C, with identity axis order and SIMD axis 2.
        if (td.getShape().size() == 3) {
            // axis_list_for_permute = 1, 2, 0
            axisListForPermute = Arrays.asList(1, 2, 0);
            // axis_list = 0, 1, 2
            newAxisList = Arrays.asList(0, 1, 2);
            newTLayout = JLayout.H_W_C;
        } else if (td.getShape().size() == 4) {
            // (2, 3, 1, 0) == (b, c, h, w) -> (h, w, c, b)
            axisListForPermute = Arrays.asList(2, 3, 1, 0);
            newAxisList = Arrays.asList(0, 1, 2, 3);
            newTLayout = JLayout.H_W_C;
        } else {
            // Any other rank is returned as a copy, with shape and layout unchanged.
            JTensorDesc newTd = new JTensorDesc(td);
            return newTd;
        }

        return new JTensorDesc(permuteShape(td.getShape(), axisListForPermute), td.getJQinfo(), td.getSemantics(), new JSerializationInfo(newAxisList, 2), td.getLayerType(), newTLayout);


    }

    @Override
    public List<JOutTensorInfo> calcOutSerializationInfo(final JFlnDesc flndesc){

        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
        List<JSerializationInfo> serializationInfoList = new ArrayList<>();

        for(JTensorDesc outTensor : flndesc.getOutputs()){
            List<Integer> axisOrder = Services.getSeries(0,1,outTensor.getShape().size());
            // The default is identity order with SIMD axis 2. A C_H_W output is instead read in
            // order (2, 3, 1, 0) with SIMD axis 1, which assumes four dimensions.
            int simdAxis = 2;
            if (outTensor.getLayout().equals(JLayout.C_H_W)) {
                axisOrder = Arrays.asList(2, 3, 1, 0);
                simdAxis = 1;
            }
            JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
            serializationInfoList.add(serializationInfo);
        }
        List<JMemAssignment> memList = calcMem(flndesc.getOutputs());

        for(int i = 0; i < serializationInfoList.size(); i++) {
            outTensorInfoList.add(new JOutTensorInfo(memList.get(i),serializationInfoList.get(i)));
        }

        return outTensorInfoList;
    }
}
