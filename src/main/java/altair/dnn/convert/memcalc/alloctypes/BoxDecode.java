/*
 * Sizes memory and chooses serialization layouts for a layer with two inputs (a regressor tensor
 * and an anchors tensor) and one output. initialCalcMem repacks the tensor for 16-bit SIMD on axis
 * 0, takes the dynamic assignment from Services, then adds a fixed block of static memory. Both
 * inputs and the output use axis order [0, 1] with SIMD on axis 0. The output's memory comes from
 * calcMem on the flow node's outputs, so it goes through this class's initialCalcMem override.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.DspAdvisor;
import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BoxDecode extends SigLayerTypeApi {

    public BoxDecode() {
    }

    @Override
    public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        int nBits = 16; //TODO: 16 or 8?
        // Lane count per vector is NBPV divided by the fixed 16-bit element width.
        int simd = Constants.NBPV / nBits;
        int simdIdx = 0;
        // Axis 0 is passed both as the axis to repack and as the SIMD axis, to match the [0, 1] /
        // SIMD-0 serialization chosen below.
        JTensorDesc newTensorDesc =  Services.refactor(tensorDesc, simdIdx, simd, nBits, false, simdIdx);
        JMemAssignment memAssignment = Services.getDynamicMemAssigment(newTensorDesc, false);


        // Extra static memory for the decode lookup tables and the input exponent
        int tableMantSize = DspAdvisor.hwName == HwName.LYNX ? 640 : 512;
        int tableExpSize = 32;
        int inputExp = 32;
        // Example: on LYNX the extra static size is 640 + 32 + 32 = 704; on any other hardware it
        // is 512 + 32 + 32 = 576.
        int totalExtraStatic = tableMantSize + tableExpSize + inputExp;
        // Builds a new assignment that keeps the dynamic size, adds the extra static size and
        // passes 0 for the last two fields.
        JMemAssignment memAssigment = new JMemAssignment(memAssignment.getDynamicSize(),memAssignment.getStaticSize() + totalExtraStatic,0,0);
        return memAssigment;
    }

    @Override
    protected List<JInTensorInfo> calcInSerializationInfo(JFlnDesc flndesc) {
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        //Regressor tensor - 'ifmap'
        JSerializationInfo serializationInfoIfmap = new JSerializationInfo(Arrays.asList(0,1), 0);
        JInTensorInfo jTensorInfo0 = new JInTensorInfo(serializationInfoIfmap);
        inTensorInfoList.add(jTensorInfo0);

        //Anchors tensor - 'anchors'
        JSerializationInfo serializationInfoAnchores = new JSerializationInfo(Arrays.asList(0,1), 0);
        JInTensorInfo jTensorInfo1 = new JInTensorInfo(serializationInfoAnchores);
        inTensorInfoList.add(jTensorInfo1);

        return inTensorInfoList;
    }

    @Override
    public List<JOutTensorInfo> calcOutSerializationInfo(JFlnDesc flndesc) {
        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
        JSerializationInfo serializationInfo = new JSerializationInfo(Arrays.asList(0, 1), 0);
        // Only the first output's assignment is used, so the layer is treated as having a single
        // output.
        List<JMemAssignment> memList = calcMem(flndesc.getOutputs());
        outTensorInfoList.add(new JOutTensorInfo(memList.get(0), serializationInfo));
        return outTensorInfoList;
    }

}
