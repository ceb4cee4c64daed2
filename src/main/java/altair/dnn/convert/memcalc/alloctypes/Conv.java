/*
 * Works out the memory sizes and serialization (axis order plus SIMD axis) for a convolution
 * layer's input and output tensors. calcInOutTensorInfos first loads the non-linear LUT size into
 * nonLinLutByteSize, then builds on the superclass result. When needScratchMem holds, it swaps one
 * output entry for a scratch-memory assignment. initialCalcMem adds the LUT size to every static
 * size it returns, so it uses whatever value the last calcInOutTensorInfos call on this instance
 * stored. Serialization choices depend on C_H_W layout and on the small-number-of-channels test,
 * which both the output serialization and the default scratch decision use.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.DspAdvisor;
import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.JWindowDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;

public class Conv extends SigLayerTypeApi {

    //it's initialized in calcInOutTensorInfos for it's needed there also
    protected int nonLinLutByteSize = 0;
    /**
     * Numerator of the channel-fit test in isSmallNumOfChannelsOpt: 256 * 1024 = 262144.
     */
    private static final int L1_MAX_SIZE = 256 * 1024;

    @Override
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        // Must run before the superclass call, because the field it sets is read by initialCalcMem
        // when sizes are computed.
        initializeNonLinLutByteSize(flnDesc);
        JInOutTensorInfos defaultTensorInfo = super.calcInOutTensorInfos(flnDesc);
        if (needScratchMem(flnDesc)) {
            List<JInTensorInfo> inTensorInfoList = defaultTensorInfo.getInTensorInfos();
            // Copied into a new ArrayList so that addScratch's set call edits this list and not
            // the one held by defaultTensorInfo; the input list is reused as is.
            List<JOutTensorInfo> outTensorInfoList = new ArrayList<>(defaultTensorInfo.getOutTensorInfos());
            addScratch(outTensorInfoList,flnDesc);
            return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
        } else {
            return defaultTensorInfo;
        }
    }

    /**
     * By default scratch is only reserved on the small-channel path; ConvDyn overrides this to
     * always reserve it.
     */
    protected boolean needScratchMem(JFlnDesc flnDesc) {
        return isSmallNumOfChannelsOpt(flnDesc);
    }

    protected JMemAssignment calcScratchMem(JFlnDesc flnDesc) {
        // Same argument order as initialCalcMem's result: the computed size goes in the dynamic
        // slot and 32 in the static slot.
        return new JMemAssignment(calcScrathMemSize(flnDesc), 32, 0, 0);
    }

    protected int calcScrathMemSize(JFlnDesc flnDesc) {
        int numOfProcess;
        // Four processes on LYNX hardware, one otherwise; each process gets 2 * 32 * 32 * 32 =
        // 65536, so LYNX yields 262144 and other targets 65536.
        if (DspAdvisor.hwName.equals(HwName.LYNX)) {
            numOfProcess = 4;
        } else {
            numOfProcess = 1;
        }
        int dynamicSize = numOfProcess * 2 * 32 * 32 * 32;
        return dynamicSize;
    }

    /**
     * The scratch port is the first output whose shape is one-dimensional, e.g. outputs shaped
     * [3-D, 1-D] give index 1. If no output is one-dimensional the index ends equal to the output
     * count and the get call throws IndexOutOfBoundsException.
     */
    protected void addScratch(List<JOutTensorInfo> outTensorInfoList,JFlnDesc flnDesc) {
        //add scratch memory
        int scratchPortIdx = 0;
        for (JTensorDesc outDesc : flnDesc.getOutputs()) {
            if (outDesc.getShape().size() == 1) {
                break;
            }
            scratchPortIdx++;
        }
        JTensorDesc scratchDesc = flnDesc.getOutputs().get(scratchPortIdx);
        List<Integer> scratchAxisOrder = Services.getSeries(0, 1, scratchDesc.getShape().size());
        JSerializationInfo scratchSer = new JSerializationInfo(scratchAxisOrder, 0);
        JMemAssignment scratchMem = calcScratchMem(flnDesc);
        // Replaces the default entry at that port, so the output list keeps its size and order.
        outTensorInfoList.set(scratchPortIdx, new JOutTensorInfo(scratchMem, scratchSer));
    }

    /**
     * Builds one entry per present input, in input order, so the result has min(inputs, 4)
     * entries. Input 0 is the activation, input 1 the filter, input 2 a single-axis parameter, and
     * input 3 a second parameter that may reuse its own serialization.
     */
    @Override
    protected List<JInTensorInfo> calcInSerializationInfo(JFlnDesc flndesc) {
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        if (flndesc.getInputs().size() > 0) {//incoming memory from previous layer
            JTensorDesc inTensor = flndesc.getInputs().get(0);
            int simdAxis;
            List<Integer> axisOrder;
            if (inTensor.getLayout().equals(JLayout.C_H_W)) {
                // For C_H_W the channel axis 0 is placed last and used as the SIMD axis; other
                // layouts keep getSeries order with the last axis as SIMD.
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
            int numOfelems = inTensor.getShape().size() - 1;
            if (inTensor.getLayout().equals(JLayout.C_H_W)) {
                axisOrder = Arrays.asList(2, 3, 1, 0);
                simdAxis = 1;
            } else {
                axisOrder = Services.getSeries(0, 1, inTensor.getShape().size());
                // SIMD axis is rank minus 2, clamped at 0: a rank-4 filter gives axis 2, while a
                // rank-1 tensor gives -1, which becomes 0.
                simdAxis = numOfelems - 1 < 0 ? 0 : numOfelems - 1;
            }
            JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
            JInTensorInfo jTensorInfo = new JInTensorInfo(serializationInfo);
            inTensorInfoList.add(jTensorInfo);
        }
        if (flndesc.getInputs().size() > 2) {//incoming first stage parameter
            List<Integer> axisOrder = new ArrayList<>();
            int simdAxis = 0;
            // The shape of input 2 is not consulted; it always gets axis order [0] with SIMD axis
            // 0.
            axisOrder.add(0);
            JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
            JInTensorInfo jTensorInfo = new JInTensorInfo(serializationInfo);
            inTensorInfoList.add(jTensorInfo);
        }
        if (flndesc.getInputs().size() > 3) {//incoming second stage parameter
            JTensorDesc tensorDesc3 = flndesc.getInputs().get(3);
            JSerializationInfo serializationInfo3;
            // With exactly one dynamic input the tensor's existing serialization is carried over;
            // otherwise getSeries order with SIMD axis 2 is used.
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

            // C_H_W layout overrides whichever choice was made above.
            if (tensorDesc3.getLayout().equals(JLayout.C_H_W)) {
                serializationInfo3 = new JSerializationInfo(Arrays.asList(1, 2, 0), 0);
            }
            JInTensorInfo jTensorInfo3 = new JInTensorInfo(serializationInfo3);
            inTensorInfoList.add(jTensorInfo3);
        }
        return inTensorInfoList;
    }

    public static boolean layoutHWC(JTensorDesc tensorDesc) {
        return tensorDesc.getLayout().equals(JLayout.H_W_C);
    }

    /**
     * Result element i is shape[axisList[i]], e.g. shape [8, 16, 32] with axisList [1, 2, 0] gives
     * [16, 32, 8]. axisList needs at least as many entries as shape.
     */
    public static List<Integer> permuteShape(List<Integer> shape, List<Integer> axisList) {
        List<Integer> newshape = new ArrayList<>();
        for (int idx = 0; idx < shape.size(); idx++) {
            int oldDim = shape.get(axisList.get(idx));
            newshape.add(oldDim);
        }
        return newshape;
    }

    /**
     * Static size is the sum of three parts: the per-output-channel coefficient area, the static
     * part of the dynamic assignment, and nonLinLutByteSize. The dynamic size comes straight from
     * Services.getDynamicMemAssigment.
     */
    @Override
    public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        int nofDims = tensorDesc.getShape().size();
        JTensorDesc newTensorDesc;
        int extraMamForCoeffMlFactorNumOfBytes = 0;
        if (nofDims == 3) {
            int simdAxis = tensorDesc.getSerializationInfo().getSimdAxisOpt().get();
            // round up last dim to simd size
            int nOfBits = tensorDesc.getJQinfo().getNbits();
            // Elements per vector is NBPV divided by the bit width. This requires a SIMD axis to
            // be present in the serialization info.
            int simdSize = Constants.NBPV / nOfBits;
            newTensorDesc = Services.refactor(tensorDesc, simdAxis, simdSize, nOfBits, false, 0);
            // Output channels sit on axis 0 for C_H_W and axis 2 otherwise.
            int ochAxis = tensorDesc.getLayout().equals(JLayout.C_H_W) ? 0 : 2;
            int ochs = tensorDesc.getShape().get(ochAxis);
            // Two bytes per channel, rounded up to whole 32-channel vectors: 40 channels round to
            // 64, giving 2 vectors and 2 * 2 * 32 = 128 bytes.
            int extraMamForCoeffMlFactorVecs = Services.roundUp(ochs, 32) / 32;
            extraMamForCoeffMlFactorNumOfBytes = 2 * extraMamForCoeffMlFactorVecs * 32;
        } else {
            // Tensors not of rank 3 are sized as a one-dimensional tensor holding only their first
            // dimension, and they add no coefficient area.
            newTensorDesc = new JTensorDesc(Arrays.asList(tensorDesc.getShape().get(0)),
                    tensorDesc.getJQinfo(),
                    tensorDesc.getSemantics());
        }
        JMemAssignment dynMemAssigment = Services.getDynamicMemAssigment(newTensorDesc, false);
        int dynamicSize = dynMemAssigment.getDynamicSize();
        int expSize = dynMemAssigment.getStaticSize();
        int staticSize = extraMamForCoeffMlFactorNumOfBytes + expSize + nonLinLutByteSize;
        JMemAssignment outMem = new JMemAssignment(dynamicSize, staticSize, 0, 0);
        return outMem;
    }

    protected void initializeNonLinLutByteSize(JFlnDesc flnDesc) {
        this.nonLinLutByteSize = ConvGeneral.getLutBytesize(flnDesc);
    }

    /**
     * Pulls the channel counts, window and bit width from the layer and defers to the numeric
     * overload. It requires a window, and it reads the channel axis by layout (0 for C_H_W, 2
     * otherwise).
     */
    public static boolean isSmallNumOfChannelsOpt(JFlnDesc flnDesc) {
        int cIdx = flnDesc.getInputs().get(0).getLayout().equals(JLayout.C_H_W) ? 0 : 2;
        int mIdx = flnDesc.getOutputs().get(0).getLayout().equals(JLayout.C_H_W) ? 0 : 2;
        int c = flnDesc.getInputs().get(0).getShape().get(cIdx);
        int m = 1;
        // Output channel count m is taken from the last three-dimensional output, so extra scratch
        // outputs are skipped. If no output has rank 3, m stays 1.
        for (JTensorDesc output : flnDesc.getOutputs()) {
            if (output.getShape().size() == 3) {//in SD layers there is an additional scratch output
                m = output.getShape().get(mIdx);
            }
        }
        int sH = flnDesc.getWindowOpt().get().getSh();
        int sW = flnDesc.getWindowOpt().get().getSw();
        int kH = flnDesc.getWindowOpt().get().getKh();
        int kW = flnDesc.getWindowOpt().get().getKw();
        boolean isDilated = ConvGeneral.isDilated(flnDesc);
        int numOfBits = flnDesc.getOutputs().get(0).getJQinfo().getNbits();
        return isSmallNumOfChannelsOpt(c, m, sH, sW, kH, kW, isDilated, numOfBits);
    }

    /**
     * True only for stride 1, no dilation, kernels at most 18, at most 16 output channels (8 at 16
     * bits), and input channels that fit the L1 budget.
     */
    public static boolean isSmallNumOfChannelsOpt(int c, int m, int sH, int sW, int kH, int kW, boolean isDilated, int numOfBits) {
        // Kernel sizes are rounded up to multiples of 3, e.g. 5 becomes 6.
        int khPaddedTo3 = (int) Math.ceil(kH / 3.0) * 3;
        int kWPaddedTo3 = (int) Math.ceil(kW / 3.0) * 3;
        final int outWMinTileSize = 32 + kWPaddedTo3 - 1;
        // Channels that fit = floor(262144 / (paddedKh * (32 + paddedKw - 1))). A 3x3 kernel gives
        // floor(262144 / (3 * 34)) = 2570, and a 5x5 kernel gives floor(262144 / (6 * 37)) = 1180.
        int maxInChSize = (int) Math.floor((double) L1_MAX_SIZE / ((double) khPaddedTo3 * outWMinTileSize));//assuming STRIDE = 1
        // Input channels are rounded up to a multiple of 256: 64 becomes 256 and fits a 3x3 budget
        // of 2570, while 1025 becomes 1280 and exceeds a 5x5 budget of 1180.
        int cInAfterPaddingTo32and8 = (int) Math.ceil(c / 32.0 / 8.0) * 32 * 8;
        boolean numOfCinEnterInL1 = maxInChSize >= cInAfterPaddingTo32and8;
        int numOfOchLimit = (numOfBits == 16) ? 8 : 16;
        return (m <= numOfOchLimit &&
                kH <= 18 &&
                kW <= 18 &&
                sH == 1 &&
                sW == 1 &&
                !isDilated &&
                numOfCinEnterInL1);
    }

    /**
     * C_H_W gives order [2, 1, 0] with SIMD axis 2; other layouts give [1, 0, 2] with SIMD axis 1.
     */
    protected Pair<List<Integer>, Integer> getSmallChannelSerializationParams(JTensorDesc desc) {
        final List<Integer> axisOrder;
        final int simdAxis;
        if (desc.getLayout().equals(JLayout.C_H_W)) {
            axisOrder = Arrays.asList(2, 1, 0);
            simdAxis = 2;
        } else {
            axisOrder = Arrays.asList(1, 0, 2);
            simdAxis = 1;
        }
        return new Pair<>(axisOrder, simdAxis);
    }

    /**
     * Each output gets a serialization, plus a copy of its descriptor carrying that serialization
     * and its layout. Both lists go to calcOutTensorInfo in output order.
     */
    @Override
    protected List<JOutTensorInfo> calcOutSerializationInfo(JFlnDesc flnDesc) {
        if (isSmallNumOfChannelsOpt(flnDesc)) {
            List<JSerializationInfo> serializationInfoList = new ArrayList<>();
            List<JTensorDesc> tensorDescs = new ArrayList<>();
            for (JTensorDesc outTensor : flnDesc.getOutputs()) {
                final Pair<List<Integer>, Integer> serData;
                if (outTensor.getShape().size() == 3) {
                    serData = getSmallChannelSerializationParams(outTensor);
                } else {
                    // Outputs not of rank 3 on the small-channel path, such as a scratch output,
                    // keep getSeries order with the last axis as SIMD.
                    List<Integer> defAxisOrder = Services.getSeries(0, 1, outTensor.getShape().size());
                    int defSimdAxis = outTensor.getShape().size() - 1;
                    serData = new Pair<>(defAxisOrder, defSimdAxis);
                }
                List<Integer> axisOrder = serData.getFirst();
                int simdAxis = serData.getSecond();
                JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
                serializationInfoList.add(serializationInfo);
                tensorDescs.add(new JTensorDesc(outTensor.getShape(), outTensor.getJQinfo(), outTensor.getSemantics(), serializationInfo, outTensor.getLayout()));
            }
            return calcOutTensorInfo(tensorDescs, serializationInfoList);
        } else {
            List<JSerializationInfo> serializationInfoList = new ArrayList<>();
            List<JTensorDesc> tensorDescs = new ArrayList<>();
            for (JTensorDesc outTensor : flnDesc.getOutputs()) {
                List<Integer> axisOrder = Services.getSeries(0, 1, outTensor.getShape().size());
                int simdAxis = outTensor.getShape().size() - 1;
                JLayout outLayout = outTensor.getLayout();
                // In the regular path only C_H_W outputs of rank 3 or 4 are reordered, with
                // channels moved to the SIMD position; other ranks and layouts keep the default.
                if (outLayout.equals(JLayout.C_H_W)) {
                    if (outTensor.getShape().size() == 3) {
                        axisOrder = Arrays.asList(1, 2, 0);
                        simdAxis = 0;
                    }
                    if (outTensor.getShape().size() == 4) {
                        axisOrder = Arrays.asList(2, 3, 1, 0);
                        simdAxis = 1;
                    }
                }


                JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
                serializationInfoList.add(serializationInfo);
                tensorDescs.add(new JTensorDesc(outTensor.getShape(), outTensor.getJQinfo(), outTensor.getSemantics(), serializationInfo, outLayout));
            }
            return calcOutTensorInfo(tensorDescs, serializationInfoList);
        }
    }
}
