/*
 * Chooses the memory layout for a slice layer. It marks which dimensions shrink from input to
 * output, may move the SIMD axis off a sliced dimension, and may move the first sliced dimension
 * to the outermost position when Services reports a large physical memory increase. The resulting
 * serialization is applied to both the single input and the single output. The output allocation
 * comes from the base initialCalcMem, with extra dynamic space when the output is one-dimensional.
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

public class Slice extends SigLayerTypeApi {

    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        JTensorDesc inDesc = flnDesc.getInputs().get(0);
        JTensorDesc outDesc = flnDesc.getOutputs().get(0);
        List<Boolean> sliceIndices = this.getSliceIndices(flnDesc);
        JSerializationInfo inOrigSer = inDesc.getSerializationInfo();
        int origSimdAxis = inOrigSer.getSimdAxis();
        List<Integer> origPrePad = inOrigSer.getPrePadList();
        List<Integer> origPostPad = inOrigSer.getPostPadList();
        int newSimdAxis = origSimdAxis;
        List<Integer> inShape = inDesc.getShape();
        List<Integer>  outShape = outDesc.getShape();
        int nofDims = inShape.size();
        int simdSize = Constants.NBPV / inDesc.getJQinfo().getNbits();
        List<Integer>  usedAxisOrder = new ArrayList<>(inOrigSer.getAxisOrder());
        // The SIMD axis is reconsidered only when it is itself sliced, the tensor has more than
        // one dimension and at least one dimension keeps its size; otherwise the input's SIMD axis
        // is kept.
        if (sliceIndices.get(origSimdAxis) == true && nofDims > 1 && sliceIndices.contains(false))
            newSimdAxis = Services.getSimdAxisThatMinimizeMemConsump(inShape, outShape, origSimdAxis, simdSize, sliceIndices);
        List<Integer> newInPrePad = Services.getSeries(0,0,nofDims);
        List<Integer> newInPostPad = Services.getSeries(0,0,nofDims);
        // The original padding is kept only when both its pre and post pad are zero on the chosen
        // SIMD axis; otherwise the lists built by Services.getSeries(0,0,nofDims) are used.
        if (origPrePad.get(newSimdAxis) == 0 && origPostPad.get(newSimdAxis) == 0){
            newInPrePad = origPrePad;
            newInPostPad = origPostPad;
        }
        JSerializationInfo newSer = new JSerializationInfo(usedAxisOrder,newInPrePad,newInPostPad, newSimdAxis);
        JTensorDesc newInTensorDesc = new JTensorDesc(inShape,inDesc.getJQinfo(),inDesc.getSemantics(),newSer);
        int sliceIndex = getFirstSliceIndex(flnDesc);
        int memInc = Services.getPhyMemInc(newInTensorDesc,sliceIndex);
        // Swaps the first sliced axis into the outermost slot. With axis order [2,0,1], sliceIndex
        // 0 and logicIdxToPhyIdx returning 1, set(0,0) gives [0,0,1] and set(1,2) gives [0,2,1].
        if(memInc >= Constants.MAX_MEM_INC)
        {
            int phySliceIdx = Services.logicIdxToPhyIdx(newInTensorDesc,sliceIndex);
            int logicIdxInFirstAxis =  newInTensorDesc.getSerializationInfo().getAxisOrder().get(0);
            List<Integer>  newAxisOrder = new ArrayList<>(newInTensorDesc.getSerializationInfo().getAxisOrder());
            newAxisOrder.set(0,sliceIndex);
            newAxisOrder.set(phySliceIdx,logicIdxInFirstAxis);
            newSer = new JSerializationInfo(newAxisOrder,newInPrePad,newInPostPad,newSer.getSimdAxis());
        }
        // The same serialization, including any reordering above, is given to the input and the
        // output, so both share one layout.
        List<JInTensorInfo> inputs = Arrays.asList(new JInTensorInfo(newSer));
        JMemAssignment outMemAssigment = super.initialCalcMem(new JTensorDesc(outShape,outDesc.getJQinfo(),outDesc.getSemantics(), newSer));
        JMemAssignment usedMemAssigment;
        // A one-dimensional output gets 32 added to its dynamic size; the static, scratch and
        // extra sizes are copied unchanged.
        if(outShape.size() == 1)
        {
            int dynamicSize = outMemAssigment.getDynamicSize() + 32;
            usedMemAssigment = new JMemAssignment(dynamicSize,outMemAssigment.getStaticSize(),outMemAssigment.getScratchSize(),outMemAssigment.getExtraSize());
        }
        else
        {
            usedMemAssigment = outMemAssigment;
        }
        List<JOutTensorInfo> outputs = Arrays.asList(new JOutTensorInfo(usedMemAssigment,newSer));
        return new JInOutTensorInfos(inputs,outputs);
    }

    /**
     * Returns one flag per input dimension, true where the input is larger than the output; input
     * [4,8,3] with output [4,5,3] gives [false,true,false]. The output is indexed by input
     * dimension, so both shapes need the same rank.
     */
    private List<Boolean> getSliceIndices(JFlnDesc flnDesc){
        List<Integer> inShape = flnDesc.getInputs().get(0).getShape();
        List<Integer>  outShape = flnDesc.getOutputs().get(0).getShape();
        int nofDims = inShape.size();
        List<Boolean> paddingIndices = new ArrayList<>();
        for(int dimIdx = 0; dimIdx < nofDims; dimIdx++)
        {
            if(inShape.get(dimIdx) > outShape.get(dimIdx))
                paddingIndices.add(true);
            else
                paddingIndices.add(false);
        }
        return paddingIndices;
    }

    /**
     * Returns the lowest dimension where the input is larger than the output; when no dimension
     * shrinks it returns 0, the same result as when dimension 0 is sliced.
     */
    private int getFirstSliceIndex(JFlnDesc flnDesc){
        List<Integer> inShape = flnDesc.getInputs().get(0).getShape();
        List<Integer>  outShape = flnDesc.getOutputs().get(0).getShape();
        int nofDims = inShape.size();
        for(int dimIdx = 0; dimIdx < nofDims; dimIdx++)
        {
            if(inShape.get(dimIdx) > outShape.get(dimIdx))
               return dimIdx;
        }
        return 0;
    }
}
