/*
 * Gives every tensor descriptor passed to initialCalcMem the empty memory assignment from
 * Services.getEmptyMemAssigment.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

public class NoMem extends SigLayerTypeApi{

    @Override
    public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        return Services.getEmptyMemAssigment();
    }
}
