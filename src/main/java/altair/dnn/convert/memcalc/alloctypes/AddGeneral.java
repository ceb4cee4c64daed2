/*
 * Picks the strategy for an addition node: Elementwise when the first constant input is all ones,
 * AddConst for any other constant input, and Add when getFirstConstInputIndex reports -1, meaning
 * no input is constant.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

public class AddGeneral {
    public static SigLayerTypeApi getAddSlt(JFlnDesc flnDesc) {
        var constInIdx = Services.getFirstConstInputIndex(flnDesc);
        if (constInIdx > -1) {
            if (Services.isAllOnes(flnDesc.getInputs().get(constInIdx)))
                return new Elementwise();
            return new AddConst();
        }
        
        return new Add();
    }


}
