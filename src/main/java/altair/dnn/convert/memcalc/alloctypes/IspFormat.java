/*
 * Assigns memory for a format layer with one input and two outputs. The input keeps the
 * serialization it arrives with. Output 0 gets a new serialization copied from its own axis order
 * and SIMD axis, and its memory comes from the inherited initialCalcMem. addScratch then appends
 * the output-1 scratch entry. That entry reserves nothing unless the input is 10-bit, in which
 * case it shares output 0's assignment, so addScratch must run after output 0 is in the list.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;

public class IspFormat extends SigLayerTypeApi {

    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();

        // Copies the axis order and SIMD axis already set on output 0 into a new serialization,
        // used both for its memory calculation and for its tensor info.
        var serializationInfoIfmapOfmap = new JSerializationInfo(flnDesc.getOutputs().get(0).getSerializationInfo().getAxisOrder(),
                flnDesc.getOutputs().get(0).getSerializationInfo().getSimdAxis());
        JInTensorInfo jTensorInfoIfmap = new JInTensorInfo(flnDesc.getInputs().get(0).getSerializationInfo());
        inTensorInfoList.add(jTensorInfoIfmap);

        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
        // should use LayerFln apply here
        JTensorDesc origOutTensorDesc = flnDesc.getOutputs().get(0);
        JTensorDesc jTensorDescOutWithSer = new JTensorDesc(origOutTensorDesc.getShape(),origOutTensorDesc.getJQinfo(),
                                                            origOutTensorDesc.getSemantics(), serializationInfoIfmapOfmap,
                                                            origOutTensorDesc.getLayerType(),
                                                            origOutTensorDesc.getLayout());
        // Calls the inherited initialCalcMem, since this class does not override it.
        JMemAssignment outMemAssigment = initialCalcMem(jTensorDescOutWithSer);

        outTensorInfoList.add(new JOutTensorInfo(outMemAssigment,serializationInfoIfmapOfmap));
        // Scratch
        addScratch(outTensorInfoList, flnDesc);

        return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
    }

    /**
     * Protected so a subclass can change the scratch policy; it reads index 0 of the list, so the
     * main output must already be added.
     */
    protected void addScratch(List<JOutTensorInfo> outTensorInfoList, JFlnDesc flnDesc) {
        var inputNumOfBits = flnDesc.getInputs().get(0).getJQinfo().getNbits(); // Use NbitsOpt
        var scratchPortIdx = 1; // Output side scratch for unpack op
        JTensorDesc scratchDesc = flnDesc.getOutputs().get(scratchPortIdx);
        List<Integer> scratchAxisOrder = Services.getSeries(0, 1, scratchDesc.getShape().size());
        JSerializationInfo scratchSer = new JSerializationInfo(scratchAxisOrder, 0);
        int scratchStaticSize = 0;
        int scratchStaticLocation =0;
        // The default scratch passes zero as the first two arguments and 1 as the third.
        int scratchRolloverScheme=1;
        // For 10 bit we use the output as scratch memory
        JMemAssignment scratchMem = new JMemAssignment(scratchStaticSize, scratchStaticLocation, scratchRolloverScheme, 0);
        if (inputNumOfBits == 10) {
            // This reuses the same assignment object as output 0, not a copy, so both entries hold
            // one shared assignment.
            scratchMem = outTensorInfoList.get(0).getMemAssignment();
        }
        // Scratch is appended as the second entry, matching output port 1 read above.
        outTensorInfoList.add(new JOutTensorInfo(scratchMem,scratchSer));
    }
}
