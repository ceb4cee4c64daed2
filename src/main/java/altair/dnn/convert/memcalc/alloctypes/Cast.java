/*
 * Picks the input serialization for a cast layer and gives the output the same layout. The input
 * keeps its original axis order and SIMD axis, with zero padding on every axis. If the physical
 * memory step along the SIMD axis reaches MAX_MEM_INC, the SIMD axis is swapped into the first
 * position of the axis order. The output memory is computed from the output's shape with that same
 * serialization.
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

public class Cast extends SigLayerTypeApi {

    public Cast() {
    }

    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {

        JTensorDesc inDesc = flnDesc.getInputs().get(0);
        JTensorDesc outDesc = flnDesc.getOutputs().get(0);

        JSerializationInfo inOrigSer = inDesc.getSerializationInfo();
        int origSimdAxis = inOrigSer.getSimdAxis();

        int newSimdAxis = origSimdAxis;

        List<Integer> inShape = inDesc.getShape();
        List<Integer> outShape = outDesc.getShape();

        int nofDims = inShape.size();

        List<Integer> usedAxisOrder = new ArrayList<>(inOrigSer.getAxisOrder());
        // Pre- and post-padding are reset to zero on every axis, whatever padding the input
        // originally had.
        List<Integer> newInPrePad = Services.getConstList(nofDims, 0);
        List<Integer> newInPostPad = Services.getConstList(nofDims, 0);
        JSerializationInfo newSer = new JSerializationInfo(usedAxisOrder, newInPrePad, newInPostPad, newSimdAxis);
        JTensorDesc newInTensorDesc = new JTensorDesc(inShape, inDesc.getJQinfo(), inDesc.getSemantics(), newSer);

        // Move the SIMD axis outermost when its memory step is too large
        int memInc = Services.getPhyMemInc(newInTensorDesc, origSimdAxis);
        // The swap exchanges two entries, so the order remains a permutation. Example: order [0,
        // 1, 2] with SIMD axis 2 at physical index 2 becomes [2, 1, 0].
        if ( memInc >= Constants.MAX_MEM_INC) {
            int phySIMDIdx = Services.logicIdxToPhyIdx(newInTensorDesc, newSimdAxis);
            int logicIdxInFirstAxis = newInTensorDesc.getSerializationInfo().getAxisOrder().get(0);
            List<Integer> newAxisOrder = new ArrayList<>(newInTensorDesc.getSerializationInfo().getAxisOrder());
            newAxisOrder.set(0, newSimdAxis);
            newAxisOrder.set(phySIMDIdx, logicIdxInFirstAxis);
            newSer = new JSerializationInfo(newAxisOrder, newInPrePad, newInPostPad, newSer.getSimdAxis());
        }

        List<JInTensorInfo> inputs  = Arrays.asList(new JInTensorInfo(newSer));

        // This calls the base initialCalcMem directly with the output shape and quantization, but
        // with the input's serialization.
        JMemAssignment outMemAssigment = super.initialCalcMem(new JTensorDesc(outShape, outDesc.getJQinfo(), outDesc.getSemantics(), newSer));
        List<JOutTensorInfo> outputs = Arrays.asList(new JOutTensorInfo(outMemAssigment, newSer));

        return new JInOutTensorInfos(inputs, outputs);
    }

    /**
     * @param flnDesc FLN desc
     * @return true if the input dim is bigger than its corresponding output dim, false otherwise.
     */
    private List<Boolean> getSliceIndices(JFlnDesc flnDesc) {

        // Builds one flag per input dimension, in dimension order. Example: in [4, 8], out [4, 6]
        // gives [false, true]. The output shape must have at least as many dims as the input
        // shape.
        List<Integer> inShape = flnDesc.getInputs().get(0).getShape();
        List<Integer> outShape = flnDesc.getOutputs().get(0).getShape();

        int nofDims = inShape.size();

        List<Boolean> paddingIndices = new ArrayList<>();
        for (int dimIdx = 0; dimIdx < nofDims; dimIdx++){
            if (inShape.get(dimIdx) > outShape.get(dimIdx)){
                paddingIndices.add(true);
            } else {
                paddingIndices.add(false);
            }
        }
        return paddingIndices;
    }

    /**
     * Returns the first dimension whose input size exceeds the output size. It also returns 0 when
     * no dimension shrinks, so a result of 0 can mean either case.
     */
    private int getFirstSliceIndex(JFlnDesc flnDesc) {

        List<Integer> inShape = flnDesc.getInputs().get(0).getShape();
        List<Integer> outShape = flnDesc.getOutputs().get(0).getShape();

        int nofDims = inShape.size();

        for (int dimIdx = 0; dimIdx < nofDims; dimIdx++){
            if (inShape.get(dimIdx) > outShape.get(dimIdx)){
                return dimIdx;
            }
        }

        return 0;

    }

}
