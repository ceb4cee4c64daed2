package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.ReshapeType;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a reshape category from the input and output shapes, hands serialization to the matching
 * layer type, and sizes the output and scratch memory here.
 */
public class Reshape extends SigLayerTypeApi {

    /**
     * Each initReshapeType call resets it to GENERIC and may assign a category.
     * calcInOutTensorInfos reads it right after that call.
     */
    private ReshapeType reshapeType = ReshapeType.GENERIC;

    private static int findGCD(int number1, int number2) {
        if (number2 == 0)
            return number1;
        return findGCD(number2, number1 % number2);
    }


    /**
     * This method calculates scratch memory for reshape layer.
     *
     * @param tensorDesc Tensor descriptor
     * @return Return memory assignment for reshape scratch
     */
    public static JMemAssignment calcMemScratch(JTensorDesc tensorDesc) {
        int nBits = tensorDesc.getJQinfo().getNbits();
        // Bytes per element are clamped to 1..4. For example, 4 bits gives 1, 16 bits gives 2 and
        // 64 bits gives 4.
        int nofBytesPerElement = Math.min(4, Math.max(nBits / 8, 1));
        List<Integer> physShape = tensorDesc.getShape();
        int tensSimd = tensorDesc.getSerializationInfo().getSimdAxis();
        int S = physShape.get(tensSimd);
        int R = 1;
        for (int i = 0; i < physShape.size(); i++)
            R *= physShape.get(i);
        // R is the element count over all non-simd axes, e.g. shape [8,5,14] with simd axis 0
        // gives R = 70. A simd axis of size 0 throws ArithmeticException here.
        R /= S;
        int A = 32;// actual rowSize parameter
        // Rounds R up to a multiple of 32: 70 becomes 96, and 64 stays 64. Scratch then becomes S
        // * roundR * bytes, e.g. 8 * 96 * 2 = 1536.
        int roundR = R % A == 0 ? R : R + (A - R % A);//ceil(R/A)*A

        //calc total scratch size
        int F = S * roundR * nofBytesPerElement;
        JMemAssignment memAssignment = new JMemAssignment(F, 32, 0, 0);
        return memAssignment;

    }


    public JMemAssignment calcMemOutput(JTensorDesc tensorDesc) {
        int nofBits = tensorDesc.getJQinfo().getNbits();
        // Simd width in elements, e.g. 8 bits gives 32 and 16 bits gives 16.
        int simdSize = Constants.NBPV / nofBits;
        int outSimdIdx = tensorDesc.getSerializationInfo().getSimdAxis();
        // prepare new outDesc with simd2
        JTensorDesc newOutTensorDesc2 = Services.refactor(tensorDesc, outSimdIdx, simdSize, nofBits, false, 0);
        // calc memory assigment with new desc
        JMemAssignment memAssignment = Services.getDynamicMemAssigment(newOutTensorDesc2, false);
        // excluding simd dimension from output shape
        int len = 1;
        // outSimdIdx comes from the incoming descriptor but indexes the refactored shape, so both
        // must number axes the same way.
        for (int k = 0; k < newOutTensorDesc2.getShape().size(); k++) {
            if (k != outSimdIdx) {
                len *= newOutTensorDesc2.getShape().get(k);
            }
        }
        int simdDimSize = newOutTensorDesc2.getShape().get(outSimdIdx);
        // uses memAssigment with new desc
        if (len < simdDimSize) {
            return memAssignment;
        }
        // pad the non-simd length up to a multiple of simdSize
        int newDynamicSize = memAssignment.getDynamicSize() - len * simdDimSize + simdDimSize * Services.roundUp(len, simdSize);
        return new JMemAssignment(newDynamicSize, memAssignment.getStaticSize(), 0, 0);
    }
    /**
     * Calculates output memory for the generic reshape case.
     */
    public JMemAssignment calcMemOutputReshape(JTensorDesc tensorDesc) {
        int nofBits = tensorDesc.getJQinfo().getNbits();
        int simdSize = Constants.NBPV / nofBits;
        int outSimdIdx = tensorDesc.getSerializationInfo().getSimdAxis();
        // prepare new outDesc with simd2
        JTensorDesc newOutTensorDesc2 = Services.refactor(tensorDesc, outSimdIdx, simdSize, nofBits, false, 0);
        // calc memory assigment with new desc
        JMemAssignment memAssignment = Services.getDynamicMemAssigment(newOutTensorDesc2, true);
        // excluding simd dimension from output shape
        int len = 1;
        for (int k = 0; k < newOutTensorDesc2.getShape().size(); k++) {
            if (k != outSimdIdx) {
                len *= newOutTensorDesc2.getShape().get(k);
            }
        }
        int simdDimSize = newOutTensorDesc2.getShape().get(outSimdIdx);
        // uses memAssigment with new desc
        if (len < 2) {
            return memAssignment;
        }
        // Multiplying before dividing by 8 keeps sub-byte widths from truncating. For example,
        // with 4 bits, simdDimSize 10 and len 40 padded to 64, the size is 10 * 64 * 4 / 8 = 320.
        int newDynamicSize = simdDimSize * Services.roundUp(len, simdSize) * tensorDesc.getJQinfo().getNbits() / 8;
        return new JMemAssignment(newDynamicSize, memAssignment.getStaticSize(), 0, 0);
    }

    @Override
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        // Expects one input and two outputs: output 0 is the data and output 1 is the scratch.
        JTensorDesc inDesc = flnDesc.getInputs().get(0);
        JTensorDesc outDesc = flnDesc.getOutputs().get(0);
        JTensorDesc scratchDesc = flnDesc.getOutputs().get(1);
        JSerializationInfo scratchSer = new JSerializationInfo(Services.getSeries(0, 1, scratchDesc.getShape().size()), 0);

        JInOutTensorInfos inOutTemp;
        JSerializationInfo inSer;
        JSerializationInfo outSer;
        JMemAssignment outMemAssigment;
        JMemAssignment scratchMemAssigment;

        // Must run before the switch, which reads the category it sets.
        initReshapeType(inDesc.getShape(), outDesc.getShape());

        JTensorDesc newJTensorDesc;
        switch (reshapeType) {
            // Delegate layer types only supply serialization. Output memory is recomputed here
            // from the output shape, and scratch is a fixed (32, 32) assignment whatever the
            // shape.
            case SQUEEZE:
            case UNSQUEEZE:
            case SQUEEZE_UNSQUEEZE:
                SqueezeAndUnsqueeze squeezeAndUnsqueeze = new SqueezeAndUnsqueeze();
                inOutTemp = squeezeAndUnsqueeze.calcInOutTensorInfos(flnDesc);
                inSer = inOutTemp.getInTensorInfos().get(0).getSerializationInfos().get(0);
                outSer = inOutTemp.getOutTensorInfos().get(0).getSerializationInfo();
                newJTensorDesc = new JTensorDesc(outDesc.getShape(), outDesc.getJQinfo(), outDesc.getSemantics(), outSer
                );
                outMemAssigment = calcMemOutput(newJTensorDesc);
                scratchMemAssigment = new JMemAssignment(32, 32, 0, 0);
                break;

            case COPY:
                Copy copy = new Copy();
                inOutTemp = copy.calcInOutTensorInfos(flnDesc);
                inSer = inOutTemp.getInTensorInfos().get(0).getSerializationInfos().get(0);
                outSer = inOutTemp.getOutTensorInfos().get(0).getSerializationInfo();
                newJTensorDesc = new JTensorDesc(outDesc.getShape(), outDesc.getJQinfo(), outDesc.getSemantics(), outSer
                );
                outMemAssigment = calcMemOutput(newJTensorDesc);
                scratchMemAssigment = new JMemAssignment(32, 32, 0, 0);
                break;

            case UNITE_DIMS:
            case SPLIT_DIMS:
                UniteSplitDims uniteSplitDims = new UniteSplitDims();
                inOutTemp = uniteSplitDims.calcInOutTensorInfos(flnDesc);
                inSer = inOutTemp.getInTensorInfos().get(0).getSerializationInfos().get(0);
                outSer = inOutTemp.getOutTensorInfos().get(0).getSerializationInfo();
                newJTensorDesc = new JTensorDesc(outDesc.getShape(), outDesc.getJQinfo(), outDesc.getSemantics(), outSer
                );
                outMemAssigment = calcMemOutput(newJTensorDesc);
                scratchMemAssigment = new JMemAssignment(32, 32, 0, 0);
                break;

            default:
                inOutTemp = genericReshape(flnDesc);
                inSer = inOutTemp.getInTensorInfos().get(0).getSerializationInfos().get(0);
                outSer = inOutTemp.getOutTensorInfos().get(0).getSerializationInfo();

                // In the mod-simd case the output is sized like the other categories. Otherwise
                // the padded reshape sizing is used, with the scratch sized by genericReshape (its
                // second output, which it always adds).
                if (isMod32Case(flnDesc)) {
                    outMemAssigment = calcMemOutput(
                            new JTensorDesc(
                                    outDesc.getShape(),
                                    outDesc.getJQinfo(),
                                    outDesc.getSemantics(),
                                    outSer));
                    scratchMemAssigment = new JMemAssignment(32, 32, 0, 0);
                } else {
                    outMemAssigment = calcMemOutputReshape(
                            new JTensorDesc(
                                    outDesc.getShape(),
                                    outDesc.getJQinfo(),
                                    outDesc.getSemantics(),
                                    outSer));
                    scratchMemAssigment = inOutTemp.getOutTensorInfos().get(1).getMemAssignment();
                }
                break;
        }

        // Create a single input tensor info with serialization info
        JInTensorInfo inTensorInfo = new JInTensorInfo(Arrays.asList(inSer));
        // Create two output tensor info
        JOutTensorInfo outTensorInfo0 = new JOutTensorInfo(outMemAssigment, outSer);
        // Scratch always gets scratchSer. Any serialization a delegate attached to its scratch
        // output is not used.
        JOutTensorInfo outTensorInfo1 = new JOutTensorInfo(scratchMemAssigment, scratchSer);
        // Create inOutTensorInfos
        JInOutTensorInfos inOutTensorInfos = new JInOutTensorInfos(Arrays.asList(inTensorInfo), Arrays.asList(outTensorInfo0, outTensorInfo1));
        return inOutTensorInfos;
    }

    /**
     * This function implements generic case of Reshape layer.
     * We recognize generic reshape as the reshape of one logical dimension to another one with same number of elements,
     * and the old order of logical dimensions is preserved on the way from one tensor to another.
     *
     * @param flnDesc tensor descriptor of inputs/outputs of Reshape layer
     * @return tensor info for input, output and scratch for corresponding layer
     */
    private JInOutTensorInfos genericReshape(JFlnDesc flnDesc) {
        JTensorDesc inDesc = flnDesc.getInputs().get(0);
        JTensorDesc outDesc = flnDesc.getOutputs().get(0);
        List<JInTensorInfo> inTensorInfoList = new ArrayList<JInTensorInfo>();
        List<JOutTensorInfo> outTensorInfoList = new ArrayList<JOutTensorInfo>();
        //Handle Input tensor ------------------------
        int nofDimsIn = inDesc.getShape().size();
        int inSimdAxis = Services.getLastLogicDimIdxBiggerThanOne(inDesc);
        //calc inVariableSerInfo
        List<Integer> inAxisOrder = Services.getSeries(nofDimsIn - 1, -1, nofDimsIn);
        JSerializationInfo serializationInfo0 = new JSerializationInfo(inAxisOrder, inSimdAxis);
        JInTensorInfo jTensorInfo0 = new JInTensorInfo(serializationInfo0);
        inTensorInfoList.add(jTensorInfo0);

        //Handle Output tensor ------------------------
        //calc outVariableSerInfo
        int nofDimsOut = outDesc.getShape().size();
        List<Integer> outAxisOrder = Services.getSeries(nofDimsOut - 1, -1, nofDimsOut);
        // construct temporary serialization info, just to pass to the tensor descriptor
        int simdIdxOut = nofDimsOut - 1;
        // A temporary serialization gives the output descriptor this axis order, so the simd axis
        // is chosen against that order rather than against whatever outDesc carries.
        JSerializationInfo jSerializationInfoTemp = new JSerializationInfo(outAxisOrder, simdIdxOut);

        //oriented simdIdx from temp ser. info
        JTensorDesc tensorDescWithAxisOrder = new JTensorDesc(
                outDesc.getShape(),
                outDesc.getJQinfo(),
                outDesc.getSemantics(),
                jSerializationInfoTemp);

        int outSimdAxis = Services.getLastLogicDimIdxBiggerThanOne(tensorDescWithAxisOrder);
        JSerializationInfo serializationInfo = new JSerializationInfo(outAxisOrder, outSimdAxis);

        //memory assignment for output
        JTensorDesc origOutDesc = flnDesc.getOutputs().get(0);
        JTensorDesc outDescWithSer = new JTensorDesc(
                origOutDesc.getShape(),
                origOutDesc.getJQinfo(),
                origOutDesc.getSemantics(),
                serializationInfo);
        JMemAssignment outMem = calcMemOutput(outDescWithSer);

        //Handle Scratch memory tensor ------------------------
        //memory assignment for scratch
        JTensorDesc inDescWithSer = new JTensorDesc(
                inDesc.getShape(),
                inDesc.getJQinfo(),
                inDesc.getSemantics(),
                serializationInfo0);
        JMemAssignment scratchMem;

        //calc separately for 1d and other cases
        if (inDesc.getShape().size() == 1) {
            scratchMem = calcMemScratch(outDescWithSer);
        } else {
            scratchMem = calcMemScratch(inDescWithSer);
        }
        //Write to OutTensorInfo ------------------------
        outTensorInfoList.add(new JOutTensorInfo(outMem, serializationInfo));
        // Scratch reuses the output serialization here. calcInOutTensorInfos keeps only its memory
        // assignment.
        outTensorInfoList.add(new JOutTensorInfo(scratchMem, serializationInfo));

        //Fill InOutTensorInfos
        JInOutTensorInfos inOutTensorInfos = new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
        return inOutTensorInfos;

    }

    /**
     * Two cases represented in this method
     * case 1: 1d to a shape whose last dimension is a multiple of simd
     * case 2: a shape whose last dimension is a multiple of simd to 1d
     *
     * @return True if and only if one of the cases is reached
     */
    private boolean isMod32Case(JFlnDesc flnDesc) {
        JTensorDesc inTensorDesc = flnDesc.getInputs().get(0);
        JTensorDesc outTensorDesc = flnDesc.getOutputs().get(0);
        int nofDimsIn = inTensorDesc.getShape().size();
        int nofDimsOut = outTensorDesc.getShape().size();
        int simd = Constants.NBPV / inTensorDesc.getJQinfo().getNbits();
        // case 1: In tensor is 1d and last out dimension is mod(simd)
        if (nofDimsIn == 1 && Math.floorMod(outTensorDesc.getShape().get(nofDimsOut - 1), simd) == 0) {
            return true;
        }
        // case 2: Out tensor is 1d and last in dimension is mod(simd)
        else if (nofDimsOut == 1 && Math.floorMod(inTensorDesc.getShape().get(nofDimsIn - 1), simd) == 0) {
            return true;
        }
        return false;
    }


    /**
     * Only dimensions of size 1 are ignored, and order is kept. If both shapes are all ones, the
     * lists are empty and equal, so the rank alone decides the category.
     */
    private void initReshapeType(List<Integer> inShape, List<Integer> outShape) {
        reshapeType = ReshapeType.GENERIC;
        // Get not-one dimensions from in shape.
        List<Integer> sizesNotOneIn = new ArrayList<>();
        List<Integer> dimsNotOneIn = new ArrayList<>();
        int nofDimsIn = inShape.size();
        for (int dimIdx = 0; dimIdx < nofDimsIn; dimIdx++) {
            int curDimSize = inShape.get(dimIdx);
            if (curDimSize != 1) {
                sizesNotOneIn.add(curDimSize);
                dimsNotOneIn.add(nofDimsIn - 1 - dimIdx);
            }
        }
        // Get not-one dimensions from out shape.
        List<Integer> sizesNotOneOut = new ArrayList<>();
        List<Integer> dimsNotOneOut = new ArrayList<>();
        int nofDimsOut = outShape.size();
        for (int dimIdx = 0; dimIdx < nofDimsOut; dimIdx++) {
            int curDimSize = outShape.get(dimIdx);
            if (curDimSize != 1) {
                sizesNotOneOut.add(curDimSize);
                dimsNotOneOut.add(nofDimsOut - 1 - dimIdx);
            }
        }

        //verify that data is The same
        if (sizesNotOneIn.equals(sizesNotOneOut)) {
            if (nofDimsOut < nofDimsIn) {
                reshapeType = ReshapeType.SQUEEZE;
            } else if (nofDimsOut > nofDimsIn) {
                reshapeType = ReshapeType.UNSQUEEZE;
            } else if (nofDimsOut == nofDimsIn) {
                // Equal rank with the same non-1 sizes but different shapes, e.g. [1,3,4] to
                // [3,1,4], is SQUEEZE_UNSQUEEZE.
                if (inShape.equals(outShape)) {
                    reshapeType = ReshapeType.COPY;
                } else {
                    reshapeType = ReshapeType.SQUEEZE_UNSQUEEZE;
                }
            }
        } else {
            //Pick recursive multiply for in shape.
            List<Integer> beforeProductIn = getProdectOfBeforeDimsPerDim(sizesNotOneIn);
            List<Integer> afterProductIn = getProdectOfAfterDimsPerDim(sizesNotOneIn);
            //Pick recursive multiply for out shape.
            List<Integer> beforeProductOut = getProdectOfBeforeDimsPerDim(sizesNotOneOut);
            List<Integer> afterProductOut = getProdectOfAfterDimsPerDim(sizesNotOneOut);

            // A non-1 dimension survives when its size and the products of the non-1 dimensions
            // before and after it all match. For example, [2,3,4] to [6,4] matches 4 (before 6,
            // after 1) and gives UNITE_DIMS. [2,3,4] to [4,6] matches nothing and leaves the type
            // GENERIC.
            for (int i = 0; i < beforeProductIn.size(); i++) {
                for (int j = 0; j < beforeProductOut.size(); j++) {
                    if (sizesNotOneOut.get(j).equals(sizesNotOneIn.get(i))
                            && sizesNotOneIn.get(i) != 1
                            && beforeProductOut.get(j).equals(beforeProductIn.get(i))
                            && afterProductOut.get(j).equals(afterProductIn.get(i))) {

                        // One surviving dimension is enough. More non-1 dimensions on the output
                        // side means SPLIT_DIMS, and otherwise UNITE_DIMS.
                        if (sizesNotOneIn.size() < sizesNotOneOut.size())
                            reshapeType = ReshapeType.SPLIT_DIMS;
                        else
                            reshapeType = ReshapeType.UNITE_DIMS;
                    }
                }
            }
        }
    }

    /**
     * Exclusive prefix products, e.g. [2,3,4] gives [1,2,6]. An empty list gives an empty list.
     */
    public static List<Integer> getProdectOfBeforeDimsPerDim(List<Integer> shape) {
        int prodTillNow = 1;
        List<Integer> newShape = new ArrayList<>();
        for (int i = 0; i < shape.size(); i++) {
            newShape.add(prodTillNow);
            prodTillNow *= shape.get(i);
        }
        return newShape;
    }

    /**
     * Exclusive suffix products, e.g. [2,3,4] gives [12,4,1].
     */
    public static List<Integer> getProdectOfAfterDimsPerDim(List<Integer> shape) {
        int prodTillNow = 1;
        List<Integer> newShape = new ArrayList<>();
        for (int i = shape.size() - 1; i >= 0; i--) {
            //add always at the start.
            newShape.add(0, prodTillNow);
            prodTillNow *= shape.get(i);
        }
        return newShape;
    }
}
