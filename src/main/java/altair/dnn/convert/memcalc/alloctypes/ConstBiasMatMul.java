/*
 * Handles a matrix-multiply bias. Its memory is computed the same way as the convolution bias:
 * flattened to one dimension and refactored on axis 0 with 32 and 32. Its single output is
 * serialized as one axis with SIMD on axis 0.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConstBiasMatMul extends SigLayerTypeApi {

    @Override
    public List<JOutTensorInfo> calcOutSerializationInfo(final JFlnDesc flndesc){
        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
        // This list holds just one entry, so only the first output and the first memory entry from
        // calcMem are reported; any later outputs are dropped.
        List<JSerializationInfo> serializationInfoList = new ArrayList<>();

        JSerializationInfo serializationInfo = new JSerializationInfo(Arrays.asList(0), 0);
        serializationInfoList.add(serializationInfo);

        List<JMemAssignment> memList = calcMem(flndesc.getOutputs());

        outTensorInfoList.add(new JOutTensorInfo(memList.get(0),serializationInfoList.get(0)));
        return outTensorInfoList;
    }

    @Override
    protected JMemAssignment initialCalcMem(final JTensorDesc tensorDesc){
        JTensorDesc newTensorDesc = Services.toOneDimDesc(tensorDesc);
        newTensorDesc = Services.refactor(newTensorDesc, 0, 32, 32, true, 0);
        return Services.getStaticMemAssigment(newTensorDesc, false);
    }
}
