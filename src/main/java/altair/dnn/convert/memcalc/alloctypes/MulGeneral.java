package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.services.Services;

/**
 * Chooses the layer implementation for a MUL from whether one input is const.
 */
public class MulGeneral {

    // MulGeneral is a factory that creates a proper SLT for a given MUL layer, depending on whether
    // one of its inputs is const

    /**
     * Return the SLT for a given Mul layer
     */
    public static SigLayerTypeApi getMulSlt(JFlnDesc flnDesc){
        // -1 means no input is const.
        int constInputIndex = Services.getFirstConstInputIndex(flnDesc);
        if(constInputIndex > -1){
            // If one of the inputs is const, and its constant value is all ones then it is an ELEMENTWISE_TYPE layer
            if(Services.isAllOnes(flnDesc.getInputs().get(constInputIndex))){
                return new Elementwise();
            }
            // Otherwise, it is `MulConst`
            return new MulConst();
        }
        // Mul itself then picks between elementwise and broadcast by shape.
        return new Mul();
    }
}
