/*
 * Flattens a convolution bias to one dimension, refactors axis 0 with 32 and 32 and the flag true,
 * and requests a static memory assignment with the flag false.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

public class ConstBiasConv extends SigLayerTypeApi {

    @Override
    protected JMemAssignment initialCalcMem(final JTensorDesc tensorDesc){
        JTensorDesc newTensorDesc = Services.toOneDimDesc(tensorDesc);
        newTensorDesc = Services.refactor(newTensorDesc, 0, 32, 32, true, 0);
        return Services.getStaticMemAssigment(newTensorDesc, false);
    }
}
