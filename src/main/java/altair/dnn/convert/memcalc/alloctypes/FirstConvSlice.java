/*
 * Serializes the inputs and outputs of a slice that follows the first convolution. Every tensor
 * uses axis order [1, 0, 2] with SIMD axis 1. Inputs keep their existing pads. Outputs keep only
 * the first input's axis-1 pads, and initialCalcMem sizes their dynamic memory.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirstConvSlice extends SigLayerTypeApi
{

  @Override
  
  public JMemAssignment initialCalcMem(final JTensorDesc tensorDesc)
  {
    // A three-dimensional tensor has dimension 0 granulated to 32 and is then refactored. Any
    // other rank is sized as a one-dimensional tensor of its first dimension.
    final int nofDims = tensorDesc.getShape().size();
    JTensorDesc newTensorDesc;
    if (nofDims == 3)
    {
      final JTensorDesc descNew = tensorDesc.granulateDim(0, 32);
      newTensorDesc = Services.refactor(descNew, 1, 32, 8, false, 0);
    }
    else
      newTensorDesc = new JTensorDesc(Arrays.asList(tensorDesc.getShape().get(0)), tensorDesc.getJQinfo(), tensorDesc.getSemantics());

    return Services.getDynamicMemAssigment(newTensorDesc, false);
  }


  @Override
  public List<JInTensorInfo> calcInSerializationInfo(final JFlnDesc flndesc)
  {
    final List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
    for (final JTensorDesc inTensor : flndesc.getInputs())
    {

      final int simdAxis = 1;
      final List<Integer> axisOrder = Arrays.asList(1, 0, 2);
      // Each input keeps the pre- and post-pad lists of its current serialization, so only the
      // order and SIMD axis change.
      final JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, inTensor.getSerializationInfo().getPrePadList(), inTensor.getSerializationInfo().getPostPadList(), simdAxis);
      final JInTensorInfo jTensorInfo = new JInTensorInfo(serializationInfo);
      inTensorInfoList.add(jTensorInfo);

    }

    return inTensorInfoList;
  }

  @Override
  public List<JOutTensorInfo> calcOutSerializationInfo(final JFlnDesc flndesc)
  {
    final List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
    // These are copies, so the set calls below leave the input's lists untouched. The lists need
    // at least three entries, and only the axis-1 pads survive.
    final List<Integer> prePad = new ArrayList<Integer>(flndesc.getInputs().get(0).getSerializationInfo().getPrePadList());
    final List<Integer> postPad = new ArrayList<Integer>(flndesc.getInputs().get(0).getSerializationInfo().getPostPadList());
    prePad.set(0,0);
    postPad.set(0,0);
    prePad.set(2,0);
    postPad.set(2,0);
    final JSerializationInfo serializationInfo = new JSerializationInfo(Arrays.asList(1,0,2), prePad, postPad, 1);
    // memList is read by index alongside the outputs, and every output shares the one
    // serialization.
    final List<JMemAssignment> memList = this.calcMem(flndesc.getOutputs());
    for (int i = 0; i < flndesc.getOutputs().size(); i++)
    {
      outTensorInfoList.add(new JOutTensorInfo(memList.get(i), serializationInfo));
    }
    return outTensorInfoList;
  }


}
