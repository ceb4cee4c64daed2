/*
 * Requests a serialization for a copy layer, keeping each input's axis order while perhaps moving
 * its SIMD axis. When the inputs would need more than 4194240 bytes along the current SIMD axis, a
 * Services helper picks the SIMD axis that lowers memory use. The outputs then mirror the first
 * input's resulting serialization.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Copy extends GenType {
    @Override
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        List<JInTensorInfo> inTensorResult = calcInSerializationInfo(flnDesc);
        return new JInOutTensorInfos(inTensorResult, calcOutSerializationInfo(inTensorResult, flnDesc));
    }

    @Override
    public List<JInTensorInfo> calcInSerializationInfo(JFlnDesc flndesc) {
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        for (JTensorDesc inTensor: flndesc.getInputs()) {
            int simdAxis = inTensor.getSerializationInfo().getSimdAxisOpt().get();
            int requiredBytesCurSimdAxis = Services.requiredByteSizeForInputs(flndesc, simdAxis);
            // Tensors for which Services.isAllOnes holds keep their SIMD axis even above the byte
            // limit.
            if (requiredBytesCurSimdAxis > 4194240 && !Services.isAllOnes(inTensor)) {
                int simdSize = Constants.NBPV / inTensor.getJQinfo().getNbits();
                // The SIMD size passed along is NBPV divided by the input's bit width, and the
                // empty list adds no further constraint.
                simdAxis = Services.getSimdAxisThatMinimizeMemConsump(inTensor.getShape(), simdAxis, simdSize, Arrays.asList());// this also helps reduce memory
            }
            // Only the SIMD axis can differ from the input's own serialization; its axis order is
            // kept as is.
            JSerializationInfo serializationInfo = new JSerializationInfo(inTensor.getSerializationInfo().getAxisOrder(), simdAxis);
            JInTensorInfo jTensorInfo = new JInTensorInfo( serializationInfo );
            inTensorInfoList.add(jTensorInfo);
        }
        return  inTensorInfoList;
    }

    /**
     * Only input 0 is used, so an empty list throws. Its axis order is copied into a new list, and
     * that one serialization is handed to calcOutTensorInfo together with all outputs.
     */
    public List<JOutTensorInfo> calcOutSerializationInfo(List<JInTensorInfo> inTensorResult, JFlnDesc flndesc) {
        List<JSerializationInfo> serializationInfoList = new ArrayList<>();
        JSerializationInfo inSer = inTensorResult.get(0).getSerializationInfos().get(0);

        List<Integer> outputAxisOrder = new ArrayList<>(inSer.getAxisOrder());
        int outSimdAxis = inSer.getSimdAxis();

        JSerializationInfo serializationInfo = new JSerializationInfo(outputAxisOrder, outSimdAxis);
        serializationInfoList.add(serializationInfo);

        return calcOutTensorInfo(flndesc.getOutputs() , serializationInfoList );
    }
}
