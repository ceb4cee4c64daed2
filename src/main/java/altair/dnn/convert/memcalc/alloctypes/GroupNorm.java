/*
 * Sizes memory for a normalization layer that has gamma and beta inputs and a per-layer group
 * count. calcInOutTensorInfos sets the serialization of the ifmap, gamma and beta inputs, then
 * builds two outputs in port order. The first is the normalized output, sized by initialCalcMem
 * with a lookup table added to its static part. The second is a scratch buffer sized by
 * getScrachSize from the ifmap shape, which it reads as channels first and spatial size second.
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
import altair.dnn.convert.memcalc.api.layers.JLayerNormLayer;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;

public class GroupNorm extends SigLayerTypeApi {

    /**
     * Each lookup-table entry takes two bytes, so the table adds 640 bytes on LYNX (320 entries)
     * and 512 bytes on any other hardware.
     */
    private final int lutEntrySizeInBytes = 2;
    private final int maxInputSizeRequiredByEtd = 512 * 1024; //in bytes
    private final int numofElementsInCDim = 32;
    private final int byteToWordFactor = 2; //De-interleaved data will appear as half word.
    private final int doubleBufferFactor = 2;
    private final int numOfTenorsForInterleaver = 2; //deinterleaver + interleaver

    private final int maxScrachSize = 64 * 1024;
    private final int l1SizeInBytes = 256 * 1024;
    private final int ifmapXDimTileSizeL2Limit = 256;
    @Override
    public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        JMemAssignment memAssignment = super.initialCalcMem(tensorDesc);

        int lutNumOfEntries = (DspAdvisor.hwName==HwName.LYNX)?320:256;
        int sqrtInvNonLinLut = lutNumOfEntries*lutEntrySizeInBytes;
        // Keeps the parent's dynamic size and adds the table bytes only to the static size; the
        // last two arguments are set to zero rather than copied from the parent result.
        JMemAssignment memAssigment = new JMemAssignment(memAssignment.getDynamicSize(),memAssignment.getStaticSize()+sqrtInvNonLinLut,0,0);

        return memAssigment;
    }

    public int getScrachSize (List<Integer> ifmapShape, int numOfGroups){
        int c = ifmapShape.get(0);
        int hw = ifmapShape.get(1);
        int lutNumOfEntries = (DspAdvisor.hwName==HwName.LYNX)?320:256;
        // Tile width allowed by L1: the bytes left after 3*c*2 and the table-entry count are set
        // aside, divided by ten.
        int ifmapXDimTileSizeL1Limit = (l1SizeInBytes - 3 * c * 2 - lutNumOfEntries) / 10;

        // Pads the spatial size by the amount Services.getPadRequired reports for a 32-element
        // unit before the caps are applied.
        int ifmapXDimSize = hw + Services.getPadRequired(hw, numofElementsInCDim);
        int ifmapXDimTileSize = Math.min(ifmapXDimSize, ifmapXDimTileSizeL2Limit);
        ifmapXDimTileSize = Math.min(ifmapXDimTileSize, ifmapXDimTileSizeL1Limit);
        // Keeps tile width times c within 64K*32, and c of zero throws ArithmeticException here.
        // Example, non-LYNX, c 64, hw 1000: the L1 limit is (262144 - 384 - 256)/10 = 26150 and
        // this cap is 2097152/64 = 32768, so the 256 cap wins.
        ifmapXDimTileSize = Math.min(ifmapXDimTileSize, maxScrachSize*32 / c);

        ifmapXDimTileSize = Math.min(ifmapXDimTileSize, maxInputSizeRequiredByEtd);

        // A single group always uses 32 channels whatever c is; otherwise the integer per-group
        // channel count goes through Services.roundUp with 32 and is multiplied back by the group
        // count, and zero groups throws ArithmeticException.
        int numOfChannlesForNormAction = (numOfGroups == 1) ? numofElementsInCDim :
                Services.roundUp(c / numOfGroups, numofElementsInCDim) * numOfGroups;

        // The factors multiply to 8: half-word samples, double buffering and the two interleaver
        // tensors. With the example above and one group, this gives 256*32*8 = 65536 bytes.
        return ifmapXDimTileSize * numOfChannlesForNormAction * byteToWordFactor * doubleBufferFactor * numOfTenorsForInterleaver;
    }

    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {

        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();

        // Every tensor here uses axis order (1, 0): the ifmap takes axis 1 as its SIMD axis, while
        // gamma, beta and the output take axis 0.
        List<Integer> axisOrder = List.of(1, 0);
        JSerializationInfo serializationInfoIfmap = new JSerializationInfo(axisOrder, 1);
        JInTensorInfo jTensorInfoIfmap = new JInTensorInfo(serializationInfoIfmap);
        inTensorInfoList.add(jTensorInfoIfmap);

        JSerializationInfo gammaSer = new JSerializationInfo(axisOrder, 0); //scalar
        JInTensorInfo jTensorInfoGamma = new JInTensorInfo(gammaSer);
        inTensorInfoList.add(jTensorInfoGamma);

        JSerializationInfo betaSer = new JSerializationInfo(axisOrder, 0); //scalar
        JInTensorInfo jTensorInfoBeta = new JInTensorInfo(betaSer);
        inTensorInfoList.add(jTensorInfoBeta);

        JSerializationInfo outSer = new JSerializationInfo(axisOrder, 0); //channel simd

        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();

        // Scratch memory assignment - TODO Should add an apply with functional layer desc
        JTensorDesc ifmapTensor = flnDesc.getInputs().get(0);
        JTensorDesc scratchDesc = flnDesc.getOutputs().get(1);  // Getting the scratch port from the output side of traffic op
        JSerializationInfo scratchSer = new JSerializationInfo(Services.getSeries(0, 1, scratchDesc.getShape().size()), 0);
        // The first layer must be a JLayerNormLayer, or the cast throws ClassCastException; its
        // group count drives the scratch size.
        var jLayerNormLayer = (JLayerNormLayer) flnDesc.getLayers().get(0);
        int requiredScrachSize = getScrachSize(ifmapTensor.getShape(),jLayerNormLayer.getNumOfGroups());
        // The computed size is passed as the first argument and 32 as the second, with the last
        // two zero.
        JMemAssignment scratchMemAssigment = new JMemAssignment(requiredScrachSize, 32, 0, 0);

        JOutTensorInfo scratchTensorInfo = new JOutTensorInfo(scratchMemAssigment, scratchSer);

        JTensorDesc outTensorDesc = flnDesc.getOutputs().get(0);
        JTensorDesc jTensorDescOutWithSer = new JTensorDesc(outTensorDesc.getShape(),outTensorDesc.getJQinfo(), outTensorDesc.getSemantics(), outSer, outTensorDesc.getLayerType());
        // Calls this class's own initialCalcMem, so the output assignment includes the
        // lookup-table bytes.
        JMemAssignment outMemAssigment = this.initialCalcMem(jTensorDescOutWithSer);

        // The output is added before the scratch so the list order matches output ports 0 and 1
        // read above.
        outTensorInfoList.add(new JOutTensorInfo(outMemAssigment,outSer));
        outTensorInfoList.add(scratchTensorInfo);

        return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
    }
}
