/*
 * Computes the memory assignment of a group-norm constant. Its single output is given axis order
 * 1,0 with SIMD on axis 0. The descriptor is then refactored at 32 lanes with a bit width fixed at
 * construction. No input tensor infos are produced.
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
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;

public class ConstGroupNorm extends SigLayerTypeApi {
  /**
   * The bit width set at construction replaces the tensor's own quantized width in the refactor
   * step.
   */
  private int nbits;

  public ConstGroupNorm(int nbits) {
    this.nbits = nbits;
  }

  @Override
  protected JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
    int simd = 32;
    // The SIMD index comes from the descriptor's serialization info. When called from
    // calcInOutTensorInfos this is the replacement info, so the index is 0.
    int simdIdx = tensorDesc.getSerializationInfo().getSimdAxis();
    JTensorDesc newTensorDesc = Services.refactorWithMlAxis(tensorDesc, simdIdx, simd, nbits, true, 0);
    return Services.getStaticMemAssigment(newTensorDesc, true);
  }

  @Override
  protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
    List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
    List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
    JTensorDesc desc = flnDesc.getOutputs().get(0);
    List<Integer> axisOrder = List.of(1, 0);
    int simdAxis = 0;
    JSerializationInfo newSer = new JSerializationInfo(axisOrder, simdAxis);
    // A new descriptor with the same shape and quantization but the replacement serialization info
    // is built before the memory calculation.
    JTensorDesc calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), newSer);
    outTensorInfoList.add(new JOutTensorInfo(initialCalcMem(calcTensorDesc), calcTensorDesc.getSerializationInfo()));
    return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
  }
}
