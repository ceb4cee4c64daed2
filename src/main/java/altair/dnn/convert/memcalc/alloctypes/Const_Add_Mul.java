/*
 * Lays out constants used by add, multiply and subtract layers. The output gets a per-axis
 * ordering that places dimensions larger than 1 before size-1 dimensions. A SIMD axis is chosen by
 * Services to minimise memory use. The descriptor is then refactored with an ML axis and given a
 * static memory assignment.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JAxisInfo;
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
import java.util.Arrays;
import java.util.List;

public class Const_Add_Mul extends SigLayerTypeApi {

  @Override
  protected JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
    int nbits = tensorDesc.getJQinfo().getNbits();
    // Storage uses at least 8 bits, but the SIMD width below divides by the true bit width. A
    // 4-bit tensor therefore gets twice the lanes of an 8-bit one while still being stored at 8
    // bits.
    int usedNbits = Math.max(nbits, 8);
    int simd = Constants.NBPV / nbits;

    int simdIdx = tensorDesc.getSerializationInfo().getSimdAxis();
    // The ML axis flag is set only when the quantization ML size exceeds 1.
    boolean mlBiggerThanOne = tensorDesc.getJQinfo().getMlSize() > 1;
    JTensorDesc newTensorDesc = Services.refactorWithMlAxis(tensorDesc, simdIdx, simd, usedNbits, mlBiggerThanOne, 0);
    return Services.getStaticMemAssigment(newTensorDesc, true);
  }

  @Override
  protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
    List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
    List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
    JTensorDesc desc = flnDesc.getOutputs().get(0);
    boolean allOnes = true;
    int oneIdx = 0;
    int notOneIdx = 0;
    List<JAxisInfo> axisInfo = new ArrayList<>();
    int simdAxis = 0;
    // Counts the dimensions larger than 1, so size-1 axes are numbered after all of them.
    for (int i = 0; i < desc.getShape().size(); i++) {
      if (desc.getShape().get(i) > 1) {
        oneIdx++;
      }
    }
    // Dimensions larger than 1 are numbered from 0 in their original order, followed by the size-1
    // axes. Shape [1,64,1,8] gives indices [2,0,3,1]. An all-ones shape keeps 0..n-1.
    for (int i = 0; i < desc.getShape().size(); i++) {
      if (desc.getShape().get(i) == 1) {
        axisInfo.add(new JAxisInfo(oneIdx, 0, 0));
        oneIdx++;
      } else {
        axisInfo.add(new JAxisInfo(notOneIdx, 0, 0));
        notOneIdx++;
      }
    }
    for (int i = 0; i < desc.getShape().size(); i++) {
      if (desc.getShape().get(i) > 1) {
        break;
      }
    }
    int simdSize = Constants.NBPV / desc.getJQinfo().getNbits();

    // The SIMD axis is chosen from the shape and lane count, with an empty list as the last
    // argument.
    simdAxis = Services.getSimdAxisThatMinimizeMemConsump(desc.getShape(), 0, simdSize, Arrays.asList());

    JSerializationInfo newSer = new JSerializationInfo(simdAxis, axisInfo);
    JTensorDesc calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), newSer);
    outTensorInfoList.add(new JOutTensorInfo(initialCalcMem(calcTensorDesc), calcTensorDesc.getSerializationInfo()));
    return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
  }


}
