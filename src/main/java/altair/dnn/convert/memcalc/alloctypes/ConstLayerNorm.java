/*
 * Computes the memory assignment of a layer-norm constant, and ConstGeneral also selects it for
 * group-norm constants. The single output gets an axis order from Services.getSeries sized to the
 * tensor's rank, with SIMD on axis 1. It is then refactored at 32 lanes with the bit width given
 * at construction. The input info list stays empty.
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

public class ConstLayerNorm extends SigLayerTypeApi {
  /**
   * This fixed width is used in place of the tensor's own bit width, and ConstGeneral passes 16.
   */
  private int nbits;

  public ConstLayerNorm(int nbits) {
    this.nbits = nbits;
  }

  @Override
  protected JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
    int simd = 32;
    int simdIdx = tensorDesc.getSerializationInfo().getSimdAxis();
    // The last argument, 0, and the true flag match ConstGroupNorm. Only the axis order and SIMD
    // axis chosen by the caller differ.
    JTensorDesc newTensorDesc = Services.refactorWithMlAxis(tensorDesc, simdIdx, simd, nbits, true, 0);
    return Services.getStaticMemAssigment(newTensorDesc, true);
  }

  @Override
  protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
    List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
    List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
    JTensorDesc desc = flnDesc.getOutputs().get(0);
    int nofDims = desc.getShape().size();
    List<Integer> axisOrder = Services.getSeries(0, 1, nofDims);
    // SIMD sits on axis 1 here, unlike group norm's axis 0. This assumes the output has at least
    // two dimensions.
    int simdAxis = 1;
    JSerializationInfo newSer = new JSerializationInfo(axisOrder, simdAxis);
    JTensorDesc calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), newSer);
    // initialCalcMem reads the SIMD index from the rebuilt descriptor, so it sees axis 1.
    outTensorInfoList.add(new JOutTensorInfo(initialCalcMem(calcTensorDesc), calcTensorDesc.getSerializationInfo()));
    return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
  }
}
