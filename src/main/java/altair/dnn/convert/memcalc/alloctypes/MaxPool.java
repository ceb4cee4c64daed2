/*
 * Sizes MaxPool output memory by laying the tensor out in vectors of NBPV / nbits lanes along its
 * own SIMD axis; everything else comes from AvgPool.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

public class MaxPool extends AvgPool {

    @Override
    public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        int nofBits = tensorDesc.getJQinfo().getNbits();
        int simdSize = Constants.NBPV / nofBits;
        int outSimdIdx = tensorDesc.getSerializationInfo().getSimdAxis();

        JTensorDesc newOutTensorDesc2 = Services.refactor(tensorDesc, outSimdIdx, simdSize, nofBits, false, 0);
        JMemAssignment memAssignment = Services.getDynamicMemAssigment(newOutTensorDesc2, false);
        int k = memAssignment.getStaticSize();
        // Keeps the dynamic and static sizes and drops scratch and extra to zero.
        JMemAssignment memAssigmentFInal = new JMemAssignment(memAssignment.getDynamicSize(), k, 0, 0);
        return memAssigmentFInal;

    }
}
