/*
 * Computes the input serializations and output memory for a subtraction that has a constant input.
 * The first constant input's serialization sets the axis order and simd axis for every input and
 * output. Each output's memory comes from the overridden initialCalcMem, which vectorizes along
 * the tensor's own simd axis. SubGeneral picks this class only when getFirstConstInputIndex
 * returns an index above -1 and that input is not all ones.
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

/*
Sub with a constant input: all inputs and outputs take the serialization (axis order and simd axis)
of the first constant input.
*/
public class SubConst extends SigLayerTypeApi{

    @Override
    protected JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        int nbits = tensorDesc.getJQinfo().getNbits();
        // Integer division of Constants.NBPV by the element bit width gives the simd size, and a
        // width that does not divide NBPV evenly is truncated.
        int simd = Constants.NBPV / nbits;
        int simdIdx = tensorDesc.getSerializationInfo().getSimdAxis();
        JTensorDesc newTensorDesc = Services.refactor(tensorDesc, simdIdx, simd, nbits, false, simdIdx);
        return Services.getDynamicMemAssigment(newTensorDesc, true);
    }

    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        // Requires a constant input to exist, which SubGeneral checks before choosing this class;
        // the axis order and simd axis read here are copied into a new serialization for each
        // tensor below.
        JSerializationInfo constSer = flnDesc.getInputs().get(Services.getFirstConstInputIndex(flnDesc)).getSerializationInfo();
        
        for(JTensorDesc desc : flnDesc.getInputs()){
            JSerializationInfo newSer = new JSerializationInfo(constSer.getAxisOrder(), constSer.getSimdAxis());
            inTensorInfoList.add(new JInTensorInfo(newSer));
        }

        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
        for(JTensorDesc desc : flnDesc.getOutputs()){
            JSerializationInfo calcSer = new JSerializationInfo(constSer.getAxisOrder(), constSer.getSimdAxis());
            JTensorDesc calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), calcSer);
            // Calls this class's initialCalcMem, so output memory is sized along the constant
            // input's simd axis.
            outTensorInfoList.add(new JOutTensorInfo(initialCalcMem(calcTensorDesc), calcTensorDesc.getSerializationInfo()));
        }

        return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
    }
    
}
