/*
 * Assigns static memory to a constant anchors output that has no inputs. calcInOutTensorInfos
 * builds a serialization for the first output, with its axes in natural order and SIMD on axis 0.
 * It then passes the rebuilt descriptor to initialCalcMem, which reshapes it around its SIMD axis
 * before requesting a static assignment.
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

/**
 * Static allocation of a const anchors tensor, serialized in memory order with the SIMD on axis 0.
 */
public class ConstAnchors extends SigLayerTypeApi {

    @Override
    protected JMemAssignment initialCalcMem(final JTensorDesc tensorDesc) {
        // The SIMD width is fixed at 16, and the factor is the per-vector bit count divided by it.
        // Both go to refactorWithMlAxis on whatever axis the descriptor marks as SIMD, which is
        // axis 0 when the call comes from calcInOutTensorInfos.
        int simd = 16;
        int simdIdx = tensorDesc.getSerializationInfo().getSimdAxis();
        int simdFactor = Constants.NBPV / simd;
        JTensorDesc newTensorDesc = Services.refactorWithMlAxis(tensorDesc, simdIdx, simd, simdFactor, true, 0);
        return Services.getStaticMemAssigment(newTensorDesc, true);
    }

    /**
     * Calculates the output tensor info; the layer has no inputs.
     */
    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        // The input list stays empty, so the result carries a single output entry only.
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();

        JTensorDesc desc = flnDesc.getOutputs().get(0);
        int nofDims = desc.getShape().size();

        int simdAxis = 0;
        List<Integer> axisOrder = Services.getSeries(0, 1, nofDims);

        JSerializationInfo newSer = new JSerializationInfo(axisOrder, simdAxis);
        JTensorDesc calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), newSer);

        outTensorInfoList.add(new JOutTensorInfo(initialCalcMem(calcTensorDesc), calcTensorDesc.getSerializationInfo()));

        return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
    }
}
