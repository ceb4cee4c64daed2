/*
 * Sizes memory for a normalization layer with gamma and beta inputs, reading the ifmap shape as
 * (height*width, channel). calcInOutTensorInfos sets the input serializations with axis order (0,
 * 1): the ifmap uses SIMD axis 0, and gamma, beta and the output use axis 1. It then builds two
 * outputs in port order. The first is the output, sized by initialCalcMem with a
 * square-root-inverse lookup table added to its static part. The second is a scratch buffer sized
 * by getScrachSize from the ifmap shape and the first layer's group count.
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
import java.util.Arrays;
import java.util.List;

public class LayerNormalization extends SigLayerTypeApi {

    /**
     * Not final, because initialCalcMem and getScrachSize each overwrite it from DspAdvisor.hwName
     * before they read it.
     */
    private int lutNumOfEntries;
    /**
     * Each entry is two bytes, so the table adds 640 bytes on LYNX and 512 on any other hardware.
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

        lutNumOfEntries = (DspAdvisor.hwName==HwName.LYNX)?320:256;
        int sqrtInvNonLinLut = lutNumOfEntries*lutEntrySizeInBytes;
        // Keeps the parent's dynamic size and adds the table bytes only to the static size,
        // zeroing the last two arguments.
        JMemAssignment memAssigment = new JMemAssignment(memAssignment.getDynamicSize(),memAssignment.getStaticSize()+sqrtInvNonLinLut,0,0);

        return memAssigment;
    }

    public int getScrachSize (List<Integer> ifmapShape, int numOfGroups){

        lutNumOfEntries = (DspAdvisor.hwName==HwName.LYNX)?320:256;
        // Tile width allowed by L1: the bytes left after 3*channels*2 and the table-entry count
        // are set aside, divided by ten.
        int ifmapXDimTileSizeL1Limit = (l1SizeInBytes - 3 * ifmapShape.get(1) * 2 - lutNumOfEntries) / 10;

        // Here index 0 is the spatial size being tiled and index 1 is the channel count, the
        // reverse of the grouped-norm layout.
        int ifmapXDimSize = ifmapShape.get(0) + Services.getPadRequired(ifmapShape.get(0), numofElementsInCDim);
        int ifmapXDimTileSize = Math.min(ifmapXDimSize, ifmapXDimTileSizeL2Limit);
        ifmapXDimTileSize = Math.min(ifmapXDimTileSize, ifmapXDimTileSizeL1Limit);
        // Keeps tile width times channels within 64K*32, and zero channels throws
        // ArithmeticException. Example, non-LYNX, shape [1000, 16384]: the L1 limit is (262144 -
        // 98304 - 256)/10 = 16358 and this cap is 2097152/16384 = 128, so the tile is 128.
        ifmapXDimTileSize = Math.min(ifmapXDimTileSize, maxScrachSize*32 / ifmapShape.get(1));

        ifmapXDimTileSize = Math.min(ifmapXDimTileSize, maxInputSizeRequiredByEtd);

        // One group always means 32 channels; otherwise the integer per-group count goes through
        // Services.roundUp with 32 and is multiplied back by the group count.
        int numOfChannlesForNormAction = (numOfGroups == 1) ? numofElementsInCDim :
                Services.roundUp(ifmapShape.get(1) / numOfGroups, numofElementsInCDim) * numOfGroups;

        // The factors multiply to 8, so the example above with one group needs 128*32*8 = 32768
        // bytes.
        return ifmapXDimTileSize * numOfChannlesForNormAction * byteToWordFactor * doubleBufferFactor * numOfTenorsForInterleaver;
    }

    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {

        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();

        List<Integer> axisOrder = new ArrayList<>(Arrays.asList(0, 1));  // (height*width, channel)
        JSerializationInfo serializationInfoIfmap = new JSerializationInfo(axisOrder, 0); //height*width simd
        JInTensorInfo jTensorInfoIfmap = new JInTensorInfo(serializationInfoIfmap);
        inTensorInfoList.add(jTensorInfoIfmap);

        JSerializationInfo gammaSer = new JSerializationInfo(axisOrder, 1); //scalar
        JInTensorInfo jTensorInfoGamma = new JInTensorInfo(gammaSer);
        inTensorInfoList.add(jTensorInfoGamma);

        JSerializationInfo betaSer = new JSerializationInfo(axisOrder, 1); //scalar
        JInTensorInfo jTensorInfoBeta = new JInTensorInfo(betaSer);
        inTensorInfoList.add(jTensorInfoBeta);

        JSerializationInfo outSer = new JSerializationInfo(axisOrder, 1);


        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();

        // Scratch memory assignment - TODO Should add an apply with functional layer desc
        JTensorDesc ifmapTensor = flnDesc.getInputs().get(0);
        JTensorDesc scratchDesc = flnDesc.getOutputs().get(1);  // Getting the scratch port from the output side of traffic op
        JSerializationInfo scratchSer = new JSerializationInfo(Services.getSeries(0, 1, scratchDesc.getShape().size()), 0);
        // The first layer must be a JLayerNormLayer, or the cast throws ClassCastException.
        var jLayerNormLayer = (JLayerNormLayer) flnDesc.getLayers().get(0);
        int requiredScrachSize = getScrachSize(ifmapTensor.getShape(),jLayerNormLayer.getNumOfGroups());
        // The computed size is passed as the first argument and 32 as the second.
        JMemAssignment scratchMemAssigment = new JMemAssignment(requiredScrachSize, 32, 0, 0);

        JOutTensorInfo scratchTensorInfo = new JOutTensorInfo(scratchMemAssigment, scratchSer);

        JTensorDesc outTensorDesc = flnDesc.getOutputs().get(0);
        JTensorDesc jTensorDescOutWithSer = new JTensorDesc(outTensorDesc.getShape(),outTensorDesc.getJQinfo(),
                outTensorDesc.getSemantics(), outSer, outTensorDesc.getLayerType());
        // Goes through this class's initialCalcMem, so the output carries the lookup-table bytes.
        JMemAssignment outMemAssigment = this.initialCalcMem(jTensorDescOutWithSer);

        // The output is added before the scratch so the entries match output ports 0 and 1.
        outTensorInfoList.add(new JOutTensorInfo(outMemAssigment,outSer));
        outTensorInfoList.add(scratchTensorInfo);

        return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
    }
}
