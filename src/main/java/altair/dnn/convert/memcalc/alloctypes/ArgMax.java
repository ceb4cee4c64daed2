/*
 * Plans layout and memory for an arg-max reduction over the single axis given by the first layer.
 * The input is reordered so the reduced axis comes first and a SIMD axis is picked from that
 * order. The output order is the input order with the reduced axis dropped and the rest
 * renumbered, and only the output gets a memory assignment, sized by the base class.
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
import altair.dnn.convert.memcalc.api.layers.JAxisLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArgMax extends SigLayerTypeApi {

    @Override
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        var inDescInfo = flnDesc.getInputEdges().get(0).second;
        var outDescInfo = flnDesc.getOutputEdges().get(0).second;
        // The first layer must be a JAxisLayer; its axis is the only reduced dimension, so every
        // reduced-index list below holds one entry.
        var avgDim = ((JAxisLayer) flnDesc.getLayers().get(0)).getAxis();

        var inOrigSer = inDescInfo.getSerializationInfo();
        var origSimdAxis = inOrigSer.getSimdAxis();
        var newSimdAxis = origSimdAxis;

        var inShape = inDescInfo.getShape();
        var outShape = outDescInfo.getShape();

        int nofDims = inShape.size();
        var newInAxisOrder = NewInAxisOrder(inOrigSer.getAxisOrder(),  Arrays.asList(avgDim));
        // With one reduced axis, index 1 of the new order is the first kept axis: a reduced
        // dimension under 16384 elements puts SIMD there, a larger one puts SIMD on the reduced
        // axis; a 1-D input keeps its original SIMD axis.
        if (nofDims > 1) {
            if (inShape.get(avgDim) < 16384)
                newSimdAxis = newInAxisOrder.get(1);
            else
                newSimdAxis = newInAxisOrder.get(0);
        }
        
        var newInSer = new JSerializationInfo(newInAxisOrder, newSimdAxis);
        var inputs = Arrays.asList(new JInTensorInfo(newInSer));

        var newOutSer = CalcOutSerialization(newInAxisOrder, inShape, outShape, newSimdAxis, Arrays.asList(avgDim));
       
        var outMemAssigment = super.initialCalcMem(new JTensorDesc(outShape, outDescInfo.getJQinfo(), outDescInfo.getSemantics(), newOutSer));
        var outputs = Arrays.asList(new JOutTensorInfo(outMemAssigment, newOutSer));

        return new JInOutTensorInfos(inputs,outputs);
    }
    
    /**
     * Puts the reduced axes first and the remaining axes after them in their current order; for
     * order [0,1,2] and reduced [1] the result is [1,0,2].
     */
    private List<Integer> NewInAxisOrder(List<Integer> curAxesOrder, List<Integer> reduceIndexes) {
        var outList = new ArrayList<Integer>();
        for (var i = 0; i < reduceIndexes.size(); i++) 
            outList.add(i, reduceIndexes.get(i));
        var tailIndex = reduceIndexes.size();
        for (var i = 0; i < curAxesOrder.size(); i++) 
            if (!reduceIndexes.contains(curAxesOrder.get(i))){
                outList.add(tailIndex, curAxesOrder.get(i));
                tailIndex++;
            }
        return outList;
    }

    private JSerializationInfo CalcOutSerialization(List<Integer> inAxisOrder, List<Integer> inShape, List<Integer> outShape, 
                                                    int outSimdAxis, List<Integer> reducedIndexes) {
        // A 1-D input reduced to a scalar: order [0] and SIMD axis 0, as ReduceOp does.
        if (inShape.size() == reducedIndexes.size() && inShape.size() != outShape.size())
            return new JSerializationInfo(Arrays.asList(0), 0);
        var newSimdAxis = outSimdAxis;
        List<Integer> newOutAxisOrder;
        // Equal ranks mean the reduced axis is kept, so the input order and SIMD axis carry over;
        // otherwise each kept axis is shifted down by the number of reduced axes below it.
        if (inShape.size() == outShape.size()) {
            newOutAxisOrder = new ArrayList<Integer>(inAxisOrder);
        } else {
            newOutAxisOrder = new ArrayList<Integer>();
            for (var idx = 0; idx < inAxisOrder.size(); idx++) {
                if (!reducedIndexes.contains(inAxisOrder.get(idx)))  
                    newOutAxisOrder.add(inAxisOrder.get(idx) - 
                                      NubmerOfSmalerRemoveIndexes(inAxisOrder.get(idx), reducedIndexes));
            }
                                    
            // For input order [1,0,2] with axis 1 reduced, axes 0 and 2 become 0 and 1, giving
            // order [0,1] with SIMD axis 0.
            newSimdAxis = newOutAxisOrder.get(0);
        }
        return new JSerializationInfo(newOutAxisOrder, newSimdAxis);
    }  

    /**
     * Shifts a SIMD axis index down by the count of reduced axes below it, so SIMD 2 with reduced
     * [1] becomes 1.
     */
    private int CalculateNewSIMDAfterRemove(Integer currSIMD, List<Integer> reducedIndexes) { 
        return currSIMD - NubmerOfSmalerRemoveIndexes(currSIMD, reducedIndexes);
    }


    /**
     * Counts reduced indexes strictly smaller than idx; an equal index is not counted.
     */
    private int NubmerOfSmalerRemoveIndexes(Integer idx, List<Integer> reduceIndexes) {
        int res = 0;
        for (var rIdx : reduceIndexes) {
            if (idx > rIdx) res++;
        }
        return res;
    }

    /**
     * Returns one flag per input dimension, true only at the layer's axis; rank 3 with axis 1
     * gives [false,true,false].
     */
    private List<Boolean> getReducedIndixes(JFlnDesc flnDesc) {
        var inShape = flnDesc.getInputs().get(0).getShape();
        var reducedIndexes = Arrays.asList(((JAxisLayer) flnDesc.getLayers().get(0)).getAxis());
        int nofDims = inShape.size();
        var redBoolIndexes = new ArrayList<Boolean>();
        for (var dimIDx = 0; dimIDx < nofDims; dimIDx++) { 
            if (reducedIndexes.contains(dimIDx))
                redBoolIndexes.add(true);
            else redBoolIndexes.add(false);
        }
        return redBoolIndexes;
    }
}
