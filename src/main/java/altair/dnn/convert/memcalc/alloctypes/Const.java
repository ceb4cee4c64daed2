/*
 * Places constant tensors in static memory. initialCalcMem repacks the tensor along its declared
 * SIMD axis for its bit width and asks Services for a static assignment. calcOutSerializationInfo
 * gives each output an axis order from Services.getSeries over its rank and a SIMD axis chosen to
 * reduce memory, starting from the declared axis or the last one. It then rebuilds each output
 * descriptor, layout included, with that serialization before sizing the outputs.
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
import java.util.Arrays;
import java.util.List;

public class Const extends SigLayerTypeApi {

    public Const() {
    }

    @Override
    protected JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        int nbits = tensorDesc.getJQinfo().getNbits();
        int simd = Constants.NBPV / nbits;
        // Requires the serialization to carry a SIMD axis, because get() on an empty Optional
        // throws.
        int simdIdx = tensorDesc.getSerializationInfo().getSimdAxisOpt().get();
        JTensorDesc newTensorDesc = Services.refactor(tensorDesc, simdIdx, simd , nbits, false,simdIdx);
        return Services.getStaticMemAssigment(newTensorDesc, true);
    }


    @Override
    protected List<JOutTensorInfo> calcOutSerializationInfo(JFlnDesc flndesc) {
        List<JSerializationInfo> serializationInfoList = new ArrayList<>();
        List<JTensorDesc> tensorDescs = new ArrayList<>();
        for ( JTensorDesc outTensor : flndesc.getOutputs() ) {
            int simd = Constants.NBPV / outTensor.getJQinfo().getNbits();
            // With no declared SIMD axis, the last axis is the starting candidate. Example: shape
            // [2, 3, 8] starts from axis 2.
            int simdAxis = outTensor.getSerializationInfo().getSimdAxisOpt().isEmpty() ?
                    outTensor.getShape().size() - 1 :
                    outTensor.getSerializationInfo().getSimdAxisOpt().get();

            // An empty forbid list leaves every axis open as the SIMD axis.
            simdAxis = Services.getSimdAxisThatMinimizeMemConsump(outTensor.getShape(), simdAxis, simd, Arrays.asList(new Boolean[0]));

            List<Integer> axisOrder = Services.getSeries(0, 1, outTensor.getShape().size());
            JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
            serializationInfoList.add(serializationInfo);

            // Outputs are sized from these rebuilt descriptors, which carry the new serialization,
            // not the original one.
            tensorDescs.add(new JTensorDesc(outTensor.getShape(), outTensor.getJQinfo(), outTensor.getSemantics(),
                    serializationInfo, outTensor.getLayout()));
        }
        return calcOutTensorInfo(tensorDescs, serializationInfoList);
    }

}
