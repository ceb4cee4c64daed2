/*
 * Sizes constant alpha/beta tensors as static memory for a layer that reports outputs only. Each
 * output gets an axis order from Services.getSeries over its rank, with SIMD on the last axis.
 * Memory comes from this class's initialCalcMem, which always repacks the last axis with 16 bits
 * and a granularity of 32, whatever the tensor's own quantization is.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;

public class ConstAlphaBeta extends SigLayerTypeApi {
    public ConstAlphaBeta() {
    }
    @Override
    protected JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {

        int nofDims = tensorDesc.getShape().size();
        // Bit width and granularity are fixed here and do not read the tensor's JQinfo.
        int nbits = 16;
        int granularity = 32;
        int simdIdx = nofDims - 1;
        // Unlike the Const and BoxDecode classes, this call passes true for the boolean flag and
        // the granularity in the lane-count position.
        JTensorDesc newTensorDesc = Services.refactor(tensorDesc, simdIdx, granularity , nbits, true,simdIdx);

        return Services.getStaticMemAssigment(newTensorDesc, true);
    }

    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        // The input list is returned empty, so no input serialization is requested.
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();

        for (JTensorDesc desc : flnDesc.getOutputs()){
            int nofDimsOut = desc.getShape().size();
            //CalcSer //TODO: Add calc of SIMD axis
            //TODO: add granularity
            JSerializationInfo calcSer = new JSerializationInfo(Services.getSeries(0, 1,nofDimsOut), nofDimsOut -1);
            JTensorDesc calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), calcSer);
            // initialCalcMem is called on the rebuilt descriptor, so the result depends only on
            // the shape, not on the incoming serialization.
            outTensorInfoList.add(new JOutTensorInfo(initialCalcMem(calcTensorDesc), calcTensorDesc.getSerializationInfo()));
        }

        return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
    }

}
