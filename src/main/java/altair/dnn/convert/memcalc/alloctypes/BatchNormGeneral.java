/*
 * Always returns a new BatchNorm strategy; the node description is not inspected.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;

public class BatchNormGeneral {
    public static SigLayerTypeApi getBatchNormSlt(JFlnDesc flnDesc) {
        return new BatchNorm();
    }
}
