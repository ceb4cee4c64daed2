/*
 * Sizes dynamic memory from a reshaped descriptor. A rank-3 tensor is refactored as 32 lanes of 8
 * bits, first on axis 0 and then on axis 2. Any other rank is reduced to a 1-D descriptor of its
 * first dimension alone.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

import java.util.Arrays;

public class OutputPrep extends SigLayerTypeApi {

    @Override
    public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        int nofDims = tensorDesc.getShape().size();
        JTensorDesc newTensorDesc;

        if (nofDims == 3) {
            JTensorDesc newTensorDescTemp = Services.refactor(tensorDesc, 0, 32, 8, false, 0);
            newTensorDesc  = Services.refactor(newTensorDescTemp, 2, 32, 8, false, 0);
        }
        else {
            newTensorDesc  = new JTensorDesc(Arrays.asList(tensorDesc.getShape().get(0)), tensorDesc.getJQinfo(), tensorDesc.getSemantics());
        }
        return Services.getDynamicMemAssigment(newTensorDesc,true);
    }
}
