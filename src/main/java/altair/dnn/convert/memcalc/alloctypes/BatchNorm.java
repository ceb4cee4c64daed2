/*
 * Plans batch normalization as a MulConst variant: when the first constant input is all ones,
 * inputs keep their serializations, outputs follow the first non-constant input, and memory adds
 * room for the gamma tensor; any other case falls back to MulConst.
 */
package altair.dnn.convert.memcalc.alloctypes;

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

public class BatchNorm extends MulConst {
   
    @Override
    protected JMemAssignment initialCalcMem(JTensorDesc tensorDesc, JTensorDesc gammaTensor) {

        var nbits = tensorDesc.getJQinfo().getNbits();
        var simd = Constants.NBPV / nbits;
        var simdIdx = tensorDesc.getSerializationInfo().getSimdAxis();
        var newTensorDesc = Services.refactor(tensorDesc, simdIdx, simd, nbits, false, simdIdx);
        var gammaNewTensorDesc = Services.refactor(gammaTensor, simdIdx, simd, nbits, false, simdIdx);
        // The dynamic size is kept as computed; only the static size is enlarged below.
        JMemAssignment dynMemAssigment = Services.getDynamicMemAssigment(newTensorDesc, false);
        int dynamicSize = dynMemAssigment.getDynamicSize();
        int expSize = dynMemAssigment.getStaticSize();
        // Three gamma-sized buffers plus the static part, counted in bits so that widths under 8
        // bits are not lost. For 16 bits, 64 gamma elements and expSize 100: 2*3*64+100 = 484.
        int staticSize = (nbits * 3) * gammaNewTensorDesc.shapeProduct() / 8 + expSize;
        JMemAssignment outMem = new JMemAssignment(dynamicSize, staticSize, 0, 0);
        return outMem;
    }

    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        var constInputIndex = Services.getFirstConstInputIndex(flnDesc);
        // Assumes a constant input exists; with none, the index is -1 and the list lookup throws.
        if (Services.isAllOnes(flnDesc.getInputs().get(constInputIndex))) {

            List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
            for (var desc : flnDesc.getInputs()) {
                var inSer = new JSerializationInfo(desc.getSerializationInfo().getAxisOrder(), desc
                        .getSerializationInfo().getSimdAxis());
                inTensorInfoList.add(new JInTensorInfo(inSer));
            }

            List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
            for (var desc : flnDesc.getOutputs()) {
                var firstNonConstInputIndex = Services.getFirstNonConstInputIndex(flnDesc);
                // inTensorInfoList has one entry per input in input order, so the non-constant
                // input's index selects its serialization directly.
                var calcSer = inTensorInfoList.get(firstNonConstInputIndex).getSerializationInfos().get(0);
                var calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), calcSer);
                // The constant input serves as the gamma tensor whose element count sets the extra
                // static space.
                outTensorInfoList.add(new JOutTensorInfo(
                        initialCalcMem(calcTensorDesc, flnDesc.getInputs().get(constInputIndex)),
                        calcTensorDesc.getSerializationInfo()));
            }
            return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
        }
        return super.calcInOutTensorInfos(flnDesc);
    }

}
