/*
 * Requests for each input the same axis order and SIMD axis it already has, one entry per input in
 * input order. Only calcInSerializationInfo is overridden, so output handling and memory sizing
 * come from SigLayerTypeApi.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class DevNullType extends SigLayerTypeApi {
    @Override
    public List<JInTensorInfo> calcInSerializationInfo(JFlnDesc flndesc) {
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        for (JTensorDesc inTensor: flndesc.getInputs()) {
            JSerializationInfo serializationInfo = new JSerializationInfo(inTensor.getSerializationInfo().getAxisOrder(), inTensor.getSerializationInfo().getSimdAxis());
            JInTensorInfo jTensorInfo = new JInTensorInfo( serializationInfo );
            inTensorInfoList.add(jTensorInfo);
        }
        return  inTensorInfoList;
    }
}
