/*
 * Chooses memory layouts for an unstack operation. It reads the first input, the first output and
 * the first layer's axis, and lets Services pick a SIMD axis in output numbering. It maps that
 * axis into input numbering and builds a candidate input serialization. If stepping along the
 * unstacked axis is too costly, or the output has three or more dimensions, that axis is swapped
 * into the last physical slot. Every input gets the resulting serialization, and every output gets
 * one derived from it by removing the unstacked axis.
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
import java.util.List;

public class Unstack extends GenType {

    @Override
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        // Assumes at least one input and one output, and that the first layer is a JAxisLayer;
        // otherwise get or the cast throws.
        JTensorDesc inTensor = flnDesc.getInputs().get(0);
        JTensorDesc outTensor = flnDesc.getOutputs().get(0);
        Integer unstackDim = ((JAxisLayer) (flnDesc.getLayers().get(0))).getAxis();
        List<Integer> inShape = inTensor.getShape();
        List<Integer> outShape = outTensor.getShape();

        int nBits = flnDesc.getInputs().get(0).getJQinfo().getNbits();
        // Integer division: an nBits of zero throws ArithmeticException, and an nBits that does
        // not divide NBPV rounds down.
        int roundUp = Constants.NBPV / nBits;
        List<Integer> inAxisOrder = flnDesc.getInputs().get(0).getSerializationInfo().getAxisOrder();

        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        int simdAxis = Services.minMemConsumpSimdInOrOutBased(flnDesc, roundUp, false);
        // The simd axis is chosen in output terms; shift it past the unstacked axis for the input
        JSerializationInfo newInSer;
        // Example with unstackDim 1: output SIMD axis 0 stays 0, while output axis 1 becomes input
        // axis 2.
        newInSer = new JSerializationInfo(inAxisOrder, simdAxis < unstackDim ? simdAxis : simdAxis+1);
        JTensorDesc newInTensorDesc = new JTensorDesc(inShape, inTensor.getJQinfo(), inTensor.getSemantics(), newInSer);
        int memInc = Services.getPhyMemInc(newInTensorDesc, unstackDim);
        if (memInc >= Constants.MAX_MEM_INC || outShape.size() >= 3){
            // Stride too long or output of three or more dims: move the unstack axis to the last physical position
            int phyUnstackIdx = Services.logicIdxToPhyIdx(newInTensorDesc, unstackDim);
            // Copied so the swap below does not write into the list held by the candidate
            // serialization.
            List<Integer> newInAxisOrder = new ArrayList<>(newInTensorDesc.getSerializationInfo().getAxisOrder());
            // Example: with axis order [2,0,1] and unstackDim 0 at physical index 1, the last
            // entry 1 and the 0 trade places, giving [2,1,0]; if the axis is already last, nothing
            // changes.
            if (phyUnstackIdx < newInAxisOrder.size() - 1) {
                int logicIdxInLastAxis = newInAxisOrder.get(newInAxisOrder.size() - 1);
                newInAxisOrder.set(newInAxisOrder.size() - 1, unstackDim);
                newInAxisOrder.set(phyUnstackIdx, logicIdxInLastAxis);
                // The SIMD axis is a logical index, so the swap leaves it as it is.
                newInSer = new JSerializationInfo(newInAxisOrder, newInSer.getSimdAxisOpt());
            }
        }

        for (int i = 0; i < flnDesc.getInputs().size(); i++) {
            JInTensorInfo jTensorInfo = new JInTensorInfo(newInSer);
            inTensorInfoList.add(jTensorInfo);
        }
        JSerializationInfo newOutSer;
        newOutSer = getOutSerFromInputSer( newInSer, unstackDim);
        List<JSerializationInfo> serializationInfoList = new ArrayList<>();
        for (int i = 0; i < flnDesc.getOutputs().size(); i++){
            serializationInfoList.add(newOutSer);
        }

        List<JOutTensorInfo> outTensorInfoList = calcOutTensorInfo(flnDesc.getOutputs(), serializationInfoList);
        return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
    }

    /**
     * Example: axis order [2,0,3,1] with unstackDim 1 gives [1,0,2], and SIMD axis 3 gives 2.
     * Optional.get throws if no SIMD axis is set; coming from calcInOutTensorInfos, the SIMD axis
     * never equals unstackDim because it was chosen to skip it.
     */
    JSerializationInfo getOutSerFromInputSer(JSerializationInfo newInSer, int unstackDim){
        // Drop the unstacked axis and renumber the axes after it
        List<Integer> outAxisOrder = new ArrayList<>();

        for (int outIdx = 0; outIdx < newInSer.getAxisOrder().size(); outIdx++){
            if (newInSer.getAxisOrder().get(outIdx) < unstackDim)
                outAxisOrder.add(newInSer.getAxisOrder().get(outIdx));
            if (newInSer.getAxisOrder().get(outIdx) > unstackDim)
                outAxisOrder.add(newInSer.getAxisOrder().get(outIdx) -1);
        }

        int outSimd = newInSer.getSimdAxisOpt().get() < unstackDim ? newInSer.getSimdAxisOpt().get() : newInSer.getSimdAxisOpt().get() - 1;
        JSerializationInfo newOutSer = new JSerializationInfo(outAxisOrder, outSimd);
        return newOutSer;
    }
}
