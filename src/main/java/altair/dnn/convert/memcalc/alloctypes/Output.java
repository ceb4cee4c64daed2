/*
 * For each input, builds an ordered list of serialization steps that ends in the getSeries(0, 1,
 * rank) order with an empty SIMD axis. A step keeping the current order and SIMD axis is added
 * first when any padding is nonzero. A reorder step follows when the order or SIMD axis differs
 * from the intermediate target. Every input therefore gets between one and three entries.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class Output extends SigLayerTypeApi {

    @Override
    public List<JInTensorInfo> calcInSerializationInfo(JFlnDesc flndesc) {
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        for (int idx = 0; idx < flndesc.getInputs().size(); idx++) {
            List<JSerializationInfo> serializationInfos = new ArrayList<>();
            JTensorDesc inTensorInput = flndesc.getInputs().get(idx);
            List<Integer> requiredAxisOrder = Services.getSeries(0, 1, inTensorInput.getShape().size());
            Optional<Integer> requiredSimdAxis = Optional.empty();


            // call pre and postpadding if required:
            if (!isAllEqualTo(inTensorInput.getSerializationInfo().getPrePadList(), 0) ||
                    !isAllEqualTo(inTensorInput.getSerializationInfo().getPostPadList(), 0)) {
                serializationInfos.add(new JSerializationInfo(inTensorInput.getSerializationInfo().getAxisOrder(),
                        inTensorInput.getSerializationInfo().getSimdAxis()));
            }

            // Call AxisOrderSwap or simd movement, if required:
            int intermidate1SimdAxis = Services.getFirstLogicDimIdxBiggerThanOne(inTensorInput);
            // The intermediate SIMD axis is the first logical dim larger than one. The reorder
            // step is skipped only when both the order and the SIMD axis already match.
            if (!inTensorInput.getSerializationInfo().getAxisOrder().equals(requiredAxisOrder) ||
                    (inTensorInput.getSerializationInfo().getSimdAxis() != intermidate1SimdAxis)) {
                serializationInfos.add(new JSerializationInfo(requiredAxisOrder, intermidate1SimdAxis));
            }

            // Call op to move the simd:
            serializationInfos.add(new JSerializationInfo(requiredAxisOrder, requiredSimdAxis));

            // Entries stay in the order they were added, so the empty-SIMD entry is always last.
            JInTensorInfo jTensorInfo0 = new JInTensorInfo(serializationInfos);
            inTensorInfoList.add(jTensorInfo0);
        }
        return inTensorInfoList;
    }

    /**
     * Compares each element with equals, so boxed values are compared by value. An empty list
     * yields true, which means no padding entry is added.
     */
    private static boolean isAllEqualTo(List<Integer> list, Integer x) {
        for (Integer val : list) {
            if(!val.equals(x)) {
                return false;
            }
        }
        return true;
    }
}
