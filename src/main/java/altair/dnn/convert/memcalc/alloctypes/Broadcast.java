/*
 * Chooses the serialization for a broadcast layer's single input and copies it to the output. The
 * input's SIMD axis is picked to reduce memory, avoiding axes that are 1 in the input but larger
 * in the output, unless no axis keeps its size (a full broadcast). The axis order comes from a
 * broadcast-specific ordering, and the SIMD axis is then moved to the tail. calcInOutTensorInfos
 * computes the input first because the output layout is derived from it.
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
import java.util.List;

public class Broadcast extends GenType {

    public Broadcast() {
    }

    @Override
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        List<JInTensorInfo> inTensorResult = calcInSerializationInfo(flnDesc);
        return new JInOutTensorInfos(
                inTensorResult, calcOutSerializationInfo(inTensorResult, flnDesc));
    }

    @Override
    public List<JInTensorInfo> calcInSerializationInfo(JFlnDesc flndesc) {
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();

        JTensorDesc inTensor  = flndesc.getInputs()   .get(0);
        JTensorDesc outTensor = flndesc.getOutputs()  .get(0);
        List<Integer> inShape  = inTensor.getShape();
        List<Integer> outShape = outTensor.getShape();
        int simdAxis = inTensor.getSerializationInfo().getSimdAxis();

        // A full broadcast means no input dimension equals its output dimension; in that case no
        // axis is forbidden for SIMD.
        boolean isFullBroadcast = isFullBroadcast(inShape, outShape);

        List<Boolean> forbiddenList = new ArrayList<>();
        // When the broadcast is full the forbid list stays empty, so every axis is a SIMD
        // candidate.
        if ( !isFullBroadcast )
            forbiddenList = getNewSIMDForbidList(inShape, outShape);

        int simdSize = Constants.NBPV / inTensor.getJQinfo().getNbits();
        // The original SIMD axis is passed as the starting candidate, and the result may replace
        // it.
        simdAxis = Services.getSimdAxisThatMinimizeMemConsump(inShape, outShape, simdAxis, simdSize, forbiddenList);

        List<Integer> newAxisOrder = Services.broadcastAxisOrderForLargeNofAxis(inTensor, outTensor);
        // The SIMD axis is placed last in the order after the broadcast reordering, so it comes
        // out as the innermost axis.
        newAxisOrder = Services.moveSIMDtoTail(newAxisOrder, simdAxis);

        JSerializationInfo serializationInfo = new JSerializationInfo(newAxisOrder, simdAxis);
        JInTensorInfo jTensorInfo = new JInTensorInfo(serializationInfo);
        inTensorInfoList.add(jTensorInfo);

        return inTensorInfoList;
    }

    /**
     * The output reuses the input's axis order, copied into a new list, and its SIMD axis, so both
     * sides share one layout.
     */
    public List<JOutTensorInfo> calcOutSerializationInfo(List<JInTensorInfo> inTensorResult, JFlnDesc flndesc) {
        List<JSerializationInfo> serializationInfoList = new ArrayList<>();

        JSerializationInfo inSer = inTensorResult.get(0).getSerializationInfos().get(0);
        List<Integer> outputAxisOrder = new ArrayList<>(inSer.getAxisOrder());
        int outSimdAxis = inSer.getSimdAxis();

        JSerializationInfo serializationInfo = new JSerializationInfo(outputAxisOrder, outSimdAxis);
        serializationInfoList.add(serializationInfo);
        return calcOutTensorInfo(flndesc.getOutputs(), serializationInfoList);
    }

    private List<Boolean> getNewSIMDForbidList(List<Integer> inShape, List<Integer> outShape) {
        List<Boolean> forbidList = new ArrayList<>();
        // Example: in [1, 4], out [8, 4] gives [true, false], which bars axis 0 from being the
        // SIMD axis. outShape must have at least as many entries as inShape.
        for ( int i = 0; i < inShape.size(); i++ )
            forbidList.add(inShape.get(i) == 1 && outShape.get(i) != 1);

        return forbidList;
    }

    /**
     * Returns false as soon as any axis keeps its size. Example: in [1, 4], out [8, 4] gives
     * false; in [1, 1], out [8, 4] gives true. An empty shape also gives true.
     */
    private boolean  isFullBroadcast(List<Integer> inShape, List<Integer> outShape){
        for (int i = 0; i < inShape.size(); i++)
            if (inShape.get(i).equals(outShape.get(i)))
                return false;
        return true;
    }

}
