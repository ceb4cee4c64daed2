/*
 * Computes serialization layouts and memory sizes for a transposed 2D convolution layer.
 * calcInOutTensorInfos first gets the input serializations from calcInSerializationInfo. For each
 * output it then picks an axis order and SIMD axis, wraps them in a new tensor descriptor and
 * sizes it through initialCalcMem. initialCalcMem adds three static extras to a dynamic assignment
 * from Services: bias storage from calcBiasSize, ML coefficient vectors per output channel, and
 * the nonlinear lookup table bytes. Inputs are read by position: 0 feature map, 1 filters, 2 bias,
 * 3 an extra input.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.layers.JConv2DTransposeLayer;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConvTranspose extends SigLayerTypeApi {

    @Override
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        List<JInTensorInfo> inJTensorInfoList = calcInSerializationInfo(flnDesc);
        List<JOutTensorInfo> outTensorInfoList =new ArrayList<>();

        for (JTensorDesc outTensor: flnDesc.getOutputs() ) {
            // By default the SIMD axis is the last dimension, and the axis order is the series
            // Services.getSeries builds over the dimension count.
            int simdAxis = outTensor.getShape().size() - 1;
            List<Integer> axisOrder = Services.getSeries(0, 1, outTensor.getShape().size());
            // Only rank-3 C_H_W outputs change this: channel axis 0 becomes the SIMD axis and is
            // serialized last, order 1,2,0.
            if(outTensor.getShape().size() == 3){
                if(outTensor.getLayout().equals(JLayout.C_H_W)){
                    simdAxis = 0;
                    axisOrder = Arrays.asList(1,2,0);
                }
            }

            JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
            JTensorDesc outTensorDesc = new JTensorDesc(outTensor.getShape(), outTensor.getJQinfo(), outTensor.getSemantics(), serializationInfo, outTensor.getLayout());
            // The rebuilt descriptor carries the serialization chosen above, and flnDesc is needed
            // for the bias and LUT sizes.
            JMemAssignment outMem = initialCalcMem(outTensorDesc, flnDesc);
            outTensorInfoList.add( new JOutTensorInfo(outMem, serializationInfo));
        }
        return new JInOutTensorInfos( inJTensorInfoList, outTensorInfoList);
    }

    /**
     * Builds entries by input position, so the list has one entry per input but never more than
     * four; inputs past index 3 get none.
     */
    @Override
    protected List<JInTensorInfo> calcInSerializationInfo(JFlnDesc flndesc) {
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();

        List<Integer> axisOrder0 = new ArrayList<>();
        int simdAxis0 = 2;

        if(flndesc.getInputs().size() > 0) {

            JTensorDesc inTensor = flndesc.getInputs().get(0);
            // H_W_C keeps the natural order with SIMD on the last axis; any other layout gets
            // order 1,2,0 with SIMD on axis 0.
            if (inTensor.getLayout().equals(JLayout.H_W_C)) {
                axisOrder0 = Services.getSeries(0, 1, inTensor.getShape().size());
                simdAxis0 = inTensor.getShape().size() - 1;
            } else {
                axisOrder0 = Arrays.asList(1, 2, 0);
                simdAxis0 = 0;
            }
            JSerializationInfo serializationInfo0 = new JSerializationInfo(axisOrder0, simdAxis0);
            JInTensorInfo jTensorInfo0 = new JInTensorInfo(serializationInfo0);
            inTensorInfoList.add(jTensorInfo0);
        }
        if (flndesc.getInputs().size() > 1) {
            //assume input 2 is filters, it is a const and does not get streamed
            JTensorDesc inTensor = flndesc.getInputs().get(1);
            List<Integer> axisOrder1 = new ArrayList<>();
            int numOfelems = inTensor.getShape().size()-1;
            // The SIMD axis is the rank minus two, clamped at 0: rank-4 filters use axis 2, rank-1
            // filters use axis 0.
            int simdAxis1 = numOfelems -1 < 0 ? 0 : numOfelems -1 ;
            axisOrder1 = Services.getSeries(0, 1, inTensor.getShape().size());

            // C_H_W filters are serialized as axes 2,3,1,0 with SIMD on axis 1.
            if(inTensor.getLayout().equals(JLayout.C_H_W)){
                axisOrder1 = Arrays.asList(2,3,1,0);
                simdAxis1 = 1;
            }
            JSerializationInfo serializationInfo1 = new JSerializationInfo(axisOrder1, simdAxis1);
            JInTensorInfo jTensorInfo1 = new JInTensorInfo(serializationInfo1);
            inTensorInfoList.add(jTensorInfo1);
        }
        if(flndesc.getInputs().size() > 2){
            //input 3 is bias
            List<Integer> axisOrder2  = new ArrayList<>();
            // The bias is treated as one-dimensional: axis 0 is both the only ordered axis and the
            // SIMD axis.
            int simdAxis2 = 0;
            axisOrder2.add(0);

            JSerializationInfo serializationInfo2 = new JSerializationInfo(axisOrder2, simdAxis2);
            JInTensorInfo jTensorInfo2 = new JInTensorInfo(serializationInfo2);
            inTensorInfoList.add(jTensorInfo2);
        }

        if(flndesc.getInputs().size() > 3){
            JTensorDesc tensorDesc3 = flndesc.getInputs().get(3);
            JSerializationInfo serializationInfo3;
            // With a single dynamic input, input 3 reuses the SIMD axis and axis info from its own
            // descriptor; otherwise it copies input 0's order and SIMD axis so the two match.
            if(Services.getNumOfDynamicInputs(flndesc) ==1 ){// this means this is the only dyn input
                serializationInfo3 = new JSerializationInfo(tensorDesc3.getSerializationInfo().getSimdAxisOpt(), tensorDesc3.getSerializationInfo().getAxisInfo());
            }else {
                serializationInfo3 = new JSerializationInfo(axisOrder0, simdAxis0);
            }
            JInTensorInfo jTensorInfo3 = new JInTensorInfo( serializationInfo3);
            inTensorInfoList.add(jTensorInfo3);
        }
        return inTensorInfoList;
    }

    public JMemAssignment initialCalcMem(JTensorDesc tensorDesc, JFlnDesc flnDesc) {
        int nofDims = tensorDesc.getShape().size();
        // The output channel axis is 0 for C_H_W and 2 for any other layout.
        int ochAxis = tensorDesc.getLayout().equals(JLayout.C_H_W) ? 0  : 2;

        JTensorDesc newTensorDesc;
        if(nofDims == 3) {
            int nOfBits = tensorDesc.getJQinfo().getNbits();

            // Integer division, so a zero bit width throws ArithmeticException.
            int simdSize = Constants.NBPV / nOfBits;
            newTensorDesc = Services.refactor(tensorDesc, ochAxis, simdSize, nOfBits, false, 0);
        } else {
            // Outputs that are not rank 3 are sized as a one-dimensional tensor of their first
            // dimension only.
            newTensorDesc = new JTensorDesc(Arrays.asList(tensorDesc.getShape().get(0)), tensorDesc.getJQinfo(), tensorDesc.getSemantics());
        }
        JMemAssignment dynMemAssigment = Services.getDynamicMemAssigment(newTensorDesc, false);

        // calcBiasSize is called for every output, so this path needs at least three inputs.
        int biasStaticSize = calcBiasSize(flnDesc);
        int expSize = dynMemAssigment.getStaticSize();

        //extra mem required for ML coefficients
        int ochs = tensorDesc.getShape().get(ochAxis);
        // Channels are counted in 32-wide vectors with 2 bytes per channel: if roundUp(40, 32)
        // yields 64, that is 2 vectors and 128 bytes.
        int extraMamForCoeffMlFactorVecs = Services.roundUp(ochs, 32) / 32;
        int extraMamForCoeffMlFactorNumOfBytes = 2 * extraMamForCoeffMlFactorVecs * 32;
        int totalStaticSize = expSize + extraMamForCoeffMlFactorNumOfBytes + biasStaticSize + getNonLinLutByteSize(flnDesc);

        // Only the static size grows; dynamic, scratch and extra sizes come unchanged from the
        // dynamic assignment.
        return new JMemAssignment(dynMemAssigment.getDynamicSize(), totalStaticSize, dynMemAssigment.getScratchSize(), dynMemAssigment.getExtraSize());
    }
    /**
     * Needs at least three inputs and a JConv2DTransposeLayer as the first layer, otherwise get or
     * the cast throws. An unsigned feature map scales the bias size by both strides: 64 bytes with
     * strides 2 and 2 gives 256.
     */
    private int calcBiasSize(JFlnDesc flnDesc) {
        int ifmapInputIndex = 0;
        int biasInputIndex = 2; //TODO this can do better to learned the ifmap and bias indexes and not hard code them
        int ofmapOutputIndex = 0;
        JTensorDesc inDescIfmap = flnDesc.getInputs().get( ifmapInputIndex );
        JTensorDesc inDescBias = flnDesc.getInputs().get( biasInputIndex );

        ConstBiasConv constBiasConv = new ConstBiasConv();
        JMemAssignment jMemAssignmentRegularBias = constBiasConv.initialCalcMem(inDescBias);

        int sh = ((JConv2DTransposeLayer)flnDesc.getLayers().get(0)).getStrideH();
        int sw = ((JConv2DTransposeLayer)flnDesc.getLayers().get(0)).getStrideW();
        boolean inputUnsigned = inDescIfmap.getJQinfo().getQtype() == JQinfo.JQInfoType.UNSIGNED;
        int newStaticSize = jMemAssignmentRegularBias.getStaticSize();
        if(inputUnsigned) {
            newStaticSize =  newStaticSize *  sh * sw ;
        }
        return newStaticSize;
    }

    /**
     * Protected, so a subclass can replace the LUT size; here it comes from ConvGeneral.
     */
    protected int getNonLinLutByteSize(JFlnDesc flnDesc){
        return ConvGeneral.getLutBytesize(flnDesc);
    }
}
