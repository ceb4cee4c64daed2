/*
 * Plans layout and memory for type-transform layers with one input and one output.
 * calcInOutTensorInfos checks whether the physical memory increment at the first padded dimension
 * reaches Constants.MAX_MEM_INC. If it does, that dimension moves to the front of the axis order
 * for both tensors; if not, each tensor keeps its own axis info. Output memory then comes from
 * Reshape's scratch calculation when a simd axis is dropped from a multi-axis input, and from
 * outMemCalc on the padded output otherwise. Transpose extends this class.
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
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class TransformType extends SigLayerTypeApi {
    /**
     * Pads the output descriptor and refactors it with simd size NBPV / nbits along its optional
     * simd axis. It returns a one-element list so callers can treat it like the scratch path.
     */
    public List<JMemAssignment> outMemCalc(JTensorDesc outTensorDesc) {
        JTensorDesc outTensorDescPadded = Services.getPaddedTensorDesc(outTensorDesc);
        int nofBits = outTensorDescPadded.getJQinfo().getNbits();
        int simdSize = Constants.NBPV / nofBits;
        Optional<Integer> outSimdIdx = outTensorDescPadded.getSerializationInfo().getSimdAxisOpt();
        JTensorDesc newOutTensorDesc2 = Services.refactor(outTensorDescPadded, outSimdIdx, simdSize, nofBits, false, 0); 
        JMemAssignment memAssignment = Services.getDynamicMemAssigment(newOutTensorDesc2, false);
        return Arrays.asList(memAssignment);
    }

    private int getFirstPaddingSlice(JFlnDesc flnDesc) {
        JTensorDesc inputPaddedDesc = Services.getPaddedTensorDesc(flnDesc.getInputs().get(0));
        List<Integer> inputPaddedShape = inputPaddedDesc.getShape();
        JTensorDesc outputPaddedDesc = Services.getPaddedTensorDesc(flnDesc.getOutputs().get(0));
        List<Integer> outputPaddedShape = outputPaddedDesc.getShape();
        // first dimension in which the padded output is larger than the padded input
        int nofDims = inputPaddedShape.size();
        // Assumes the output has at least as many dims as the input. Example: padded input [1,3,5]
        // and output [1,4,5] give 1, and if no dimension grows, 0 is returned.
        for(int dimIdx = 0; dimIdx < nofDims; dimIdx++) {
            if(inputPaddedShape.get(dimIdx) < outputPaddedShape.get(dimIdx)) {
                return dimIdx;
            }
        }
        return 0;  // default
    }

    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        JTensorDesc inTensor = flnDesc.getInputs().get(0);
        JTensorDesc outTensor = flnDesc.getOutputs().get(0);
        // Copied so the swaps in the overflow branch leave the input's own axis order untouched.
        List<Integer> newAxisOrder = new ArrayList<Integer>(inTensor.getSerializationInfo().getAxisOrder());
        int padIndex = getFirstPaddingSlice(flnDesc);
        int memInc = Services.getPhyMemInc(inTensor, padIndex);
        JSerializationInfo inputSerializationInfo;
        JSerializationInfo outputSerializationInfo;
        if(memInc >= Constants.MAX_MEM_INC) { // overflow situation
            int phPadIdx = Services.logicIdxToPhyIdx(inTensor, padIndex);
            int logicIdxInFirstAxis = inTensor.getSerializationInfo().getAxisOrder().get(0);
            // Swaps two entries: padIndex goes to physical position 0, and the logical axis that
            // was there moves to padIndex's physical position. Example: order [2,0,1] with
            // padIndex 1 mapped to position 2 gives [1,0,2]. Input and output share this order but
            // keep their own pads and simd axes.
            newAxisOrder.set(0, padIndex);
            newAxisOrder.set(phPadIdx, logicIdxInFirstAxis);
            inputSerializationInfo = new JSerializationInfo(
                newAxisOrder, 
                inTensor.getSerializationInfo().getPrePadList(), 
                inTensor.getSerializationInfo().getPostPadList(), 
                inTensor.getSerializationInfo().getSimdAxisOpt());
            outputSerializationInfo = new JSerializationInfo(
                newAxisOrder, 
                outTensor.getSerializationInfo().getPrePadList(), 
                outTensor.getSerializationInfo().getPostPadList(), 
                outTensor.getSerializationInfo().getSimdAxisOpt());
        } else {
            inputSerializationInfo = new JSerializationInfo(inTensor.getSerializationInfo().getSimdAxisOpt(), inTensor.getSerializationInfo().getAxisInfo()); 
            outputSerializationInfo = new JSerializationInfo(outTensor.getSerializationInfo().getSimdAxisOpt(), outTensor.getSerializationInfo().getAxisInfo());
        }
        JInTensorInfo jTensorInfo = new JInTensorInfo(inputSerializationInfo);
        inTensorInfoList.add(jTensorInfo);
        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();

        boolean removeSimdFlag = flnDesc.getInputs().get(0).getSerializationInfo().getSimdAxisOpt().isPresent() && flnDesc.getOutputs().get(0).getSerializationInfo().getSimdAxisOpt().equals(Optional.empty());
        List<JMemAssignment> memList = new ArrayList<JMemAssignment>();
        // when the simd axis is removed and the input has more than one axis larger than one, scratch memory is used
        if(removeSimdFlag){
            int nofAxisLargerThanOne = countNumberOfAxisLargerThanOne(flnDesc.getInputs().get(0));
            // Example: input shape [4,8] has two axes above one and takes the scratch path, while
            // [1,8] has only one and falls through to outMemCalc.
            if(flnDesc.getInputs().get(0).getShape().size() > 1 && nofAxisLargerThanOne > 1){
                JMemAssignment memCalc = Reshape.calcMemScratch(flnDesc.getInputs().get(0));
                memList = Arrays.asList(memCalc);
            }
            else{
                memList = outMemCalc(flnDesc.getOutputs().get(0));
            }
        }
        else{
            memList = outMemCalc(flnDesc.getOutputs().get(0));
        }

        // Only the first assignment is used; both branches produce one-element lists.
        outTensorInfoList.add(new JOutTensorInfo(memList.get(0), outputSerializationInfo));
        return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
    }

    /**
     * Counts dimensions of size above one at any rank; for example [1,4,1,8] gives 2.
     */
    int countNumberOfAxisLargerThanOne(JTensorDesc tensorDesc) {
        int count = 0;
        for(int dimIdx = 0; dimIdx < tensorDesc.getShape().size(); dimIdx++) {
            int dimSize = tensorDesc.getShape().get(dimIdx);
            if(dimSize > 1) {
                count++;
            }
        }
        return count;
    }    
}
