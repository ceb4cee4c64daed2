/*
 * Sizes memory and picks serialization for a matrix-multiply layer that may be fused with a
 * trailing non-linearity. calcInOutTensorInfos scans the fused layer list and sets two instance
 * flags before delegating to the base class. initialCalcMem and calcOutSerializationInfo then read
 * those flags to add the non-linear stage's memory and choose the output layout. The flags are
 * only ever set to true, so calcInOutTensorInfos must run first, and its result carries over to
 * later calls on the same instance.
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
import altair.dnn.convert.memcalc.api.MathUtils;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A class which is an implementation of MatMul layer.
 */
public class MatMul extends SigLayerTypeApi {

    /**
     * Set when the last fused layer is a supported non-linear type; it adds
     * ElementWiseWithLUTGeneral memory and moves the output SIMD axis to the last axis.
     */
    private boolean nonLinFusionFlag = false;
    /**
     * Set only together with nonLinFusionFlag; it then makes output 0 a scratch tensor and output
     * 1 the result.
     */
    private boolean reshapeFlag = false;

    @Override
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {

        //extracting the flnDesc layers
        int nofLayers = flnDesc.getLayers().size();
        // Needs at least one layer; with an empty list the index is -1 and get throws.
        String lastLayerType = flnDesc.getLayers().get(nofLayers - 1).getLayerType();
        List<String> supportedNonLin = Arrays.asList("SIGMOID_TYPE", "TANH_TYPE", "GELU_TYPE", "SWISH_TYPE", "PRELU_TYPE", "HARD_SWISH_TYPE", "HARD_SIGMOID_TYPE", "SIN_TYPE", "COS_TYPE");

        //checking for non-Linear Fusion
        if (nofLayers > 1 && supportedNonLin.contains(lastLayerType)) {
            this.nonLinFusionFlag = true;
            if (flnDesc.getLayers().get(nofLayers - 2).getLayerType().equals("RESHAPE_TYPE")) {
                this.reshapeFlag = true;
            }

        }

        return super.calcInOutTensorInfos(flnDesc);
    }

    @Override
    public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        int nOfBits = tensorDesc.getJQinfo().getNbits();
        int simdSize = Constants.NBPV / nOfBits;
        // Flattens the tensor to one axis and lays it out in vectors of NBPV / nbits lanes, so the
        // dynamic size depends only on element count and bit width.
        JTensorDesc newTensorDesc = Services.refactor(Services.toOneDimDesc(tensorDesc), 0, simdSize, nOfBits, false, 0);
        JMemAssignment jMemAssignment = Services.getDynamicMemAssigment(newTensorDesc, false);

        // Static bytes for shifts: MathUtils.ceil of the flattened length by 32, times two bytes.
        int fcShiftsByteSize = MathUtils.ceil(newTensorDesc.getShape().get(0), 32) * 2;

        // Same rule, but it counts only axis 0 of the original shape, not the flattened length.
        int extraMamForCoeffMlFactorNumOfElem = MathUtils.ceil(tensorDesc.getShape().get(0), 32);
        int extraMamForCoeffMlFactorNumOfBytes = extraMamForCoeffMlFactorNumOfElem * 2;

        int totalStaticSize = jMemAssignment.getStaticSize() + fcShiftsByteSize + extraMamForCoeffMlFactorNumOfBytes;

        JMemAssignment jMemAssignmentWithShifts = new JMemAssignment(jMemAssignment.getDynamicSize(), totalStaticSize, jMemAssignment.getScratchSize(), jMemAssignment.getExtraSize());

        if (!nonLinFusionFlag) {
            return jMemAssignmentWithShifts;
        }
        //else its Non-Linear Fusion case
        ElementWiseWithLUTGeneral nonLin = new ElementWiseWithLUTGeneral();
        JMemAssignment nonLinMem = nonLin.initialCalcMem(tensorDesc);
        // Both stages share one dynamic buffer, so the larger need wins. Their static data must
        // coexist, so it is summed. Scratch and extra are zeroed only in this fused path.
        int dynamicSize = Math.max(nonLinMem.getDynamicSize(), jMemAssignmentWithShifts.getDynamicSize());
        int staticSize = jMemAssignmentWithShifts.getStaticSize() + nonLinMem.getStaticSize();
        JMemAssignment outMem = new JMemAssignment(dynamicSize, staticSize, 0, 0);
        return outMem;
    }

    @Override
    protected List<JInTensorInfo> calcInSerializationInfo(JFlnDesc flndesc) {
        // Three inputs in fixed order: one-axis, two-axis with axes [0, 1], then one-axis; each
        // keeps SIMD on axis 0.
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();


        List<Integer> axisOrder0 = Arrays.asList(0);
        int simdAxis0 = 0;
        JSerializationInfo serializationInfo0 = new JSerializationInfo(axisOrder0, simdAxis0);
        JInTensorInfo jTensorInfo0 = new JInTensorInfo(serializationInfo0);
        inTensorInfoList.add(jTensorInfo0);

        List<Integer> axisOrder1 = Arrays.asList(0, 1);
        int simdAxis1 = 0;
        JSerializationInfo serializationInfo1 = new JSerializationInfo(axisOrder1, simdAxis1);
        JInTensorInfo jTensorInfo1 = new JInTensorInfo(serializationInfo1);
        inTensorInfoList.add(jTensorInfo1);

        List<Integer> axisOrder2 = Arrays.asList(0);
        int simdAxis2 = 0;
        JSerializationInfo serializationInfo2 = new JSerializationInfo(axisOrder2, simdAxis2);
        JInTensorInfo jTensorInfo2 = new JInTensorInfo(serializationInfo2);
        inTensorInfoList.add(jTensorInfo2);

        return inTensorInfoList;
    }


    @Override
    public List<JOutTensorInfo> calcOutSerializationInfo(JFlnDesc flndesc) {
        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
        if (!nonLinFusionFlag) {
            List<JSerializationInfo> serializationInfoList = new ArrayList<>();
            JSerializationInfo serializationInfo = new JSerializationInfo(Arrays.asList(0), 0);
            serializationInfoList.add(serializationInfo);
            // Takes memory from the first entry of calcMem over all outputs.
            List<JMemAssignment> memList = calcMem(flndesc.getOutputs());
            outTensorInfoList.add(new JOutTensorInfo(memList.get(0), serializationInfoList.get(0)));

        } else if (reshapeFlag) {
            //create serialization info for scratch memory
            JTensorDesc scratchDesc = flndesc.getOutputs().get(0);
            int nofAxisScratch = scratchDesc.getShape().size();
            JSerializationInfo serializationInfoScratch = new JSerializationInfo(Services.getSeries(0, 1, nofAxisScratch), 0);
            // Output 0 is scratch with a fixed 32-byte dynamic and 32-byte static size, whatever
            // its shape.
            JMemAssignment scratchMemAssigment = new JMemAssignment(32, 32, 0, 0);
            outTensorInfoList.add(new JOutTensorInfo(scratchMemAssigment, serializationInfoScratch));

            //Create seralization info for output memory
            JTensorDesc outDesc = flndesc.getOutputs().get(1);
            int nofAxisOut = outDesc.getShape().size();
            // SIMD on the last axis; for example, a three-axis output vectorizes along axis 2.
            JSerializationInfo serOut = new JSerializationInfo(Services.getSeries(0, 1, nofAxisOut), nofAxisOut - 1);
            JTensorDesc jTensorDesc = new JTensorDesc(outDesc.getShape(), outDesc.getJQinfo(), outDesc.getSemantics(), serOut);
            // nonLinFusionFlag is already true here, so this size includes the non-linear stage's
            // memory.
            JMemAssignment outMem = initialCalcMem(jTensorDesc);

            outTensorInfoList.add(new JOutTensorInfo(outMem, serOut));

        } else {
            // Without a reshape, output 0 is the result and there is no scratch entry.
            JTensorDesc outDesc = flndesc.getOutputs().get(0);

            int nofAxisOut = outDesc.getShape().size();
            JSerializationInfo serOut = new JSerializationInfo(Services.getSeries(0, 1, nofAxisOut), nofAxisOut - 1);
            JTensorDesc jTensorDesc = new JTensorDesc(outDesc.getShape(), outDesc.getJQinfo(), outDesc.getSemantics(), serOut);
            JMemAssignment outMem = initialCalcMem(jTensorDesc);

            outTensorInfoList.add(new JOutTensorInfo(outMem, serOut));

        }
        return outTensorInfoList;
    }


}
