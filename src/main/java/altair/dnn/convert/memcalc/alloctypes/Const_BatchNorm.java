/*
 * Lays out batch-norm constants and mirrors Const_Add_Mul with three differences. Size-1 axes are
 * numbered before the other axes. The SIMD axis comes from Services.minMemConsumpSimdInOrOutBased
 * using the whole descriptor. The static memory assignment is requested with false instead of
 * true.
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
import java.util.List;

public class Const_BatchNorm extends SigLayerTypeApi {

  @Override
  protected JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
    int nbits = tensorDesc.getJQinfo().getNbits();
    int usedNbits = Math.max(nbits, 8);
    // As in Const_Add_Mul, the lanes follow the true bit width while storage uses at least 8 bits.
    int simd = Constants.NBPV / nbits;

    int simdIdx = tensorDesc.getSerializationInfo().getSimdAxis();
    boolean mlBiggerThanOne = tensorDesc.getJQinfo().getMlSize() > 1;
    JTensorDesc newTensorDesc = Services.refactorWithMlAxis(tensorDesc, simdIdx, simd, usedNbits, mlBiggerThanOne, 0);
    return Services.getStaticMemAssigment(newTensorDesc, false);
  }

  @Override
  protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
    // The lane count used to choose the SIMD axis comes from the first output's bit width.
    int simd = Constants.NBPV / flnDesc.getOutputs().get(0).getJQinfo().getNbits();

    List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
    List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
    JTensorDesc desc = flnDesc.getOutputs().get(0);
    boolean allOnes = true;
    int oneIdx = 0;
    int notOneIdx = 0;
    List<JAxisInfo> axisInfo = new ArrayList<>();
    int simdAxis = 0;
    // Counts the size-1 dimensions, so dimensions larger than 1 are numbered after them.
    for (int i = 0; i < desc.getShape().size(); i++) {
      if (desc.getShape().get(i) == 1) {
        notOneIdx++;
      }
    }
    // Size-1 axes take indices 0 upward in order and the other axes follow. Shape [1,64,1,8] gives
    // [0,2,1,3], the reverse grouping of Const_Add_Mul.
    for (int i = 0; i < desc.getShape().size(); i++) {
      if (desc.getShape().get(i) == 1) {
        axisInfo.add(new JAxisInfo(oneIdx, 0, 0));
        oneIdx++;
      } else {
        axisInfo.add(new JAxisInfo(notOneIdx, 0, 0));
        notOneIdx++;
      }
    }
    // The SIMD axis is chosen from the whole descriptor rather than the shape alone, with false as
    // the final flag.
    simdAxis = Services.minMemConsumpSimdInOrOutBased(flnDesc, simd, false);

    JSerializationInfo newSer = new JSerializationInfo(simdAxis, axisInfo);
    JTensorDesc calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), newSer);
    outTensorInfoList.add(new JOutTensorInfo(initialCalcMem(calcTensorDesc), calcTensorDesc.getSerializationInfo()));
    return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
  }


}
