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
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Matrix multiplication layer API.
 */

public class MatrixMul extends SigLayerTypeApi {

    /**
     * Target multiple for padding the coefficient output-channel axis (axis 1).
     */
    private final int maxNumOfConvOutCh = 32;
    private final int numOfBytesPerConvOutElement = 4;
    private final int numOfConvInCh = 128;

    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {

        /**
         * * It is assumed that the first (index 0) tensor is input tensor and the second tensor (index 1) is const tensor
         */

        JTensorDesc coeffInputDesc = flnDesc.getInputs().get(1);
        // Requires two outputs: the result at index 0 and scratch at index 1.
        JTensorDesc outputDesc = flnDesc.getOutputs().get(0);
        JTensorDesc scratchDesc = flnDesc.getOutputs().get(1);
        //creating the same information for the scratchDesc Outputs
        JSerializationInfo scratchSer = new JSerializationInfo(Services.getSeries(0, 1, scratchDesc.getShape().size()), 0);


        List<Integer> usedAxisOrder = new ArrayList<Integer>(Arrays.asList(0, 1));
        List<Integer> newInPrePad = new ArrayList<>(Arrays.asList(0, 0));

        /**
         * MatMul input SimdAxis always 0. getting the ofmap/output SimdAxis always 1.
         */
        int coeffInputSimdAxis = 0;
        final int ifmapOfmapSimdAxis = 1;
        //MatMuls output SimdAxis is 1 (channels)

        /**
         * first, we need to calculate the pad needed on the coeffInputChAxis.
         * we are interested in outputs channels and not inputs channels.
         */

        int coeffChOutAxixPad = Services.getPadRequired(coeffInputDesc.getShape().get(1), maxNumOfConvOutCh); //shape [ 0 (numOfInChs) , 1  (numOfOutCh)]
        // Only the output-channel axis is padded; the input-channel axis gets no padding.
        List<Integer> newCoeffInputPostPad = new ArrayList<>(Arrays.asList(0, coeffChOutAxixPad));
        List<Integer> newIfMapInputPostPad = new ArrayList<>(Arrays.asList(0, 0));

        /**
         * fetching the coeffInput simdAxis , post pad
         */
        int origSimdAxisCoeff = coeffInputDesc.getSerializationInfo().getSimdAxisOpt().get();
        // Throws if the const tensor has no SIMD axis set, or if its post-pad list has fewer than
        // two entries.
        int origPostPadOchAxis = coeffInputDesc.getSerializationInfo().getPostPadList().get(1);//the order of the axis is [objAx, ftrAx = 0,chOut Axis = 1]

        List<JSerializationInfo> coeffInputSerInfoList = new ArrayList<>();

        /**
         * If applicable, add coeffInputSerialInfo which trims extra padding put in const tensor coeffInputDesc
         */

        if (origSimdAxisCoeff == 1 && origPostPadOchAxis != coeffChOutAxixPad) {
            // This step keeps the existing pads but moves SIMD to axis 0. It is added only when
            // the const was SIMD on axis 1 with a different channel pad, and it is listed before
            // the final padding step.
            JSerializationInfo coeffInputIntermidate1 = new JSerializationInfo(usedAxisOrder, coeffInputDesc.getSerializationInfo().getPrePadList(), coeffInputDesc.getSerializationInfo().getPostPadList(), coeffInputSimdAxis);
            coeffInputSerInfoList.add(coeffInputIntermidate1);
        }

        /**
         * add coeffInputSerialInfo that takes const tensor coeff and pads it to 32 Channels for HW work.
         */
        JSerializationInfo coeffInputSerInfoFinal = new JSerializationInfo(usedAxisOrder, newInPrePad, newCoeffInputPostPad, coeffInputSimdAxis);
        coeffInputSerInfoList.add(coeffInputSerInfoFinal);

        /**
         * ifmapInputSerialInfo has no pre or post pad, input0 is the incoming feature map, SimdAxis = 1.
         */
        JSerializationInfo ifmapInputSerInfo = new JSerializationInfo(usedAxisOrder, newInPrePad, newIfMapInputPostPad, ifmapOfmapSimdAxis);


        // Order must match the assumption above: feature map at 0, coefficients at 1.
        List<JInTensorInfo> inputs = new ArrayList<>(Arrays.asList(new JInTensorInfo(ifmapInputSerInfo), new JInTensorInfo(coeffInputSerInfoList)));

        // Output uses no explicit padding and SIMD on axis 1 (channels).
        JSerializationInfo outputSerInfo = new JSerializationInfo(usedAxisOrder, ifmapOfmapSimdAxis);

        /**
         * creating the MatMul layer desc with the enforced outputSerInfo
         */

        JTensorDesc newOutputDesc = new JTensorDesc(outputDesc.getShape(), outputDesc.getJQinfo(), outputDesc.getSemantics(), outputSerInfo);

        /*
         Calculating the output mem assignment.
         */
        JMemAssignment outMemAssigment = initialCalcMem(newOutputDesc);
        // Sized through the override below, so this includes the extra static memory.
        JOutTensorInfo outTensorInfo = new JOutTensorInfo(outMemAssigment, outputSerInfo);

        /**
         * Preparing the scratch memory for the MatMul with hard-coded sizes.
         */

        JMemAssignment scratchMemAssigment = new JMemAssignment(128, 32, 0, 0);

        // The scratch size does not depend on any tensor shape.
        JOutTensorInfo scratchTensorInfo = new JOutTensorInfo(scratchMemAssigment, scratchSer);
        /**
         * preparing list of outputs by appending the outTensorInfo and scratchTensorInfo
         */
        final List<JOutTensorInfo> outputs = Arrays.asList(outTensorInfo, scratchTensorInfo);
        // Output order is fixed: result first, scratch second, matching the descriptor's outputs.
        return new JInOutTensorInfos(inputs, outputs);
    }

    @Override
    /**
     * deriving this method to provide extra static memory on top of the base assignment.
     */
    public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        JMemAssignment memAssignment = super.initialCalcMem(tensorDesc);
        int biasExtraStatic = 128;
        // Requires rank of at least 2. Axis 1 plus its pad to 32 is counted twice, once for
        // exponents and once for factors.
        int coeffExpExtraStatic = tensorDesc.getShape().get(1) + Services.getPadRequired(tensorDesc.getShape().get(1), 32);
        int coeffFacorExtraStatic = coeffExpExtraStatic;

        // LUT Data memory - 32B - on LYNX only
        int lutByteSize = DspAdvisor.hwName.equals(HwName.LYNX) ? 32 : 0;

        // Extra static is 128 + 2 × (shape[1] + pad) + LUT; e.g. if shape[1] plus pad is 64, that
        // is 128 + 64 + 64 = 256 bytes, or 288 on LYNX. Scratch and extra are reset to 0.
        JMemAssignment memAssigment = new JMemAssignment(memAssignment.getDynamicSize(), memAssignment.getStaticSize() + biasExtraStatic + coeffExpExtraStatic + coeffFacorExtraStatic + lutByteSize, 0, 0);
        return memAssigment;
    }

}
