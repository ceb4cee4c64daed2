/*
 * Chooses the memory layout (axis order and SIMD axis) for the two inputs and the outputs of a
 * binary layer, and sizes each output's memory, adding an extra static amount that depends on the
 * layer type and on inputs whose ml size is above one. calcInOutTensorInfos sorts the layer by how
 * many inputs are constant, whether it divides, the inputs' ml sizes and whether a constant is all
 * ones. It then applies one of three strategies: copy a reference input's layout to everything;
 * keep the non-constant input's layout, switching only to a cheaper SIMD axis; or compute one
 * shared axis order and SIMD axis. Instance fields carry state between steps: updateExtraMemSize
 * must run before any output memory is computed, and changingSerModeInputs before
 * changingSerModeOutputs.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.DspAdvisor;
import altair.dnn.convert.memcalc.api.HwName;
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
import java.util.Arrays;
import java.util.List;

/*
 * Output as Input
 *   axis order - common for all inputs
 *   simd axis  -  calculated based on best simd axis
 *   below strategy is chosen based on some heuristics, it doesn't mean there is no other optimal choice
 */
public class BinaryOp extends OutputAsInput{
    /**
     * Extra static memory added to every output computed after the last updateExtraMemSize call;
     * that method resets it to zero first, so it never carries over between layers.
     */
    private int extraMemSizeRquired = 0;
    /**
     * Set at the start of calcInOutTensorInfos and read by constAllOnesMode, which does not
     * receive the layer type as a parameter.
     */
    private String layerType;
    /**
     * Shared SIMD axis written by changingSerModeInputs and read by changingSerModeOutputs; it is
     * only valid after the inputs call for the same layer.
     */
    private int simdAxis;
    /**
     * Shared axis order with the same producer, consumer and ordering rule as simdAxis.
     */
    private List<Integer> axisOrder;

    /**
     * Picks a strategy and returns input layouts plus output layouts and memory; in every branch
     * inputs are built first, then the extra size is updated, then outputs are built, because
     * output memory reads extraMemSizeRquired.
     */
    @Override
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        // Only the first significant layer type decides the mode; an exact match with "DIV_TYPE"
        // turns on division handling.
        layerType = flnDesc.getSignificantlayertype().get(0);
        List<Integer> allConstsIndices = Services.getAllConstInputIndexes(flnDesc);
        boolean isConstWithMlVecAndNotDiv = false;
        boolean divMode = layerType.equals("DIV_TYPE");
        List<JInTensorInfo> inTensorsInfo;
        List<JOutTensorInfo> outTensorsInfo;

        // Both inputs are constant; the code reads exactly inputs 0 and 1.
        if ((allConstsIndices.size() == 2)){
            JTensorDesc desc0 = flnDesc.getInputs().get(0);
            JTensorDesc desc1 = flnDesc.getInputs().get(1);
            boolean isOneMlInput0 = desc0.getJQinfo().getMlSize() == 1;
            boolean isOneMlInput1 = desc1.getJQinfo().getMlSize() == 1;
            boolean allOnesInput0 = Services.isAllOnes(desc0);
            boolean allOnesInput1 = Services.isAllOnes(desc1);

            // Division, or both constants with ml size 1, goes through the all-ones check first;
            // non-division with at least one ml size above 1 falls to the else branch.
            if (divMode || (isOneMlInput0 && isOneMlInput1)){
                if (allOnesInput0 || allOnesInput1){
                    JInOutTensorInfos jInOutTensorInfos = constAllOnesMode(flnDesc);
                    inTensorsInfo = jInOutTensorInfos.getInTensorInfos();
                    outTensorsInfo = jInOutTensorInfos.getOutTensorInfos();
                }
                else{
                    // Only reachable in division mode, since otherwise both ml sizes are 1 here.
                    // The layout follows the input whose ml size is not 1: input0 with ml size 1
                    // gives constIndex 1, otherwise 0.
                    if (!isOneMlInput0 || !isOneMlInput1) {
                        int constIndex = (isOneMlInput0) ? 1 : 0;
                        inTensorsInfo = alignedToConstModeInputs(flnDesc, constIndex);
                        updateExtraMemSize(flnDesc.getInputs(), inTensorsInfo, layerType, constIndex);
                        outTensorsInfo = alignedToConstModeOutputs(flnDesc, constIndex);
                    } else {
                        inTensorsInfo = changingSerModeInputs(flnDesc);
                        updateExtraMemSize(flnDesc.getInputs(), inTensorsInfo, layerType, 0);
                        outTensorsInfo = changingSerModeOutputs(flnDesc);
                    }
                }
            }
            else{
                // Here divMode is false, so updateExtraMemSize ignores its index argument and only
                // the ml sizes pick the extra size.
                if (isOneMlInput0 && !isOneMlInput1){
                    inTensorsInfo = alignedToConstModeInputs(flnDesc, true);
                    updateExtraMemSize(flnDesc.getInputs(), inTensorsInfo, layerType, 1);
                    outTensorsInfo = alignedToConstModeOutputs(flnDesc, true);
                }
                else if (!isOneMlInput0 && isOneMlInput1){
                    inTensorsInfo = alignedToConstModeInputs(flnDesc, true);
                    updateExtraMemSize(flnDesc.getInputs(), inTensorsInfo, layerType, 0);
                    outTensorsInfo = alignedToConstModeOutputs(flnDesc, true);
                }
                else{
                    inTensorsInfo = changingSerModeInputs(flnDesc);
                    updateExtraMemSize(flnDesc.getInputs(), inTensorsInfo, layerType, 0);
                    outTensorsInfo = changingSerModeOutputs(flnDesc);
                }
            }
        }
        else{
            // One or no constant input; the first constant decides whether the const-driven
            // strategies apply.
            if (allConstsIndices.size() > 0){
                int constInIdx = allConstsIndices.get(0);
                // A constant with ml size above one is excluded from the const-driven strategies
                // unless the layer divides.
                isConstWithMlVecAndNotDiv = flnDesc.getInputs().get(constInIdx).getJQinfo().getMlSize() > 1 && !divMode;
            }
            // Reached with a constant when the layer divides or the constant's ml size is at most
            // 1.
            if (allConstsIndices.size() > 0 && !isConstWithMlVecAndNotDiv) {
                int constInIdx = allConstsIndices.get(0);
                JTensorDesc constDesc = flnDesc.getInputs().get(constInIdx);
                if (Services.isAllOnes(constDesc)) {
                    JInOutTensorInfos jInOutTensorInfos = constAllOnesMode(flnDesc);
                    inTensorsInfo = jInOutTensorInfos.getInTensorInfos();
                    outTensorsInfo = jInOutTensorInfos.getOutTensorInfos();
                }
                else{
                    // Given the check above, ml size above one here implies division mode; the
                    // layout then follows the first constant input.
                    if (constDesc.getJQinfo().getMlSize() > 1) {
                        inTensorsInfo = alignedToConstModeInputs(flnDesc, true);
                        updateExtraMemSize(flnDesc.getInputs(), inTensorsInfo, layerType, constInIdx);
                        outTensorsInfo = alignedToConstModeOutputs(flnDesc, true);
                    } else {
                        inTensorsInfo = changingSerModeInputs(flnDesc);
                        updateExtraMemSize(flnDesc.getInputs(), inTensorsInfo, layerType, constInIdx);
                        outTensorsInfo = changingSerModeOutputs(flnDesc);
                    }
                }
            }
            else{
                // No usable constant: every input gets a shared layout, and the extra size is
                // based on an ml-vector input if there is one.
                boolean mlVecIdxInInput0 = flnDesc.getInputs().get(0).getJQinfo().getMlSize() > 1;
                boolean mlVecIdxInInput1 = flnDesc.getInputs().get(1).getJQinfo().getMlSize() > 1;
                // Input0 wins when both have ml size above one; -1 is never passed on, because the
                // branch using this index requires one of the flags.
                int inputIdxWithMlVec = mlVecIdxInInput0 ? 0 : mlVecIdxInInput1 ? 1 : -1;

                inTensorsInfo = changingSerModeInputs(flnDesc);
                if (mlVecIdxInInput0 || mlVecIdxInInput1){
                    updateExtraMemSize(flnDesc.getInputs(), inTensorsInfo, layerType, inputIdxWithMlVec);
                }
                else{
                    // Default index 1 when there are no constants; in division mode this changes
                    // which branch of updateExtraMemSize applies.
                    int constInIdx = 1;
                    if (allConstsIndices.size() > 0){
                        constInIdx = allConstsIndices.get(0);
                    }
                    updateExtraMemSize(flnDesc.getInputs(), inTensorsInfo, layerType, constInIdx);
                }
                outTensorsInfo = changingSerModeOutputs(flnDesc);
            }
        }
        return new JInOutTensorInfos(inTensorsInfo, outTensorsInfo);
    }

    /**
     * Gives every input a new serialization with the reference input's axis order and SIMD axis,
     * the reference being the first constant input when constFlag is true and the first
     * non-constant one otherwise.
     */
    protected List<JInTensorInfo> alignedToConstModeInputs(JFlnDesc flnDesc, boolean constFlag){
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        int idx = constFlag? Services.getFirstConstInputIndex(flnDesc) : Services.getFirstNonConstInputIndex(flnDesc);
        JSerializationInfo ser = flnDesc.getInputs().get(idx).getSerializationInfo();
        for (JTensorDesc desc : flnDesc.getInputs()){
            JSerializationInfo newSer = new JSerializationInfo(ser.getAxisOrder(), ser.getSimdAxis());
            inTensorInfoList.add(new JInTensorInfo(newSer));
        }
        return inTensorInfoList;
    }

    /**
     * Same as the boolean overload, but the reference input is given by position, so the caller
     * picks it directly.
     */
    protected List<JInTensorInfo> alignedToConstModeInputs(JFlnDesc flnDesc, int constIndex){
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        JSerializationInfo ser = flnDesc.getInputs().get(constIndex).getSerializationInfo();
        for (JTensorDesc desc : flnDesc.getInputs()){
            JSerializationInfo newSer = new JSerializationInfo(ser.getAxisOrder(), ser.getSimdAxis());
            inTensorInfoList.add(new JInTensorInfo(newSer));
        }
        return inTensorInfoList;
    }

    /**
     * Each output gets the reference input's axis order and SIMD axis; memory comes from
     * initialCalcMem, so it includes whatever extraMemSizeRquired holds at the time of the call.
     */
    protected List<JOutTensorInfo> alignedToConstModeOutputs(JFlnDesc flnDesc, boolean constFlag){
        int idx = constFlag? Services.getFirstConstInputIndex(flnDesc) : Services.getFirstNonConstInputIndex(flnDesc);
        JSerializationInfo constSer = flnDesc.getInputs().get(idx).getSerializationInfo();
        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
        for (JTensorDesc desc: flnDesc.getOutputs()){
            JSerializationInfo calcSer = new JSerializationInfo(constSer.getAxisOrder(), constSer.getSimdAxis());
            JTensorDesc calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), calcSer);
            outTensorInfoList.add(new JOutTensorInfo(initialCalcMem(calcTensorDesc), calcTensorDesc.getSerializationInfo()));
        }
        return outTensorInfoList;
    }

    /**
     * Position-based counterpart of the boolean overload above; the same ordering rule applies for
     * extraMemSizeRquired.
     */
    protected List<JOutTensorInfo> alignedToConstModeOutputs(JFlnDesc flnDesc, int constIdx){
        JSerializationInfo constSer = flnDesc.getInputs().get(constIdx).getSerializationInfo();
        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
        for (JTensorDesc desc: flnDesc.getOutputs()){
            JSerializationInfo calcSer = new JSerializationInfo(constSer.getAxisOrder(), constSer.getSimdAxis());
            JTensorDesc calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), calcSer);
            outTensorInfoList.add(new JOutTensorInfo(initialCalcMem(calcTensorDesc), calcTensorDesc.getSerializationInfo()));
        }
        return outTensorInfoList;
    }

    /**
     * Keeps the layouts of the inputs as given, except that the non-constant input may move to a
     * SIMD axis with smaller dynamic memory; outputs reuse that input's axis order and final SIMD
     * axis.
     */
    protected JInOutTensorInfos constAllOnesMode(JFlnDesc flnDesc){
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
        JTensorDesc jTensorDesc;
        int selectedSimdAxis, inputNewSimdAxis, constAllOneIndex;
        int inputIndex = Services.getFirstNonConstInputIndex(flnDesc);
        List<Integer> inputAxisOrder;
        if (inputIndex > -1){
            // Assumes exactly two inputs, so the other index is the all-ones constant.
            int constInIdx = 1 - inputIndex;
            constAllOneIndex = constInIdx;
            JTensorDesc inputDesc = flnDesc.getInputs().get(inputIndex);
            // SIMD lane count comes from dividing Constants.NBPV by the input's bit width.
            int simdSize = Constants.NBPV / inputDesc.getJQinfo().getNbits();
            inputNewSimdAxis = Services.getSimdAxisThatMinimizeMemConsump(inputDesc.getShape(),
                    inputDesc.getSerializationInfo().getSimdAxis(), simdSize, Arrays.asList(new Boolean[0]));
            // Starts from the current SIMD axis; it is replaced only if the candidate saves memory
            // in the loop below.
            selectedSimdAxis = inputDesc.getSerializationInfo().getSimdAxis();
            inputAxisOrder = inputDesc.getSerializationInfo().getAxisOrder();
        }
        else{
            // No non-constant input: the layout source is the input that is not the all-ones one,
            // with input0 checked first.
            boolean allInputsConsts = inputIndex == -1;
            constAllOneIndex = Services.isAllOnes(flnDesc.getInputs().get(0)) ? 0 : 1;
            JTensorDesc regDesc = new JTensorDesc(flnDesc.getInputs().get(1 - constAllOneIndex));
            if (!allInputsConsts){
                regDesc = flnDesc.getInputs().get(inputIndex);
            }
            int simdSize = Constants.NBPV / regDesc.getJQinfo().getNbits();
            inputNewSimdAxis = Services.getSimdAxisThatMinimizeMemConsump(regDesc.getShape(),
                    regDesc.getSerializationInfo().getSimdAxis(), simdSize, Arrays.asList(new Boolean[0]));
            selectedSimdAxis = regDesc.getSerializationInfo().getSimdAxis();
            inputAxisOrder = regDesc.getSerializationInfo().getAxisOrder();
        }
        for (int curInIdx = 0; curInIdx < flnDesc.getInputs().size(); curInIdx++){
            jTensorDesc = flnDesc.getInputs().get(curInIdx);
            // Only the non-constant input is re-evaluated; when all inputs are constant,
            // inputIndex is -1, so every input keeps its serialization and outputs use regDesc's
            // current axes.
            if (curInIdx == inputIndex){
                JSerializationInfo newSer = new JSerializationInfo(inputAxisOrder, inputNewSimdAxis);
                JTensorDesc calcTensorDescWithNewSer = new JTensorDesc(jTensorDesc.getShape(), jTensorDesc.getJQinfo(),
                        jTensorDesc.getSemantics(), newSer);
                // Only dynamic sizes are compared, so the extraMemSizeRquired left over from an
                // earlier call, which affects just the static size, cannot sway the choice.
                int newDynamicMemSize = initialCalcMem(calcTensorDescWithNewSer).getDynamicSize();
                int oldDynamicMemSize = initialCalcMem( jTensorDesc).getDynamicSize();
                JSerializationInfo selectedSer = jTensorDesc.getSerializationInfo();
                // Strictly smaller wins: for example, 4096 against 6144 switches to the new axis,
                // while equal sizes keep the original.
                if (newDynamicMemSize < oldDynamicMemSize){
                    selectedSer = newSer;
                    selectedSimdAxis = inputNewSimdAxis;
                }
                inTensorInfoList.add(new JInTensorInfo(selectedSer));
            }
            else {
                inTensorInfoList.add(new JInTensorInfo(jTensorDesc.getSerializationInfo()));
            }
        }
        // checking how much external memory is required for LUT in certain case
        updateExtraMemSize(flnDesc.getInputs(), inTensorInfoList, layerType, constAllOneIndex);
        // Outputs are built after updateExtraMemSize, so each static size includes the extra
        // amount.
        for (int curOutIdx = 0; curOutIdx < flnDesc.getOutputs().size(); curOutIdx++){
            jTensorDesc = flnDesc.getOutputs().get(curOutIdx);
            JSerializationInfo calcSer = new JSerializationInfo(inputAxisOrder, selectedSimdAxis);
            JTensorDesc calcTensorDesc = new JTensorDesc(jTensorDesc.getShape(), jTensorDesc.getJQinfo(),
                    jTensorDesc.getSemantics(), calcSer);
            outTensorInfoList.add(new JOutTensorInfo(initialCalcMem(calcTensorDesc), calcSer));
        }
        JInOutTensorInfos jInOutTensorInfos = new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
        return jInOutTensorInfos;
    }

    /**
     * Delegates the input layouts to the Elementwise strategy without changing them.
     */
    protected List<JInTensorInfo> dontChangeSerInput(JFlnDesc flnDesc){
        Elementwise elementwise = new Elementwise();
        JInOutTensorInfos tempInOutTensorInfosTemp = elementwise.calcInOutTensorInfos(flnDesc);
        return tempInOutTensorInfosTemp.getInTensorInfos();
    }

    /**
     * Takes only the first output of the Elementwise result, adds extraMemSizeRquired to its
     * static size, sets the last two assignment fields to zero, and returns a fixed-size
     * one-element list.
     */
    protected List<JOutTensorInfo> dontChangeSerOutput(JFlnDesc flnDesc){
        Elementwise elementwise = new Elementwise();
        JInOutTensorInfos tempInOutTensorInfosTemp = elementwise.calcInOutTensorInfos(flnDesc);
        JOutTensorInfo tempOutTensorInfo = tempInOutTensorInfosTemp.getOutTensorInfos().get(0);
        JMemAssignment tempMemAssigment = tempOutTensorInfo.getMemAssignment();
        JMemAssignment memAssigmentWithLut = new JMemAssignment(
                tempMemAssigment.getDynamicSize(), tempMemAssigment.getStaticSize() + extraMemSizeRquired, 0, 0);
        JOutTensorInfo outTensorInfo = new JOutTensorInfo(memAssigmentWithLut,
                tempOutTensorInfo.getSerializationInfo());
        List<JOutTensorInfo> outTensorInfoList = Arrays.asList(outTensorInfo);
        return outTensorInfoList;
    }

    protected List<JInTensorInfo> changingSerModeInputs(JFlnDesc flnDesc) {
        // find common axis order for all inputs
        JTensorDesc in0 = flnDesc.getInputs().get(0);
        // Reads exactly two inputs; the rank of input0 decides the large-rank case.
        JTensorDesc in1 = flnDesc.getInputs().get(1);
        int nofAxis = in0.getShape().size();
        // Differently shaped inputs with more than four axes use Services' broadcast ordering;
        // otherwise the axis order that is most common among the inputs is used.
        if (!in0.getShape().equals(in1.getShape()) && nofAxis > 4) {
            axisOrder = Services.broadcastAxisOrderForLargeNofAxis(flnDesc);
        } else {
            axisOrder = Services.findMostCommonAxisOrderOnInputs(flnDesc);
        }
        // find common simd axis for all inputs
        simdAxis = calcBestSimdAxis(flnDesc);
        // Every input receives the same axis order and SIMD axis, stored in the fields for
        // changingSerModeOutputs.
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        for (JTensorDesc desc : flnDesc.getInputs()) {
            JSerializationInfo newSer = new JSerializationInfo(axisOrder, simdAxis);
            inTensorInfoList.add(new JInTensorInfo(newSer));
        }
        return inTensorInfoList;
    }

    protected List<JOutTensorInfo> changingSerModeOutputs(JFlnDesc flnDesc){
        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
        for (JTensorDesc desc : flnDesc.getOutputs()){
            // With several outputs, an output of shape [1] is treated as scratch and skipped, so
            // the returned list can be shorter than the outputs list. A single output is never
            // skipped.
            boolean isScratch =  (flnDesc.getOutputs().size()> 1 && desc.getShape().size() == 1 &
                    desc.getShape().get(0) == 1);
            if(isScratch){
                continue;
            }
            // Uses the fields set by changingSerModeInputs; calling this first would use the
            // values left from an earlier layer.
            JSerializationInfo newSer = new JSerializationInfo(axisOrder, simdAxis);
            JTensorDesc calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), newSer);
            outTensorInfoList.add(new JOutTensorInfo(initialCalcMem(calcTensorDesc),
                    calcTensorDesc.getSerializationInfo()));
        }
        return outTensorInfoList;
    }

    /*
     rearanging axis so that axis with broadcast (size == 1) will be first,
     this helps in minimizing temp buffer usgae when (nofAxisOut > 4)
  **/
    protected List<Integer> broadcastAxisOrderForLargeNofAxis(JFlnDesc flnDesc) {
        // Assumes both inputs have the same rank, since input1 is indexed up to input0's rank.
        JTensorDesc desc1 = flnDesc.getInputs().get(0);
        JTensorDesc desc2 = flnDesc.getInputs().get(1);
        int nofAxis = desc1.getShape().size();
        List<Integer> newAxisOrder = new ArrayList<>();
        List<Integer> bcastAxisOnIn0 = new ArrayList<>();
        List<Integer> bcastAxisOnIn1 = new ArrayList<>();
        List<Integer> nonBcastAxis = new ArrayList<>();
        // Puts each axis into one group: input0 smaller (broadcast on input0), input1 smaller, or
        // equal.
        for (int i = 0; i < nofAxis; i++ ){
            int dimSize0 = desc1.getShape().get(i);
            int dimSize1 = desc2.getShape().get(i);
            if (dimSize0 < dimSize1){
                bcastAxisOnIn0.add(i);
            }
            else if (dimSize0 > dimSize1){
                bcastAxisOnIn1.add(i);
            }
            else{
                nonBcastAxis.add(i);
            }
        }
        // Groups are joined in that order, each keeping ascending axis order. Example: input0
        // [1,8,4,1,5] and input1 [3,8,1,6,5] give [0,3] + [2] + [1,4] = [0,3,2,1,4].
        for (Integer axis : bcastAxisOnIn0){
            newAxisOrder.add(axis);
        }
        for (Integer axis : bcastAxisOnIn1){
            newAxisOrder.add(axis);
        }
        for (Integer axis : nonBcastAxis){
            newAxisOrder.add(axis);
        }
        return newAxisOrder;
    }

    int calcBestSimdAxis(JFlnDesc flnDesc){
        // Lane count comes from the first output's bit width and applies to every candidate axis.
        int simd = Constants.NBPV / flnDesc.getOutputs().get(0).getJQinfo().getNbits();
        int simdAxisMinMem = Services.minMemConsumpSimd(flnDesc, simd);
        int requiredByteSizeMinMem = Services.requiredByteSizeForInputsAndOutputs(flnDesc, simdAxisMinMem);
        int simdAxisMostCommon = Services.findMostCommonSimdAxisOnInputs(flnDesc);
        int requiredByteMostCommon = Services.requiredByteSizeForInputsAndOutputs(flnDesc, simdAxisMostCommon);
        double thr = 0.25;
        int maxMemory = 4194240;
        // Relative extra cost of the most common axis over the minimum-memory axis: 1200 bytes
        // against 1000 gives 0.2.
        double ratio = (double) requiredByteMostCommon / requiredByteSizeMinMem - 1;
        // Equal cost prefers the most common axis even when it exceeds the maxMemory cap.
        if (ratio == 0.0){
            return simdAxisMostCommon;
        }
        // Keeps the most common axis if it costs at most 25% more and fits in maxMemory; 1200
        // against 1000 keeps it, 1300 against 1000 (0.3) switches to the minimum-memory axis.
        if (!(ratio > thr) && requiredByteMostCommon <= maxMemory){
            return simdAxisMostCommon;
        }
        return simdAxisMinMem;
    }

    protected void updateExtraMemSize(List<JTensorDesc> inputs, List<JInTensorInfo> jInTensorInfos, String flnType,
                                   int constInIdx){
        // Reset first so a layer that needs no extra memory does not keep the previous layer's
        // value.
        extraMemSizeRquired = 0;
        JTensorDesc input0Orig = inputs.get(0);
        List<JSerializationInfo> input0SerInfo = jInTensorInfos.get(0).getSerializationInfos();
        JTensorDesc input1Orig = inputs.get(1);
        List<JSerializationInfo> input1SerInfo = jInTensorInfos.get(1).getSerializationInfos();
        // Rebuilds each input with the last serialization chosen for it, so physical memory is
        // measured in the new layout.
        JTensorDesc input0 = new JTensorDesc(input0Orig.getShape(), input0Orig.getJQinfo(),
                input0Orig.getSemantics(), input0SerInfo.get(input0SerInfo.size()-1));
        JTensorDesc input1 = new JTensorDesc(input1Orig.getShape(), input1Orig.getJQinfo(),
                input1Orig.getSemantics(), input1SerInfo.get(input1SerInfo.size()-1));
        if (flnType.equals("DIV_TYPE")) {
            // Division always reserves a table, 640 or 512 depending on DspAdvisor.hwName, and may
            // add one input's physical memory.
            int tableSize = DspAdvisor.hwName == HwName.LYNX ? 640 : 512;
            extraMemSizeRquired = tableSize;
            JTensorDesc denominatorTensor = input1;

            // Input1 is treated as the denominator; its memory is added only when its ml size is
            // above one and constInIdx is not 1.
            if (denominatorTensor.getJQinfo().getMlSize() > 1  && constInIdx != 1) {
                extraMemSizeRquired = tableSize + Services.getPhyMemTensorConsumption(input1);
            }
            else if (input0.getJQinfo().getMlSize() > 1) {
                extraMemSizeRquired = tableSize + Services.getPhyMemTensorConsumption(input0);
            }
            else if (denominatorTensor.getJQinfo().getMlSize() > 1 && constInIdx == 1) {
                extraMemSizeRquired = 0;
            }
        } else {
            // Outside division, the first input with ml size above one decides: its physical
            // memory, doubled at 16 bits. Input0 takes precedence; if neither has ml size above
            // one the extra stays 0.
            if (input0.getJQinfo().getMlSize() > 1) {
                extraMemSizeRquired = input0.getJQinfo().getNbits() == 16 && input0.getJQinfo().getMlSize() > 1
                        ? 2 * Services.getPhyMemTensorConsumption(input0)
                        : Services.getPhyMemTensorConsumption(input0);

            } else if (input1.getJQinfo().getMlSize() > 1) {
                extraMemSizeRquired = input1.getJQinfo().getNbits() == 16 && input1.getJQinfo().getMlSize() > 1
                        ? 2 * Services.getPhyMemTensorConsumption(input1)
                        : Services.getPhyMemTensorConsumption(input1);
            }
        }
    }

    /**
     * Memory of a tensor in a given layout: pad it, reshape it along its SIMD axis and take the
     * dynamic assignment, then add extraMemSizeRquired to the static part.
     */
    @Override
    protected JMemAssignment initialCalcMem(JTensorDesc tensorDesc){
        JTensorDesc PaddedTensorDesc = Services.getPaddedTensorDesc(tensorDesc);
        // Bit width is capped at 32, so a 64-bit tensor is laid out with the lane count of 32
        // bits.
        int nofBits = Math.min(32, PaddedTensorDesc.getJQinfo().getNbits());
        int simdSize = Constants.NBPV / nofBits;
        int outSimdIdx = PaddedTensorDesc.getSerializationInfo().getSimdAxis();
        JTensorDesc newOutTensorDesc = Services.refactor(PaddedTensorDesc, outSimdIdx, simdSize, nofBits, false, 0);
        JMemAssignment memAssignment =  Services.getDynamicMemAssigment(newOutTensorDesc, true);
        JMemAssignment memAssigmentWithLut = new JMemAssignment(
                memAssignment.getDynamicSize(),
                memAssignment.getStaticSize() + extraMemSizeRquired,
                0,
                0);
        return memAssigmentWithLut;
    }

    /**
     * Returns the position of the first input whose layer type starts with "CONST" and whose ml
     * size is above one, or -1 if none; a null layer type never matches.
     */
    private static int getConstWithMlVecIdx(JFlnDesc flnDesc){
        int idx = -1;
        for (int i = 0; i < flnDesc.getInputs().size(); i++){
            if (flnDesc.getInputs().get(i).getLayerType() != null &&
                    flnDesc.getInputs().get(i).getLayerType().startsWith("CONST") &&
                    (flnDesc.getInputs().get(i).getJQinfo().getMlSize() > 1)){
                return i;
            }
        }
        return idx;
    }
}
