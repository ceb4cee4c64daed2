/*
 * Sizes an exponent layer's output by refactoring the tensor along its SIMD axis into vectors of
 * NBPV divided by bit-width lanes. It takes the dynamic assignment for that shape and adds two
 * lookup tables to static memory.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.DspAdvisor;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

public class Exp extends OutputAsInput {
 @Override
 public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
  int nofBits  = tensorDesc.getJQinfo().getNbits();
  int simdSize = Constants.NBPV / nofBits;
  int outSimdIdx = tensorDesc.getSerializationInfo().getSimdAxis();
  JTensorDesc newOutTensorDesc2 = Services.refactor(tensorDesc, outSimdIdx, simdSize, nofBits, false , 0);
  JMemAssignment memAssignment= Services.getDynamicMemAssigment(newOutTensorDesc2, false);
  int tableSize = DspAdvisor.hwName == HwName.LYNX ? 512 + 128 : 512;// +128 extra for lynx

  // Two tables of 512 bytes, 640 on LYNX, add 1024 or 1280 static bytes; scratch and extra become
  // zero.
  int totalExtraStatic = tableSize *2;
  JMemAssignment memAssigmentFInal = new JMemAssignment(memAssignment.getDynamicSize(), memAssignment.getStaticSize() + totalExtraStatic, 0, 0);
  return memAssigmentFInal;
 }
}
