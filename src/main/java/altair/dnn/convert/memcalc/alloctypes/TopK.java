/*
 * Lays out a TopK layer so that the last input axis, the k axis, is stored first and serves as the
 * simd axis. The single input and both outputs share that reordered axis order, and each output's
 * memory comes from the base class's initialCalcMem. Outputs are read by position, index 0 being
 * the discarded one and index 1 the kept one, and the returned list keeps that order.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TopK extends SigLayerTypeApi{

    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        JTensorDesc inputDesc = flnDesc.getInputs().get(0);
        JTensorDesc devNulloutputDesc = flnDesc.getOutputs().get(0);
        JTensorDesc outputDesc = flnDesc.getOutputs().get(1);

        JSerializationInfo inOrigSer = inputDesc.getSerializationInfo();
        List<Integer> inAxisOrder = new ArrayList<>(inOrigSer.getAxisOrder());
        //put k axis (the last axis) at the beginning of the axis order; it is also used as the simd axis
        Integer kAxis = inputDesc.getShape().size() - 1;
        // The Integer type matters because List.remove(Object) drops the value kAxis, not the
        // element at that index. Example: order [0,1,2,3] becomes [0,1,2] and then [3,0,1,2].
        inAxisOrder.remove(kAxis);
        inAxisOrder.add(0, kAxis); 
        JSerializationInfo newInSer = new JSerializationInfo(inAxisOrder, kAxis);
        List<JInTensorInfo> inputs = Arrays.asList(new JInTensorInfo(newInSer));

        JSerializationInfo newOutSer = new JSerializationInfo(inAxisOrder, kAxis);
        // super is named explicitly so the memory comes from the base implementation even if a
        // subclass overrides initialCalcMem.
        JMemAssignment outMemAssigment = super.initialCalcMem(new JTensorDesc(outputDesc.getShape(), outputDesc.getJQinfo(), outputDesc.getSemantics(), newOutSer));
        JOutTensorInfo outTensorInfo = new JOutTensorInfo(outMemAssigment, newOutSer);

        JSerializationInfo devNullOutSer = new JSerializationInfo(inAxisOrder, kAxis);
        JMemAssignment devNullMemAssigment = super.initialCalcMem(new JTensorDesc(devNulloutputDesc.getShape(), devNulloutputDesc.getJQinfo(), devNulloutputDesc.getSemantics(), devNullOutSer));
        JOutTensorInfo devNullTensorInfo = new JOutTensorInfo(devNullMemAssigment, devNullOutSer);
        
        List<JOutTensorInfo> outputs = Arrays.asList(devNullTensorInfo, outTensorInfo);

        return new JInOutTensorInfos(inputs, outputs);
    }

}
