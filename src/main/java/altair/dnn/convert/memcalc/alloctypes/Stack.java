/*
 * Chooses layouts for a stack layer that joins its inputs along a new dimension taken from the
 * first layer, which must be a JAxisLayer or the cast fails. Every input gets one serialization,
 * built from the axis order most inputs share and a SIMD axis from Services. Every output gets
 * that order shifted to make room for the stacked dimension. The stacked dimension goes innermost,
 * or outermost when Services reports a large memory increase.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.layers.JAxisLayer;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Stack extends GenType {
    @Override
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        JTensorDesc outTensor = flnDesc.getOutputs().get(0);
        Integer stackDim = ((JAxisLayer) flnDesc.getLayers().get(0)).getAxis();
        List<Integer> outShape = (outTensor).getShape();
        int nBits = flnDesc.getInputs().get(0).getJQinfo().getNbits();
        int roundUp = Constants.NBPV / nBits;
        int maxSer = 0;
        List<Integer>  maxAxisOrder = flnDesc.getInputs().get(0).getSerializationInfo().getAxisOrder();
        // Find the common serialization info
        LinkedHashMap<List<Integer>, Integer> serInfos = new LinkedHashMap<>();
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        for(int i = 0; i < flnDesc.getInputs().size(); i++){
            List<Integer> currJSer = flnDesc.getInputs().get(i).getSerializationInfo().getAxisOrder();
            if (serInfos.containsKey(currJSer)) {
                serInfos.put(currJSer, serInfos.get(currJSer) + 1);
            } else {
                serInfos.put(currJSer, 1);
            }
        }
        // Picks the most frequent axis order. The map keeps insertion order and the comparison is
        // strict, so a tie goes to the order seen first.
        for (Map.Entry<List<Integer>, Integer> currEntry : serInfos.entrySet()) {
            if(maxSer < currEntry.getValue()) {
                maxSer = currEntry.getValue();
                maxAxisOrder = currEntry.getKey();
            }
        }
        List<Integer>  axisOrder = maxAxisOrder;
        int simdAxis = Services.minMemConsumpSimdInOrOutBased(flnDesc, roundUp, true);
        JSerializationInfo newInSer = new JSerializationInfo(axisOrder, simdAxis);
        List<Integer>  newOutAxisOrder = new ArrayList<>(maxAxisOrder);
        // Axes at or above stackDim shift up by one and stackDim is appended innermost. Order
        // [1,0,2] with stackDim 1 becomes [2,0,3,1], and a SIMD axis of 1 becomes 2 by the same
        // rule.
        for(int i = 0; i < newOutAxisOrder.size(); i++)
            {
                if(newOutAxisOrder.get(i) >= stackDim)
                    newOutAxisOrder.set(i,newOutAxisOrder.get(i) + 1);
            }
        newOutAxisOrder.add(stackDim);
        JSerializationInfo newOutSer = new JSerializationInfo(newOutAxisOrder, simdAxis < stackDim ? simdAxis : simdAxis + 1);
        JTensorDesc newOutTensorDesc = new JTensorDesc(outShape,outTensor.getJQinfo(),outTensor.getSemantics(),newOutSer);

        int memInc = Services.getPhyMemInc(newOutTensorDesc,stackDim);
        // Moves stackDim from the innermost slot to the outermost slot, so [2,0,3,1] becomes
        // [1,2,0,3]; the SIMD axis is unchanged.
        if (memInc >= Constants.MAX_MEM_INC)
        {
            List<Integer>  newAxisOrder = new ArrayList<>(newOutTensorDesc.getSerializationInfo().getAxisOrder());
            newAxisOrder.remove(newAxisOrder.size() - 1);
            newAxisOrder.add(0,stackDim);
            newOutSer = new JSerializationInfo(newAxisOrder,newOutSer.getSimdAxis());
        }

        // All inputs share the same newInSer instance, and each output receives newOutSer.
        for(int i = 0; i < flnDesc.getInputs().size(); i++){
            JInTensorInfo jTensorInfo = new JInTensorInfo(newInSer);
            inTensorInfoList.add(jTensorInfo);
        }
        List<JSerializationInfo> serializationInfoList = new ArrayList<>();
        for(int i = 0; i < flnDesc.getOutputs().size(); i++){
            serializationInfoList.add(newOutSer);
        }
        List<JOutTensorInfo> outTensorInfoList = calcOutTensorInfo(flnDesc.getOutputs(), serializationInfoList);
        return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
    }

}
