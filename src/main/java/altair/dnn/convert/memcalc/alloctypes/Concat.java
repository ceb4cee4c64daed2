/*
 * Chooses one serialization shared by every input and output of a concat layer. Inputs or outputs
 * with differing ranks go to the OutputAsInput handling. Otherwise the most common input axis
 * order is taken, and a SIMD axis is picked to reduce memory. The order is then regrouped, leaving
 * the concat and SIMD axes out of the consecutive-dimension grouping. If the output's memory step
 * along the concat axis reaches MAX_MEM_INC, that axis is swapped to the front of the order.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Concat extends OutputAsInput {

    public Concat() {
    }

    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        // Fall back to the generic handling unless all inputs and all outputs have the same number of dims.
        if ((!checkIfAllOutputHasSameNofDims(flnDesc)) || (!checkIfAllInputHasSameNofDims(flnDesc))){
            return super.calcInOutTensorInfos(flnDesc);
        }

        int nBits = flnDesc.getInputs().get(0).getJQinfo().getNbits();
        int simd = Constants.NBPV / nBits;

        // maxSer starts at 0, so the first entry counted always replaces the default. maxAxisOrder
        // keeps input 0's order only if the loop does not run.
        int maxSer = 0;
        List<Integer> maxAxisOrder = flnDesc.getInputs().get(0).getSerializationInfo().getAxisOrder();

        //Count how often each input axis order occurs
        LinkedHashMap<List<Integer>, Integer> serInfos = new LinkedHashMap<>();
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();

        // The LinkedHashMap keeps first-seen order, so because the comparison below is strict, a
        // tie goes to the order seen first. Example: inputs with orders A, B, B give counts A=1,
        // B=2, and B is chosen.
        for (int i = 0; i < flnDesc.getInputs().size(); i++){
            List<Integer> currJSer = flnDesc.getInputs().get(i).getSerializationInfo().getAxisOrder();
            if (serInfos.containsKey(currJSer)){
                serInfos.put(currJSer, serInfos.get(currJSer)+1);
            } else {
                serInfos.put(currJSer, 1);
            }
        }

        // Pick the most common axis order among the inputs.
        for (  Map.Entry<List<Integer>, Integer> currEntry : serInfos.entrySet()  ){
            if (  maxSer < currEntry.getValue()  ){
                maxSer = currEntry.getValue();
                maxAxisOrder = currEntry.getKey();
            }
        }

        List<Integer> axisOrder = maxAxisOrder;

        // simd is the lane count, NBPV divided by the first input's bit width.
        Integer simdAxis = Services.minMemConsumpSimd(flnDesc, simd);

        int concatDimIdx = findConcatDimIdx(flnDesc);
        // findConcatDimIdx returns -1 when every dimension of input 0 matches the output; the SIMD
        // axis then stands in as the dimension to exclude.
        if(concatDimIdx == -1){
            concatDimIdx = simdAxis;
        }
        Set<Integer> excludedDims = new HashSet<>();
        excludedDims.add(concatDimIdx);
        excludedDims.add(simdAxis);
        // Both excluded dims are left out of the grouping, which is bounded by
        // COPY_MAX_NUM_OF_DIMS_PADDING.
        axisOrder = Services.findGroupsNumOfConsecutiveDims(axisOrder, excludedDims, Constants.COPY_MAX_NUM_OF_DIMS_PADDING);

        //TODO change to forbidden list instead
        JSerializationInfo newSer = new JSerializationInfo( axisOrder, simdAxis );

        //Move the concat axis outermost when its memory step is too large
        JTensorDesc outDesc = flnDesc.getOutputs().get(0);
        List<Integer> outShape = flnDesc.getOutputs().get(0).getShape();
        JTensorDesc newOutTensorDesc = new JTensorDesc(outShape, outDesc.getJQinfo(), outDesc.getSemantics(), newSer);

        // getConcatIndex is separate from concatDimIdx: it looks for the first dimension where
        // input 0 is smaller than the output, and it returns 0, not -1, when there is none.
        int concatIndex = getConcatIndex(flnDesc);
        int memInc = Services.getPhyMemInc(newOutTensorDesc, concatIndex);
        // The swap puts the concat axis first and moves the old first axis to the concat axis's
        // physical slot, keeping the order a permutation. Example: [0, 1, 2] with concat axis 1
        // becomes [1, 0, 2].
        if ( memInc >= Constants.MAX_MEM_INC){
            int phySliceIdx = Services.logicIdxToPhyIdx(newOutTensorDesc, concatIndex);
            int logicIdxInFirstAxis = newOutTensorDesc.getSerializationInfo().getAxisOrder().get(0);
            List<Integer> newAxisOrder = new ArrayList<>(newOutTensorDesc.getSerializationInfo().getAxisOrder());
            newAxisOrder.set(0, concatIndex);
            newAxisOrder.set(phySliceIdx, logicIdxInFirstAxis);
            newSer = new JSerializationInfo(newAxisOrder, newSer.getSimdAxis());
        }

        // Every input gets the same serialization object, so all inputs share the output's layout.
        for(int i = 0; i < flnDesc.getInputs().size(); i++){
            JInTensorInfo jTensorInfo = new JInTensorInfo(newSer);
            inTensorInfoList.add(jTensorInfo);
        }


        List<JSerializationInfo> serializationInfoList = new ArrayList<>();

        // One copy of newSer per output, matching the list size that calcOutTensorInfo pairs with
        // the outputs.
        for (int i = 0; i <  flnDesc.getOutputs().size(); i ++) {
            serializationInfoList.add(newSer);
        }
        List<JOutTensorInfo> outTensorInfoList = calcOutTensorInfo(flnDesc.getOutputs(), serializationInfoList);
        return new JInOutTensorInfos(inTensorInfoList,outTensorInfoList);
    }

    private int getConcatIndex(JFlnDesc flnDesc) {
        List<Integer> inShape = flnDesc.getInputs().get(0).getShape();
        List<Integer> outShape = flnDesc.getOutputs().get(0).getShape();

        int nofDims = inShape.size();

        for (int dimIdx = 0; dimIdx < nofDims; dimIdx++){
            if (inShape.get(dimIdx) < outShape.get(dimIdx)){
                return dimIdx;
            }
        }

        return 0;

    }

    /**
     * Compares input 0 with the output, dimension by dimension. Example: in [2, 3, 5], out [2, 7,
     * 5] gives 1. The other inputs are not inspected.
     */
    private int findConcatDimIdx(JFlnDesc flnDesc) {

        List<Integer> outputShape = flnDesc.getOutputs().get(0).getShape();

        List<JTensorDesc> inputs = flnDesc.getInputs();

        List<Integer> inputShape = inputs.get(0).getShape();

        for (int inDim = 0; inDim < inputShape.size(); inDim++){
            if (!inputShape.get(inDim).equals(outputShape.get(inDim))) {
                return inDim;
            }
        }

        return -1;
    }

}
