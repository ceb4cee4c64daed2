/*
 * Picks one serialization and applies it to every input and output, but only when the inputs share
 * one rank and the outputs share one rank; otherwise the base class decides. BroadCast is a
 * separate entry point that orders axes by whether the first two input shapes match. Both paths
 * fix the serialization first, then build the output infos through calcOutTensorInfo.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

// Gives all inputs and outputs the serialization that is most common among the inputs.
public class OutputAsInput extends SigLayerTypeApi {

    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        // The ranks are checked within inputs and within outputs separately. Input rank and output
        // rank may still differ from each other.
        if (checkIfAllOutputHasSameNofDims(flnDesc) && checkIfAllInputHasSameNofDims(flnDesc)) {
            return getjInOutTensorInfos(flnDesc);
        }
        return super.calcInOutTensorInfos(flnDesc);
    }

    @NotNull
    protected JInOutTensorInfos getjInOutTensorInfos(JFlnDesc flnDesc) {
        int maxSer = 0 ;
        JSerializationInfo maxSerInfo = flnDesc.getInputs().get(0).getSerializationInfo();
        LinkedHashMap<JSerializationInfo, Integer> serInfos = new LinkedHashMap<>();
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        for (int i  = 0 ;  i <flnDesc.getInputs().size() ; i++ ){
            JSerializationInfo currJSer = flnDesc.getInputs().get(i).getSerializationInfo(); ;
            if(serInfos.containsKey(currJSer)){
                serInfos.put(currJSer, serInfos.get(currJSer) + 1);
            }else{
                serInfos.put(currJSer, 1);
            }
        }
        for (Map.Entry<JSerializationInfo , Integer> currEntry : serInfos.entrySet()){
            if(maxSer < currEntry.getValue()){
                maxSer = currEntry.getValue();
                maxSerInfo = currEntry.getKey();
            }
        }

        List<Integer> axisOrder = maxSerInfo.getAxisOrder();
        int simdAxis = maxSerInfo.getSimdAxis();

        for (int i = 0; i < flnDesc.getInputs().size(); i++) {
            JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
            JInTensorInfo jTensorInfo = new JInTensorInfo(serializationInfo);
            inTensorInfoList.add(jTensorInfo);
        }

        List<JSerializationInfo> serializationInfoList = new ArrayList<>();
        for (int i = 0; i < flnDesc.getOutputs().size(); i++) {
            JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
            serializationInfoList.add(serializationInfo);
        }

        // after we knew the output serialization we should calc the output info.
        List<JOutTensorInfo> outTensorInfoList = calcOutTensorInfo(flnDesc.getOutputs(), serializationInfoList);
        return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
    }

    /**
     * Zero or one output counts as uniform. Otherwise every output's rank is compared with the
     * first output's rank.
     */
    protected boolean checkIfAllOutputHasSameNofDims(JFlnDesc flnDesc) {
        int nofOutputs = flnDesc.getOutputs().size();
        if (nofOutputs <= 1) {
            return true;
        }
        int nofDims = flnDesc.getOutputs().get(0).getShape().size();
        for (JTensorDesc tensorDesc :flnDesc.getOutputs()) {
            if (tensorDesc.getShape().size() != nofDims) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as for outputs: zero or one input passes, and otherwise each input's rank must
     * equal the first input's rank.
     */
    protected boolean checkIfAllInputHasSameNofDims(JFlnDesc flnDesc) {
        int nofInputs = flnDesc.getInputs().size();
        if (nofInputs <= 1) {
            return true;
        }
        int nofDims = flnDesc.getInputs().get(0).getShape().size();
        for (JTensorDesc tensorDesc :flnDesc.getInputs()) {
            if (tensorDesc.getShape().size() != nofDims) {
                return false;
            }
        }
        return true;
    }


    /**
     * Needs at least two inputs, with the second input's rank at least that of the first. Every
     * input and output, including inputs after the second, gets the same order and SIMD axis.
     */
    public JInOutTensorInfos BroadCast(JFlnDesc flnDesc) {
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();

        // Axes where the two input shapes differ are ordered last, the others first.
        List<Integer> newAxisOrder = new ArrayList<>();
        JTensorDesc desc1 = flnDesc.getInputs().get(0);
        JTensorDesc desc2 = flnDesc.getInputs().get(1);
        int oneIdx = desc1.getShape().size() - 1;
        int notOneIdx = 0;
        // Matching axes get 0, 1, ... in turn, and differing axes get rank-1, rank-2, ...
        // downward. For example, [1,3,4] vs [2,3,4] gives [2,0,1]. add(i, ...) with i equal to the
        // current size appends.
        for (int i = 0; i < desc1.getShape().size(); i++) {
            if (!Objects.equals(desc1.getShape().get(i), desc2.getShape().get(i))) {
                newAxisOrder.add(i, oneIdx);
                oneIdx--;
            }
            else {
                newAxisOrder.add(i, notOneIdx);
                notOneIdx++;
            }
        }

        // The SIMD axis is the position holding 0, the first matching axis. For [2,0,1] that gives
        // 1. If no axis matches, indexOf returns -1.
        int simd = newAxisOrder.indexOf(0);

        for (int i = 0; i < flnDesc.getInputs().size(); i++) {
            JSerializationInfo serializationInfo = new JSerializationInfo(newAxisOrder, simd);
            JInTensorInfo jTensorInfo = new JInTensorInfo(serializationInfo);
            inTensorInfoList.add(jTensorInfo);
        }

        List<JSerializationInfo> serializationInfoList = new ArrayList<>();
        for (int i = 0; i < flnDesc.getOutputs().size(); i++) {
            JSerializationInfo serializationInfo = new JSerializationInfo(newAxisOrder, simd);
            serializationInfoList.add(serializationInfo);
        }

        // after we knew the output serialization we should calc the output info.
        List<JOutTensorInfo> outTensorInfoList = calcOutTensorInfo(flnDesc.getOutputs(), serializationInfoList);
        return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
    }
}
