/*
 * Sizes a multiply with a constant input. Every input and output copies the axis order and SIMD
 * axis of the first const input. Each output's memory comes from laying out its shape in vectors
 * of NBPV / nbits lanes along that SIMD axis. Pre- and post-pads of the const tensor are not
 * carried into the new serializations.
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

public class MulConst extends SigLayerTypeApi {

    /**
     * The result depends only on tensorDesc: its bit width, its SIMD axis, and its shape after
     * refactoring along that axis.
     */
    protected JMemAssignment initialCalcMem(JTensorDesc tensorDesc, JTensorDesc gammaTensor) {

        int nbits = tensorDesc.getJQinfo().getNbits();
        int simd = Constants.NBPV / nbits;
        int simdIdx = tensorDesc.getSerializationInfo().getSimdAxis();
        JTensorDesc newTensorDesc = Services.refactor(tensorDesc, simdIdx, simd, nbits, false, simdIdx);
        return Services.getDynamicMemAssigment(newTensorDesc, false);
    }
    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {

        final List<JInTensorInfo> inTensorInfoList = new ArrayList<>();

        /**
         * Calc input serialization info
         */

        JTensorDesc constDesc = flnDesc.getInputs().get(Services.getFirstConstInputIndex(flnDesc));
        JSerializationInfo constSer = constDesc.getSerializationInfo();
        // Each input gets the const tensor's layout regardless of its own shape or serialization.
        for (JTensorDesc desc : flnDesc.getInputs()) {
            final JSerializationInfo newSer = new JSerializationInfo(constSer.getAxisOrder(), constSer.getSimdAxis());
            inTensorInfoList.add(new JInTensorInfo(newSer));
        }

        /**
         * output constSer calculations
         */

        final List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
        for (JTensorDesc desc : flnDesc.getOutputs()) {
            final JSerializationInfo calcSer = new JSerializationInfo(constSer.getAxisOrder(), constSer.getSimdAxis());
            JTensorDesc calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), calcSer);
            // Memory is computed on the output's shape and quantization, combined with the const
            // tensor's layout.
            outTensorInfoList.add(new JOutTensorInfo(initialCalcMem(calcTensorDesc, constDesc), calcTensorDesc.getSerializationInfo()));
        }
        return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
    }
}
