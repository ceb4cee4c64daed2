/*
 * Sizes memory for constant arg-max outputs: each output keeps its existing serialization and
 * layout, and its tensor is refactored along its SIMD axis and given a static assignment rather
 * than a dynamic one.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;

public class ArgMaxConst extends SigLayerTypeApi {
    @Override
    protected JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        // Requires the serialization to carry a SIMD axis; the SIMD factor is Constants.NBPV over
        // the element bit width.
        var nbits = tensorDesc.getJQinfo().getNbits();
        var simd = Constants.NBPV / nbits;
        var simdIdx = tensorDesc.getSerializationInfo().getSimdAxisOpt().get();
        var newTensorDesc = Services.refactor(tensorDesc, simdIdx, simd, nbits, false, simdIdx);
        return Services.getStaticMemAssigment(newTensorDesc, true);
    }

    @Override
    protected List<JOutTensorInfo> calcOutSerializationInfo(JFlnDesc flndesc) {
        List<JSerializationInfo> serializationInfoList = new ArrayList<>();
        List<JTensorDesc> tensorDescs = new ArrayList<>();

        // The inherited calcOutTensorInfo receives the two lists in matching order, one
        // serialization and one copied descriptor per output.
        for (var outTensor : flndesc.getOutputs()) {
            int nofDims = outTensor.getShape().size();
            serializationInfoList.add(outTensor.getSerializationInfo());
            tensorDescs.add(new JTensorDesc(outTensor.getShape(), outTensor.getJQinfo(), outTensor.getSemantics(),outTensor.getSerializationInfo(), outTensor.getLayout())); 
        }
        return calcOutTensorInfo(tensorDescs, serializationInfoList);
    }
    /**
     * Same ordering rule as in ArgMax: reduced axes first, then the rest in current order, so
     * [2,0,1] with reduced [0] gives [0,2,1].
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
}
