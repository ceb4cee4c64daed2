/*
 * Plans layout and memory for an addition with no constant input: equal shapes, or differing
 * shapes where neither input has a size-one dimension, take the inherited OutputAsInput
 * calculation, and any other shape mismatch goes to the inherited BroadCast path.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

public class Add extends OutputAsInput {
    @Override
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        var in0 = flnDesc.getInputs().get(0);
        var in1 = flnDesc.getInputs().get(1);
        if (!(in0.getShape().equals(in1.getShape()))) {
            // shapes differ but neither input has unit dimensions: handled as plain elementwise
            if (Services.isAllNonOnes(in0) && Services.isAllNonOnes(in1)) {
                return super.calcInOutTensorInfos(flnDesc);
            }
            return BroadCast(flnDesc);
        }
        return super.calcInOutTensorInfos(flnDesc);
    }

}
