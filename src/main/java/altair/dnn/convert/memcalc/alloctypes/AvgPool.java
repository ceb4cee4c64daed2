/*
 * Plans layout and memory for average pooling: the first input's layout is mapped to an HWC-style
 * axis order and SIMD axis, which the single input entry and every output share. Each output's
 * memory is a dynamic assignment enlarged by two fixed-size tables.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.DspAdvisor;
import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;

public class AvgPool extends SigLayerTypeApi {

    @Override
    public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        var nofBits = tensorDesc.getJQinfo().getNbits();
        var simdSize = Constants.NBPV / nofBits;
        var outSimdIdx = tensorDesc.getSerializationInfo().getSimdAxis();
        // Unlike the other strategies here, the last refactor argument is 0 rather than the SIMD
        // axis.
        var newOutTensorDesc2 = Services.refactor(tensorDesc, outSimdIdx, simdSize, nofBits, false, 0);

        var memAssignment = Services.getDynamicMemAssigment(newOutTensorDesc2, false);
        // The table size depends on the target hardware, 640 on LYNX and 512 otherwise, so 1280 or
        // 1024 is added to the static size.
        int tableSize = ((DspAdvisor.hwName == HwName.LYNX) ? 640 : 512);
        int totalExtraStatic = tableSize*2;
        JMemAssignment memAssigmentFInal = new JMemAssignment(memAssignment.getDynamicSize(), 
                                memAssignment.getStaticSize() + totalExtraStatic, 0, 0);
        return memAssigmentFInal;
    }
    
    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        var inLayout = flnDesc.getInputs().get(0).getLayout();
        var serData = Services.getSerializationParamstoHWC(inLayout);
        var axisOrder = serData.getFirst();
        var simdAxis = serData.getSecond();
        var newSer = new JSerializationInfo(axisOrder, simdAxis);

        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        // Only one input entry is produced, whatever the number of inputs.
        inTensorInfoList.add(new JInTensorInfo(newSer));

        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
        var outSer = new JSerializationInfo(axisOrder, simdAxis);
        for (var desc : flnDesc.getOutputs()) {
            // Outputs take the first input's layout, not their own.
            var calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), outSer,
                    inLayout);
            outTensorInfoList.add(new JOutTensorInfo(initialCalcMem(calcTensorDesc),
                    calcTensorDesc.getSerializationInfo()));
        }
        return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
    }
}
