/*
 * Gives a constant box-decode anchors tensor a static memory assignment and a two-axis
 * serialization in natural order, with SIMD on axis 0.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConstAnchorsBoxDecode extends SigLayerTypeApi {

    @Override
    public JMemAssignment initialCalcMem(final JTensorDesc tensorDesc) {
        // Axis 0 is refactored with the values 32 and 16 and the flag false, and then a static
        // assignment is requested with the flag true.
        JTensorDesc newTensorDesc = Services.refactor(tensorDesc, 0,32, 16,
                                                      false, 0);
        return Services.getStaticMemAssigment(newTensorDesc, true);
    }

    @Override
    public List<JOutTensorInfo> calcOutSerializationInfo(JFlnDesc flndesc) {
        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
        // The serialization is fixed at two axes whatever the output rank. Only the first memory
        // entry from calcMem is paired with it, so any further outputs get no entry.
        JSerializationInfo serializationInfo = new JSerializationInfo(Arrays.asList(0, 1), 0);
        List<JMemAssignment> memList = calcMem(flndesc.getOutputs());
        outTensorInfoList.add(new JOutTensorInfo(memList.get(0), serializationInfo));
        return outTensorInfoList;
    }
}
