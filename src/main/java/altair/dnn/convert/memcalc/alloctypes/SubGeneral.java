package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

public class SubGeneral {

    /**
     * Only the first constant input is inspected. Other constant inputs do not affect which type
     * is chosen.
     */
    public static SigLayerTypeApi getSubSlt(JFlnDesc flnDesc){
        int constInIdx = Services.getFirstConstInputIndex(flnDesc);
        if(constInIdx > -1){
            // a constant input of all 1's is handled as an elementwise layer
            if(Services.isAllOnes(flnDesc.getInputs().get(constInIdx)))
                return new Elementwise();
            else
                return new SubConst();
        }
        else{
            // no constant input
            return new Sub();
        }
    }
    
}
