/*
 * Lays out a subtraction of two inputs. When their shapes differ and Services.isAllNonOnes does
 * not hold for both, the inherited BroadCast path is taken; otherwise the OutputAsInput layout is
 * used.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

public class Sub extends OutputAsInput {
    @Override
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        JTensorDesc in0 = flnDesc.getInputs().get(0);
        JTensorDesc in1 = flnDesc.getInputs().get(1);
        if(!in0.getShape().equals(in1.getShape()) && !(Services.isAllNonOnes(in0) && Services.isAllNonOnes(in1) ) )
            return BroadCast(flnDesc);
        else {
            return super.calcInOutTensorInfos(flnDesc);
        }
    }
}
