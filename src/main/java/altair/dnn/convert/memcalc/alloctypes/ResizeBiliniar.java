/*
 * Computes how a bilinear resize layer lays out its input, output and optional scratch tensors in
 * memory. With a single output the base class handles everything; with two, the input is
 * serialized in an axis order derived from its layout, and the output reuses that order. The
 * output is sized by initialCalcMem, and the scratch by calcMemScratch. calcMemScratch uses
 * getHIdx, getWIdx and isUpSample to decide whether the scratch needs a padded copy of the input
 * or only a fixed minimal block.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.layers.JResizeBilinearLayer;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public class ResizeBiliniar extends SigLayerTypeApi {


    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        int nofOutputs = flnDesc.getOutputs().size();
        // One output means there is no scratch tensor, so the base class computation is enough.
        if (nofOutputs == 1) {
            return super.calcInOutTensorInfos(flnDesc);
        }
        // Assume nofOutputs == 2
        int regularOutIdx = 0;
        // The code from here on assumes exactly two outputs: index 0 is the resized map and index
        // 1 is scratch.
        int scratchIdx = 1;
        JTensorDesc inDesc = flnDesc.getInputs().get(0);
        JTensorDesc ofmapDesc = flnDesc.getOutputs().get(regularOutIdx);
        JTensorDesc scratchDesc = flnDesc.getOutputs().get(scratchIdx);
        JLayout inLayout = inDesc.getLayout();
        // Prepare input tensor info list
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        // Prepare output tensor info list
        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();


        //Handle Input tensor ------------------------
        Pair<List<Integer>, Integer> serData = Services.getSerializationParamstoHWC(inLayout);
        // Services.getSerializationParamstoHWC derives the axis order and SIMD axis from the input
        // layout.
        List<Integer> axisOrder = serData.getFirst();
        int simdAxis = serData.getSecond();
        JSerializationInfo inSer = new JSerializationInfo(axisOrder, simdAxis);
        JInTensorInfo jTensorInfo0 = new JInTensorInfo(inSer);
        inTensorInfoList.add(jTensorInfo0);


        //Handle Output tensor ------------------------
        //calc outVariableSerInfo as the output has the same layout
        JSerializationInfo ourSer = new JSerializationInfo(inSer.getAxisOrder(), inSer.getSimdAxisOpt());
        // The output keeps its own shape, quantization and layout but takes the input's axis order
        // and SIMD axis, so both tensors are serialized the same way.
        JTensorDesc ofmapDescWithSer = new JTensorDesc(ofmapDesc.getShape(), ofmapDesc.getJQinfo(), ofmapDesc.getSemantics(), ourSer, ofmapDesc.getLayout());
        JMemAssignment ofmapMem = initialCalcMem(ofmapDescWithSer);
        JMemAssignment scratchMem = calcMemScratch(flnDesc, inSer);
        outTensorInfoList.add(new JOutTensorInfo(ofmapMem, ourSer));
        // The scratch keeps the serialization info it arrived with; only its memory assignment is
        // computed here.
        outTensorInfoList.add(new JOutTensorInfo(scratchMem, scratchDesc.getSerializationInfo()));

        //Fill InOutTensorInfos
        JInOutTensorInfos inOutTensorInfos = new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
        return inOutTensorInfos;

    }

    /**
     * Maps a layout to the position of H in the shape, e.g. H_W_C gives 0 and B_C_H_W gives 2. Any
     * other layout throws.
     */
    private int getHIdx(JLayout jLayout) {
        switch (jLayout) {
            case H_W_C:
                return 0;
            case C_H_W:
            case B_H_W_C:
                return 1;
            case B_C_H_W:
                return 2;
            default:
                throw new IllegalArgumentException("ResizeBilinear Advisor: Layout " + jLayout + " is not supported");
        }
    }

    private int getWIdx(JLayout jLayout) {
        switch (jLayout) {
            case H_W_C:
                return 1;
            case C_H_W:
            case B_H_W_C:
                return 2;
            case B_C_H_W:
                return 3;
            default:
                throw new IllegalArgumentException("ResizeBilinear Advisor: Layout " + jLayout + " is not supported");
        }
    }

    public JMemAssignment calcMemScratch(JFlnDesc flnDesc, JSerializationInfo inSer) {
        JTensorDesc origInDesc = flnDesc.getInputs().get(0);
        JLayout jLayout = origInDesc.getLayout();

        // Reads halfPixelCenters from the first layer, which must be a JResizeBilinearLayer or the
        // cast throws ClassCastException.
        boolean halfPixelCenters = ((JResizeBilinearLayer) flnDesc.getLayers().get(0)).isHalfPixelCenters();
        boolean isUpSampleH = isUpSample(flnDesc, getHIdx(jLayout));
        boolean isUpSampleW = isUpSample(flnDesc, getWIdx(jLayout));

        boolean isUpSample = isUpSampleH || isUpSampleW;

        // Only half-pixel-center resizing that upsamples along H or W gets a shape-based scratch.
        // Every other case falls through to the fixed 32/32 assignment at the end.
        if (halfPixelCenters && isUpSample) {
            JTensorDesc newDesc = new JTensorDesc(origInDesc.getShape(),
                    origInDesc.getJQinfo(),
                    origInDesc.getSemantics(),
                    inSer,
                    origInDesc.getLayout());

            // The shape is copied so that the set calls below leave the input descriptor's list
            // untouched.
            List<Integer> newShape = new ArrayList<>(origInDesc.getShape());
            int origH = origInDesc.getShape().get(getHIdx(jLayout));
            int origW = origInDesc.getShape().get(getWIdx(jLayout));
            // Each upsampled axis grows by two. For example, an H_W_C input [10,20,8] upsampled
            // only along H gives a scratch shape of [12,20,8].
            int newH = origH + (isUpSampleH ? 2 : 0);
            int newW = origW + (isUpSampleW ? 2 : 0);
            newShape.set(getHIdx(jLayout), newH);
            newShape.set(getWIdx(jLayout), newW);
            newDesc = new JTensorDesc(newShape,
                    newDesc.getJQinfo(),
                    newDesc.getSemantics(),
                    newDesc.getSerializationInfo(),
                    origInDesc.getLayout());
            // The scratch is sized like a tensor of the enlarged shape, using the input's
            // quantization, layout and serialization.
            JMemAssignment memAssignment = initialCalcMem(newDesc);
            return memAssignment;

        }
        return new JMemAssignment(32, 32, 0, 0);
    }

    private boolean isUpSample(JFlnDesc flnDesc, int axis) {
        JTensorDesc inDesc = flnDesc.getInputs().get(0);
        JTensorDesc outDesc = flnDesc.getOutputs().get(0);
        int inSize = inDesc.getShape().get(axis);
        int outSize = outDesc.getShape().get(axis);
        // An input size of 1 counts as upsampling even if the output is also 1. For example, 4 to
        // 8 gives true, 8 to 4 gives false, and 1 to 1 gives true.
        return outSize > inSize || inSize == 1;
    }

}
