/*
 * Plans an addition that has a constant operand: every input and output takes the constant's axis
 * order and SIMD axis, and each output's memory is a dynamic assignment sized after refactoring
 * the tensor along that SIMD axis.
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
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;

public class AddConst extends SigLayerTypeApi {
    @Override
    protected JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        var nbits = tensorDesc.getJQinfo().getNbits();
        var simd = Constants.NBPV / nbits;
        var simdIdx = tensorDesc.getSerializationInfo().getSimdAxis();
        var newTensorDesc = Services.refactor(tensorDesc, simdIdx, simd, nbits, false, simdIdx);
        return Services.getDynamicMemAssigment(newTensorDesc, true);
    }

    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        // Assumes a constant input exists, which AddGeneral checks before choosing this class;
        // that input's serialization drives every input and output built below.
        var constSer = flnDesc.getInputs().get(Services.getFirstConstInputIndex(flnDesc)).getSerializationInfo();
        for (var desc : flnDesc.getInputs()) {
            var newSer = new JSerializationInfo(constSer.getAxisOrder(), constSer.getSimdAxis());
            inTensorInfoList.add(new JInTensorInfo(newSer));
        }

        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
        for (var desc : flnDesc.getOutputs()) {
            var calcSer = new JSerializationInfo(constSer.getAxisOrder(), constSer.getSimdAxis());
            var calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), calcSer,
                    desc.getLayout());
            outTensorInfoList.add(new JOutTensorInfo(initialCalcMem(calcTensorDesc),
                    calcTensorDesc.getSerializationInfo()));
        }

        return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
    }
}
