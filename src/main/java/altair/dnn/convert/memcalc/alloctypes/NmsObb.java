/*
 * Follows the same input and output flow as a sibling layer type, with two differences. The
 * outputs before the last are sized by the overridden initialCalcMem. That method always uses
 * 16-bit elements and adds several lookup-table areas whose size depends on DspAdvisor.hwName. The
 * last output again holds a scratch area sized from input 0. It uses a factor of 4 on the 16-bit
 * view instead of 6.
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
import java.util.List;

public class NmsObb extends SigLayerTypeApi {

    /**
     * Always uses 16-bit elements, whatever the quant info or rank. The lane count is
     * Constants.NBPV / 16, and the refactor is on axis 0.
     */
    @Override
    public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        int nofDims = tensorDesc.getShape().size();
        int nBits = 16;
        int simd = Constants.NBPV / nBits;

        int simdIdx = 0;
        JTensorDesc newTensorDesc = Services.refactor(tensorDesc, simdIdx, simd, nBits, false, simdIdx);
        JMemAssignment memAssignment = Services.getDynamicMemAssigment(newTensorDesc,true);


        int tableMantSize = 480;
        int tableExpSize = 32 * 1;
        int inputExp = 32;

        // Each table takes 640 on LYNX hardware and 512 on any other, and the exp table is double.
        // The LUT total is 5*640 + 1280 = 4480 on LYNX, otherwise 5*512 + 1024 = 3584.
        int logLutSize  = (DspAdvisor.hwName == HwName.LYNX ? 640 : 512);
        int sqrtLutSize = (DspAdvisor.hwName == HwName.LYNX ? 640 : 512);
        int sinLutSize = (DspAdvisor.hwName == HwName.LYNX ? 640 : 512);
        int cosLutSize = (DspAdvisor.hwName == HwName.LYNX ? 640 : 512);
        int divLutSize = (DspAdvisor.hwName == HwName.LYNX ? 640 : 512);
        int expLutSize = (DspAdvisor.hwName == HwName.LYNX ? 640 : 512) * 2;



        int totalLutSize = logLutSize + sqrtLutSize + sinLutSize + cosLutSize + divLutSize + expLutSize;

        // The 480 + 32 + 32 = 544 extra brings the added static size to 5024 on LYNX, otherwise
        // 4128.
        int totalExtraStatic = tableMantSize + tableExpSize + inputExp + totalLutSize;
        JMemAssignment memAssigment = new JMemAssignment(memAssignment.getDynamicSize(), memAssignment.getStaticSize() + totalExtraStatic, 0, 0);

        return memAssigment;




    }




    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        // Compute input tensors mem
        List<JInTensorInfo> inputs = new ArrayList<>();
        for (JTensorDesc jTensorDesc : flnDesc.getInputs()) {
            JInTensorInfo inTensorInfo = this.calcInTensorInfo(jTensorDesc);
            inputs.add(inTensorInfo);
        }

        List<JOutTensorInfo> outputs = new ArrayList<>();
        int nofOutputs = flnDesc.getOutputs().size();

        for (int outIdx = 0; outIdx < nofOutputs; outIdx++) {
            JTensorDesc tensorDesc = flnDesc.getOutputs().get(outIdx);
            JSerializationInfo outSer = calcOutSerializationInfo(tensorDesc);
            JTensorDesc outTensorDesc = new JTensorDesc(tensorDesc.getShape(), tensorDesc.getJQinfo(), tensorDesc.getSemantics(), outSer);
            JMemAssignment outMem;
            // The scratch size is taken from input 0, so at least one input is needed whenever
            // outputs exist.
            if(outIdx == nofOutputs - 1) { // scratchMem is located in the last output.
                JTensorDesc boxesDescOrig = flnDesc.getInputs().get(0);
                JInTensorInfo boxesInTensorInfo = this.calcInTensorInfo(boxesDescOrig);
                JTensorDesc boxesDescWithSer = new JTensorDesc(boxesDescOrig.getShape(), boxesDescOrig.getJQinfo(), boxesDescOrig.getSemantics(), boxesInTensorInfo.getSerializationInfos().get(0));

                outMem = this.scratchCalcMem(boxesDescWithSer);
            } else {
                // outTensorDesc carries the output serialization, so the refactor inside
                // initialCalcMem sees the final layout.
                outMem = this.initialCalcMem(outTensorDesc);		// output mem
            }
            JOutTensorInfo outTensorInfo = new JOutTensorInfo(outMem, outSer);
            outputs.add(outTensorInfo);
        }
        return new JInOutTensorInfos(inputs, outputs);
    }


    /**
     * The dynamic size is 4 times the first dim of the 16-lane 16-bit view plus the first dim of
     * the 32-lane 8-bit view. For example, 10 and 5 give 45. The static size is 32 + 96 = 128.
     */
    public JMemAssignment scratchCalcMem(JTensorDesc inBoxes) {
        int simdIdx = 0;

        JTensorDesc newTensorDesc16Bits = Services.refactor(inBoxes, simdIdx, 16, 16, false, simdIdx);
        JTensorDesc newTensorDesc8Bits = Services.refactor(inBoxes, simdIdx, 32, 8, false, simdIdx);

        int tableMantSize = 32 * 1;
        int tableExpSize = 32 * 1;
        int inputExp = 32;
        int totalExtraStatic = tableMantSize + tableExpSize + inputExp;

        int totalDynamicSize = 2 * 2 * newTensorDesc16Bits.getShape().get(0) + newTensorDesc8Bits.getShape().get(0);

        JMemAssignment memAssigment = new JMemAssignment(totalDynamicSize, 32 + totalExtraStatic, 0, 0);

        return memAssigment;
    }



    /**
     * Each input gets a single serialization: the getSeries(0, 1, rank) order with SIMD axis 0.
     */
    protected JInTensorInfo calcInTensorInfo(JTensorDesc inTensor) {
        int nofDims = inTensor.getShape().size();
        JSerializationInfo serializationInfo = new JSerializationInfo(Services.getSeries(0, 1, nofDims), 0);
        JInTensorInfo jTensorInfo = new JInTensorInfo(serializationInfo);
        return jTensorInfo;
    }

    /**
     * Matches the input serialization, so input and output layouts line up.
     */
    protected JSerializationInfo calcOutSerializationInfo(JTensorDesc tensor) {
        int nofDims = tensor.getShape().size();
        JSerializationInfo serializationInfo = new JSerializationInfo(Services.getSeries(0, 1, nofDims), 0);
        return serializationInfo;
    }

}
