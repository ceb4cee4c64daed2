/*
 * Sizes memory for constant average-pooling outputs: each output's own layout is mapped to an
 * HWC-style axis order and SIMD axis, and the refactored tensor receives a static assignment.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;

public class AvgPoolConst extends SigLayerTypeApi {
    @Override
    protected JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        // Requires a SIMD axis in the serialization; the factor is Constants.NBPV over the bit
        // width, and the tensor is refactored along that same axis.
        var nbits = tensorDesc.getJQinfo().getNbits();
        var simd = Constants.NBPV / nbits;
        var simdIdx = tensorDesc.getSerializationInfo().getSimdAxisOpt().get();
        var newTensorDesc = Services.refactor(tensorDesc, simdIdx, simd, nbits, false, simdIdx);
        return Services.getStaticMemAssigment(newTensorDesc, true);
    }

    @Override
    protected List<JOutTensorInfo> calcOutSerializationInfo(JFlnDesc flnDesc) {
        List<JSerializationInfo> serializationInfoList = new ArrayList<>();
        List<JTensorDesc> tensorDescs = new ArrayList<>();

        for (var outTensor : flnDesc.getOutputs()) {
            // Each output is mapped from its own layout, so outputs with different layouts get
            // different orders; both lists reach calcOutTensorInfo in matching order.
            var serData = Services.getSerializationParamstoHWC(outTensor.getLayout());
            var axisOrder = serData.getFirst();
            var simdAxis = serData.getSecond();
            var serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
            serializationInfoList.add(serializationInfo);
            tensorDescs.add(new JTensorDesc(outTensor.getShape(), outTensor.getJQinfo(), outTensor.getSemantics(),
                    serializationInfo, outTensor.getLayout()));
        }
        return calcOutTensorInfo(tensorDescs, serializationInfoList);
    }
}
