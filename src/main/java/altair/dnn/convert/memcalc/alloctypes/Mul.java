/*
 * Sends a two-input multiply either through OutputAsInput handling or through BroadCast.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

public class Mul extends OutputAsInput {
    @Override
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {

        /**
         * Inputs of different shapes are broadcast unless neither has a dimension of one
         */
        JTensorDesc in0 = flnDesc.getInputs().get(0);
        JTensorDesc in1 = flnDesc.getInputs().get(1);
        // Equal shapes, for example [2, 3] with [2, 3], take the OutputAsInput path, as do inputs
        // for which Services.isAllNonOnes holds for both. Every other pair goes to BroadCast.
        if (in0.getShape().equals(in1.getShape()) || Services.isAllNonOnes(in0) && Services.isAllNonOnes(in1)) {
            return super.calcInOutTensorInfos(flnDesc);
        }
        return BroadCast(flnDesc);
    }
}
