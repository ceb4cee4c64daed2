/*
 * Chooses the layout and memory for a softmax layer whose last input dimension is treated as the
 * channel. calcInOutTensorInfos picks a SIMD axis from the channel size and the product of the
 * other dimensions, and moves the channel to the outermost or innermost physical slot. It may then
 * move the SIMD axis again through reorderAxesIsNeeded. One serialization goes to the single input
 * and the output, whose allocation comes from this class's initialCalcMem, which adds static space
 * for expLutSize and invertLutSize.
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
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class SoftMax extends SigLayerTypeApi {

    @Override
    public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        JMemAssignment memAssignment = super.initialCalcMem(tensorDesc);

        // Adds 1280 to the static size on LYNX hardware and 1024 otherwise; scratch and extra
        // sizes are set to 0 whatever the base class computed.
        int expLutSize = DspAdvisor.hwName == HwName.LYNX ? 640 : 512;
        int invertLutSize = DspAdvisor.hwName == HwName.LYNX ? 640 : 512;
        int totalExtraStatic = expLutSize + invertLutSize;

        JMemAssignment memAssigment = new JMemAssignment(memAssignment.getDynamicSize(), memAssignment.getStaticSize() + totalExtraStatic, 0, 0);
        return memAssigment;
    }

    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        JTensorDesc inputDesc = flnDesc.getInputs().get(0);
        List<Integer> inputShape = inputDesc.getShape();
        JSerializationInfo inputSerializationInfo = inputDesc.getSerializationInfo();

        // chDimIdx is an Integer so that inputAxisOrder.remove(chDimIdx) below removes that axis
        // value rather than the element at that position.
        Integer chDimIdx = inputShape.size() - 1;
        int chDimSize = inputShape.get(chDimIdx);
        int hwDimSize = 1;
        int maxDimIdx = 0;
        int maxDimSize = 0;

        // Multiplies all non-channel dimensions into hwDimSize and records the first largest of
        // them. For a one-dimensional input the loop does nothing, leaving hwDimSize 1 and
        // maxDimIdx 0.
        for (int dimIdx = 0; dimIdx < inputShape.size() - 1; dimIdx++) {
            hwDimSize *= inputShape.get(dimIdx);
            if (inputShape.get(dimIdx) > maxDimSize) {
                maxDimSize = inputShape.get(dimIdx);
                maxDimIdx = dimIdx;
            }
        }
        double newHwDimSize = 0;

        Optional<Integer> simdIdx;
        // The checks run in order, so a channel above 4075 wins even when hwDimSize is also large.
        // In the second case newHwDimSize estimates the product after the largest dimension
        // becomes ceil(size/32): shape [200,300,8] gives hwDimSize 60000, factor 10/300 and
        // newHwDimSize 2000.
        if (chDimSize > 4075) {
            simdIdx = Optional.of(chDimIdx);    // ch as simd
        } else if (hwDimSize >= 32767) {
            simdIdx = Optional.of(maxDimIdx);   // maximal as simd
            double maxDimSizeAfterSimdChange = Math.ceil(inputShape.get(maxDimIdx) / 32.0);
            double dimSizeFactor = maxDimSizeAfterSimdChange / inputShape.get(maxDimIdx);
            newHwDimSize = hwDimSize * dimSizeFactor;

        } else if (hwDimSize == 1 && chDimSize > 110) {
            simdIdx = inputSerializationInfo.getSimdAxisOpt();
        } else {
            int simd = Constants.NBPV / flnDesc.getInputs().get(0).getJQinfo().getNbits();
            simdIdx = Optional.of(Services.minMemConsumpSimd(flnDesc, simd));
        }

        List<Integer> inputAxisOrder = new ArrayList<>(inputSerializationInfo.getAxisOrder());

        int chDimAxisOrder = inputAxisOrder.indexOf(chDimIdx);
        // The channel moves to the front only when the estimated product stays at or above 32767;
        // otherwise a channel that is neither first nor last is moved to the last position.
        if (newHwDimSize >= 32767 && chDimAxisOrder != 0) {
            inputAxisOrder.remove(chDimIdx);
            inputAxisOrder.add(0, chDimIdx);  // ch got physical outer-most
        } else if (chDimAxisOrder != 0 && chDimAxisOrder != chDimIdx) {
            inputAxisOrder.remove(chDimIdx);
            inputAxisOrder.add(inputShape.size() - 1, chDimIdx);  // ch got physical inner-most
        }

        int simdSize = Constants.NBPV / flnDesc.getInputs().get(0).getJQinfo().getNbits();
        // reorderAxesIsNeeded works on the shape in physical order and on physical positions. When
        // it returns a position, the SIMD axis value is removed by value, because simdIdx holds an
        // Integer, and reinserted there; simdIdx is then read back from that slot and names the
        // same axis.
        int simdReorderIdx = reorderAxesIsNeeded(Services.reorder(inputShape, inputAxisOrder), inputAxisOrder.indexOf(simdIdx.get()), simdSize, inputAxisOrder.indexOf(chDimIdx));
        if (simdReorderIdx > -1) {
            inputAxisOrder.remove(simdIdx.get());
            inputAxisOrder.add(simdReorderIdx, simdIdx.get());
            simdIdx = Optional.of(inputAxisOrder.get(simdReorderIdx));
        }

        JSerializationInfo serializationInfo = new JSerializationInfo(inputAxisOrder, simdIdx);

        List<JInTensorInfo> jTensorInfoIfmap = Arrays.asList(new JInTensorInfo(serializationInfo));

        JTensorDesc desc = flnDesc.getOutputs().get(0);
        JTensorDesc calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), serializationInfo);
        List<JOutTensorInfo> outTensorInfo = Arrays.asList(new JOutTensorInfo(initialCalcMem(calcTensorDesc), calcTensorDesc.getSerializationInfo()));
        return new JInOutTensorInfos(jTensorInfoIfmap, outTensorInfo);
    }

    /**
     * Returns -1 unless the tensor has more than 3 dimensions, the channel is physically first or
     * last, the SIMD axis sits in between, and its size is not a multiple of simdSize. With the
     * channel last the SIMD axis goes outermost; with the channel first it goes innermost.
     * Physical shape [2,5,7,3,16], channel at 4, SIMD at 2 and simdSize 8 give 0.
     */
    private static int reorderAxesIsNeeded(List<Integer> inputShape, int simdIdx, int simdSize, int chIdx) {
        if (inputShape.size() > 3) {
            if (chIdx == inputShape.size() - 1) {
                if (simdIdx != 0 && simdIdx != inputShape.size() - 2 && simdIdx != inputShape.size() - 1) {
                    if ((inputShape.get(simdIdx) % simdSize) != 0) {
                        // choose 0 when physically the simd dim is in the middle of the array.
                        // Put it as outermost physical dim (i.e. axisOrder.get(0))
                        return 0;
                    } else {
                        return -1;
                    }
                }
            } else if (chIdx == 0) {
                // choose the axisOrder.length-1 as the result of the reordering when physically
                // the simd dim is in the center of the array. Put it as innermost dim.
                if (simdIdx != 0 && simdIdx != 1 && simdIdx != inputShape.size() - 1) {
                    if ((inputShape.get(simdIdx) % simdSize) != 0) {
                        return inputShape.size() - 1;
                    } else {
                        return -1;
                    }
                }
            }
        }
        return -1;
    }
}
