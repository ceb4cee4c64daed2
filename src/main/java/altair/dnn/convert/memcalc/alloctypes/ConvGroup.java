/*
 * Lays out memory and serialization for group convolution by overriding two Conv hooks. Inputs are
 * the feature map, the coefficients, a 1-D third tensor and an optional fourth tensor.
 * calcInOutTensorInfos also fills two output slots: a 1-D scratch output sized from the
 * coefficient shape, and the feature map output sized by the inherited initialCalcMem. That
 * calculation adds the nonlinear LUT byte count, which initializeNonLinLutByteSize must have set
 * earlier in the same call. calcScratchMem handles 5-D and 4-D coefficients and rejects every
 * other rank.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.MathUtils;
import altair.dnn.convert.memcalc.api.layers.JConvLayer;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConvGroup extends Conv {

    /**
     * Used as a multiplier on the 5-D mantissa size, and divided by the group size for 4-D
     * coefficients.
     */
    private static final int NUM_OF_MASKS = 8;

    @Override
    protected List<JInTensorInfo> calcInSerializationInfo(JFlnDesc flndesc) {
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();

        JTensorDesc inTensor = flndesc.getInputs().get(0);
        JLayout inLayout = inTensor.getLayout();
        List<Integer> axisOrder0 = Services.getSeries(0, 1, inTensor.getShape().size());
        int simdAxis0 = inTensor.getShape().size() - 1;
        if (inLayout.equals(JLayout.C_H_W)) {
            axisOrder0 = Arrays.asList(1, 2, 0);
            simdAxis0 = 0;
        }
        JSerializationInfo serializationInfo0 = new JSerializationInfo(axisOrder0, simdAxis0);
        JInTensorInfo jTensorInfo0 = new JInTensorInfo(serializationInfo0);
        inTensorInfoList.add(jTensorInfo0);


        inTensor = flndesc.getInputs().get(1);
        JLayout coeffLayout = inTensor.getLayout();
        // H_W_C coefficients keep natural order with SIMD axis 2; any other layout reorders to [2,
        // 3, 1, 0, 4] with SIMD axis 0, and the fifth axis always stays last.
        List<Integer> axisOrder1 = Arrays.asList(0, 1, 2, 3, 4);
        int simdAxis1 = 2;
        if (!coeffLayout.equals(JLayout.H_W_C)) {
            axisOrder1 = Arrays.asList(2, 3, 1, 0, 4);
            simdAxis1 = 0;
        }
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
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flndesc) {
        // Must run first, because nonLinLutByteSize is added to the feature map's static size
        // further down.
        initializeNonLinLutByteSize(flndesc);

        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();

        JTensorDesc inTensor = flndesc.getInputs().get(0);
        List<Integer> axisOrder0 = Services.getSeries(0, 1, inTensor.getShape().size());
        int simdAxis0 = inTensor.getShape().size() - 1;
        JLayout inLayout = inTensor.getLayout();
        if (inLayout.equals(JLayout.C_H_W)) {
            axisOrder0 = Arrays.asList(1, 2, 0);
            simdAxis0 = 0;
        }
        JSerializationInfo serializationInfo0 = new JSerializationInfo(axisOrder0, simdAxis0);
        JInTensorInfo jTensorInfo0 = new JInTensorInfo(serializationInfo0);
        inTensorInfoList.add(jTensorInfo0);

        JTensorDesc coeffTensor = flndesc.getInputs().get(1);
        List<Integer> axisOrder1 = Arrays.asList(0, 1, 2, 3);
        int simdAxis1 = 2;
        JLayout coeffLayout = coeffTensor.getLayout();
        if (!coeffLayout.equals(JLayout.H_W_C)) {
            axisOrder1 = Arrays.asList(2, 3, 1, 0);
            simdAxis1 = 1;
        }

        JSerializationInfo serializationInfo1 = new JSerializationInfo(axisOrder1, simdAxis1);
        JInTensorInfo jTensorInfo1 = new JInTensorInfo(serializationInfo1);
        inTensorInfoList.add(jTensorInfo1);

        List<Integer> axisOrder2 = Arrays.asList(0);
        int simdAxis2 = 0;
        JSerializationInfo serializationInfo2 = new JSerializationInfo(axisOrder2, simdAxis2);
        JInTensorInfo jTensorInfo2 = new JInTensorInfo(serializationInfo2);
        inTensorInfoList.add(jTensorInfo2);
        // A fourth input keeps its own serialization when there is exactly one dynamic input;
        // otherwise it takes input 0's order and SIMD axis.
        if (flndesc.getInputs().size() > 3) {
            JTensorDesc tensorDesc3 = flndesc.getInputs().get(3);
            JSerializationInfo serializationInfo3;
            if (Services.getNumOfDynamicInputs(flndesc) == 1)
                serializationInfo3 = new JSerializationInfo(tensorDesc3.getSerializationInfo().getSimdAxisOpt(), tensorDesc3.getSerializationInfo().getAxisInfo());
            else
                serializationInfo3 = new JSerializationInfo(axisOrder0, simdAxis0);
            JInTensorInfo jTensorInfo3 = new JInTensorInfo(serializationInfo3);
            inTensorInfoList.add(jTensorInfo3);
        }

        // Both slots start as the same zero-size placeholder and are each replaced below, so the
        // method assumes exactly two outputs.
        JOutTensorInfo temp = new JOutTensorInfo(new JMemAssignment(0, 0, 0, 0), new JSerializationInfo(Arrays.asList(0), 0));
        List<JOutTensorInfo> outTensorInfoList = Arrays.asList(temp, temp);

        int scratchPortIdx = 0;
        // the scratch output is the one with a 1-D shape
        for(JTensorDesc outDesc : flndesc.getOutputs()){
            if(outDesc.getShape().size() == 1)
                break;
            scratchPortIdx++;
        }
        // The scratch port is the first output with a 1-D shape. With outputs [3-D map, 1-D
        // scratch] the scratch index is 1 and the feature map index is 1 - 1 = 0.
        int ofmapPortIdx = 1 - scratchPortIdx;

        int groupNum = ((JConvLayer) flndesc.getLayers().get(0)).getGroupsNum();

        JTensorDesc scratchDesc = flndesc.getOutputs().get(scratchPortIdx);
        List<Integer> scratchAxisOrder = Services.getSeries(0, 1, scratchDesc.getShape().size());
        JSerializationInfo scratchSer = new JSerializationInfo(scratchAxisOrder, 0);
        // Scratch serialization is its axes in order with SIMD axis 0; its size depends only on
        // the coefficient shape and group count.
        JMemAssignment scratchMem = calcScratchMem(coeffTensor, groupNum);
        outTensorInfoList.set(scratchPortIdx, new JOutTensorInfo(scratchMem, scratchSer));

        JTensorDesc ofmapDesc = flndesc.getOutputs().get(ofmapPortIdx);
        JSerializationInfo ofmapSer = new JSerializationInfo(axisOrder0, simdAxis0);
        JTensorDesc outDescWithSer = new JTensorDesc(ofmapDesc.getShape(), ofmapDesc.getJQinfo(), ofmapDesc.getSemantics(), ofmapSer, inLayout);
        // The descriptor is rebuilt with input 0's serialization and layout before sizing, so the
        // output matches the input order; the other size fields are copied unchanged.
        JMemAssignment ofmapMem = super.initialCalcMem(outDescWithSer);
        ofmapMem = new JMemAssignment(ofmapMem.getDynamicSize(), 
                                      ofmapMem.getStaticSize() + nonLinLutByteSize,
                                      ofmapMem.getScratchSize(), 
                		              ofmapMem.getExtraSize());
        outTensorInfoList.set(ofmapPortIdx, new JOutTensorInfo(ofmapMem, ofmapSer));

        return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
    }


    /**
     * Each branch returns the mantissa size plus the exponent size as the first size field, with
     * 32 as the static size and zero for the other two. The numOfGroups argument is not read.
     */
    private JMemAssignment calcScratchMem(JTensorDesc coeffDesc, int numOfGroups) {
        int nofDims = coeffDesc.getShape().size();
        // For 5-D coefficients the group size is axis 2 and the group count is the last axis.
        if (nofDims == 5) {
            int groupSize = coeffDesc.getShape().get(2);
            int groups = coeffDesc.getShape().get(nofDims - 1);
            int ch = groups * groupSize;
            int coeffMantSize = ConstFilterConvDw.calcCoeffMantSize(coeffDesc) * NUM_OF_MASKS;
            int coeffExpSize = MathUtils.ceil(ch, 32);
            return new JMemAssignment(coeffMantSize + coeffExpSize, 32, 0, 0);
        } else if (nofDims == 4) {// 4-D coefficient format
            int groupSize = coeffDesc.getLayout().equals(JLayout.C_H_W) ? coeffDesc.getShape().get(1) : coeffDesc.getShape().get(2);
            int groups = coeffDesc.getLayout().equals(JLayout.C_H_W) ? coeffDesc.getShape().get(0) : coeffDesc.getShape().get(3);
            int ch = groups * groupSize;
            int numOfBitsAfterCopy = NUM_OF_MASKS;
            // The mantissa multiplier is NUM_OF_MASKS / groupSize in integer division, so a group
            // size of 4 gives 2, 3 gives 2, and any size over 8 gives 0. A group size of 0 throws
            // ArithmeticException.
            int coeffMantSize = ConstFilterConvDw.calcCoeffMantSize4Dims(coeffDesc, numOfBitsAfterCopy) * (NUM_OF_MASKS / groupSize);
            int coeffExpSize = MathUtils.ceil(ch, 32);
            return new JMemAssignment(coeffMantSize + coeffExpSize, 32, 0, 0);
        } else throw new RuntimeException("expecting 5d, got " + coeffDesc);
    }

}
