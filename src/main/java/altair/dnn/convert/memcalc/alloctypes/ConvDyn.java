/*
 * Sizes a convolution whose filter arrives as a layer input, by reusing Conv and always reserving
 * scratch memory. The scratch size is Conv's per-process amount plus the static size of the filter
 * after memForDynConvCalc pads and packs it. Input serialization differs from Conv in two ways. A
 * non-C_H_W filter always uses SIMD axis 2. A bias at index 2 moves the two parameter inputs to
 * indices 3 and 4.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;
import altair.dnn.convert.memcalc.services.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConvDyn extends Conv {

    @Override
    protected boolean needScratchMem(JFlnDesc flnDesc) {
        // Scratch is reserved for every layer, not only on the small-channel path.
        return true;
    }

    @Override
    protected int calcScrathMemSize(JFlnDesc flnDesc) {

        // For example, on LYNX this is 262144, to which the packed filter size of input 1 is
        // added.
        int dynMemoryPerProcess = super.calcScrathMemSize(flnDesc);

        int regularConvFilterSize = memForDynConvCalc(flnDesc.getInputs().get(1)).getStaticSize();

        return dynMemoryPerProcess + regularConvFilterSize;

    }

    /**
     * A filter not in H_W_C layout is first converted with ConstFilterCommon.unfixedToFixedTD; an
     * H_W_C filter is copied. Dimension 3 is then granulated to 32, and the kernel dimensions are
     * granulated in some cases. The result is packed along axis 2 and given a static assignment.
     */
    public JMemAssignment memForDynConvCalc(JTensorDesc tensorDesc) {

        JTensorDesc fixedTensorDesc;
        if (!layoutHWC(tensorDesc)) {

            fixedTensorDesc = ConstFilterCommon.unfixedToFixedTD(tensorDesc);

        } else {
            fixedTensorDesc = new JTensorDesc(tensorDesc);
        }
        JTensorDesc descRoundUpOch = fixedTensorDesc.granulateDim(3, 32);
        JTensorDesc descRoundUpOchkHkW = descRoundUpOch;
        // The order from getSeries makes indexOf(0) and indexOf(1) pick dimensions 0 and 1, so
        // kernel height and width are read from those positions.
        List<Integer> layoutAxisOrder = Services.getSeries(0, 1, descRoundUpOch.getShape().size());

        int simd = 2;

        final int origKh = descRoundUpOch.getShape().get(layoutAxisOrder.indexOf(0));
        final int origKw = descRoundUpOch.getShape().get(layoutAxisOrder.indexOf(1));

        // Kernel dims are granulated only when both exceed 3, at least one is not a multiple of 3,
        // and neither is 5 or 7. A 4x4 kernel is granulated, 6x6 is left as is, and 4x5 is skipped
        // because of the 5.
        if (origKh > 3 && origKw > 3 && (Math.floorMod(origKh, 3) != 0 || Math.floorMod(origKw, 3) != 0) && origKh != 5 && origKw != 5 && origKw != 7 && origKh != 7) {
            Tuple<Integer, Integer> kernelGranularity = Services.getKernelGranularity(origKh, origKw);
            int kHGranularity = kernelGranularity.a;
            int kWGranularity = kernelGranularity.b;
            JTensorDesc descRoundUpOchkH = descRoundUpOch.granulateDim(0, kHGranularity);
            descRoundUpOchkHkW = descRoundUpOchkH.granulateDim(1, kWGranularity);
        }

        int weightsNbits = descRoundUpOchkHkW.getJQinfo().getNbits();

        //bin pack to make use of spatial locality in SIMD axis
        JTensorDesc newTensorDescNoSer = Services.refactor(descRoundUpOchkHkW, 2, 32, weightsNbits, true, 3

        );

        // Packed shape with the same axis order and SIMD axis 2, so the static assignment follows
        // that serialization.
        JTensorDesc newTensorDesc = new JTensorDesc(newTensorDescNoSer.getShape(),
                newTensorDescNoSer.getJQinfo(),
                newTensorDescNoSer.getSemantics(),
                new JSerializationInfo(layoutAxisOrder, simd),
                newTensorDescNoSer.getLayout()
        );
        return Services.getStaticMemAssigment(newTensorDesc, true);

    }

    //TODO ConvDyn only differs from it's super in the part regarding to the second input, try to refactor while preserving compatibility
    @Override
    protected List<JInTensorInfo> calcInSerializationInfo(JFlnDesc flndesc) {
        // Same structure as Conv's version, but every index from 2 onward is shifted by the bias
        // input, so up to five entries are produced.
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        if (flndesc.getInputs().size() > 0) {//incoming memory from previous layer
            JTensorDesc inTensor = flndesc.getInputs().get(0);
            int simdAxis;
            List<Integer> axisOrder;
            if (inTensor.getLayout().equals(JLayout.C_H_W)) {
                axisOrder = Arrays.asList(1, 2, 0);
                simdAxis = 0;
            } else {
                axisOrder = Services.getSeries(0, 1, inTensor.getShape().size());
                simdAxis = inTensor.getShape().size() - 1;
            }
            JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
            JInTensorInfo jTensorInfo = new JInTensorInfo(serializationInfo);
            inTensorInfoList.add(jTensorInfo);
        }

        if (flndesc.getInputs().size() > 1) {//incoming filter
            JTensorDesc inTensor = flndesc.getInputs().get(1);
            int simdAxis;
            List<Integer> axisOrder;
            if (inTensor.getLayout().equals(JLayout.C_H_W)) {
                axisOrder = Arrays.asList(2, 3, 1, 0);
                simdAxis = 1;
            } else {
                axisOrder = Services.getSeries(0, 1, inTensor.getShape().size());
                // Unlike Conv, SIMD axis 2 is used regardless of the filter's rank.
                simdAxis = 2;
            }
            JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
            JInTensorInfo jTensorInfo = new JInTensorInfo(serializationInfo);
            inTensorInfoList.add(jTensorInfo);
        }

        // The bias uses the rule Conv applies to its filter: SIMD axis rank minus 2 clamped at 0,
        // or [2, 3, 1, 0] with SIMD 1 for C_H_W.
        if (flndesc.getInputs().size() > 2) {//incoming bias
            JTensorDesc inTensor = flndesc.getInputs().get(2);
            int simdAxis;
            List<Integer> axisOrder;
            int numOfelems = inTensor.getShape().size() - 1;
            if (inTensor.getLayout().equals(JLayout.C_H_W)) {
                axisOrder = Arrays.asList(2, 3, 1, 0);
                simdAxis = 1;
            } else {
                axisOrder = Services.getSeries(0, 1, inTensor.getShape().size());
                simdAxis = numOfelems - 1 < 0 ? 0 : numOfelems - 1;
            }
            JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
            JInTensorInfo jTensorInfo = new JInTensorInfo(serializationInfo);
            inTensorInfoList.add(jTensorInfo);
        }

        // The tensor's shape is not consulted; it always gets axis order [0] with SIMD axis 0.
        if (flndesc.getInputs().size() > 3) {//incoming first stage parameter
            JTensorDesc inTensor = flndesc.getInputs().get(3);
            List<Integer> axisOrder = new ArrayList<>();
            int simdAxis = 0;
            axisOrder.add(0);
            JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
            JInTensorInfo jTensorInfo = new JInTensorInfo(serializationInfo);
            inTensorInfoList.add(jTensorInfo);
        }

        // Existing serialization is reused when there is one dynamic input; otherwise getSeries
        // order with SIMD 2 is used, and C_H_W layout overrides both.
        if (flndesc.getInputs().size() > 4) {//incoming second stage parameter
            JTensorDesc tensorDesc3 = flndesc.getInputs().get(4);
            JSerializationInfo serializationInfo3;
            if (Services.getNumOfDynamicInputs(flndesc) == 1) {
                //assuming that there aren't more than two dynamic inputs
                serializationInfo3 = new JSerializationInfo(
                        tensorDesc3.getSerializationInfo().getSimdAxisOpt(),
                        tensorDesc3.getSerializationInfo().getAxisInfo()
                );
            } else {
                List<Integer> resAxisOrder = Services.getSeries(0, 1, tensorDesc3.getShape().size());
                serializationInfo3 = new JSerializationInfo(resAxisOrder, 2);
            }

            if (tensorDesc3.getLayout().equals(JLayout.C_H_W)) {
                serializationInfo3 = new JSerializationInfo(Arrays.asList(1, 2, 0), 0);
            }
            JInTensorInfo jTensorInfo3 = new JInTensorInfo(serializationInfo3);
            inTensorInfoList.add(jTensorInfo3);
        }
        return inTensorInfoList;
    }
}
