/*
 * Serializes a gather layer. The axis of the first layer becomes the SIMD axis and is moved to the
 * front of the axis order. The data input, the indices input and the output all share this one
 * serialization. Output memory is sized by initialCalcMem on an output descriptor rebuilt with
 * that serialization.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.layers.JAxisLayer;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;

public class Gather extends SigLayerTypeApi
{

  @Override
  protected JInOutTensorInfos calcInOutTensorInfos(final JFlnDesc flnDesc)
  {
    final List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
    // A negative axis counts from the end: -1 is the last axis, -2 the one before it.
    int gatherAxis = ((JAxisLayer) flnDesc.getLayers().get(0)).getAxis();
    // Normalised with the first input's rank, e.g. rank 4 and axis -1 give 3.
    gatherAxis = gatherAxis < 0 ? flnDesc.getInputs().get(0).getShape().size() + gatherAxis : gatherAxis;
    final int simdAxis = gatherAxis;
    final int nofDims = flnDesc.getInputs().get(0).getShape().size();
    final List<Integer> axisOrder = Services.getSeries(0, 1, nofDims);
    // The SIMD axis is removed by index and put in front, e.g. four dimensions and axis 2 turn [0,
    // 1, 2, 3] into [2, 0, 1, 3].
    axisOrder.remove(axisOrder.indexOf(simdAxis));
    axisOrder.add(0, simdAxis);
    final JSerializationInfo serializationInfoIfmapOfmap = new JSerializationInfo(axisOrder, simdAxis);
    final JInTensorInfo jTensorInfoIfmap = new JInTensorInfo(serializationInfoIfmapOfmap);
    inTensorInfoList.add(jTensorInfoIfmap);

    // The indices input reuses the very same serialization object as the data input.
    final JInTensorInfo jTensorInfoIndices = new JInTensorInfo(serializationInfoIfmapOfmap);
    inTensorInfoList.add(jTensorInfoIndices);


    // output should be the same.
    final List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
    final JTensorDesc origOutTensorDesc = flnDesc.getOutputs().get(0);
    // The output descriptor is rebuilt with the shared serialization so that initialCalcMem sizes
    // memory for that layout.
    final JTensorDesc jTensorDescOutWithSer = new JTensorDesc(origOutTensorDesc.getShape(), origOutTensorDesc.getJQinfo(), origOutTensorDesc.getSemantics(), serializationInfoIfmapOfmap, origOutTensorDesc.getLayerType());
    final JMemAssignment outMemAssigment = this.initialCalcMem(jTensorDescOutWithSer);
    outTensorInfoList.add(new JOutTensorInfo(outMemAssigment, serializationInfoIfmapOfmap));


    return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
  }


}
