/*
 * Takes the OutputAsInput assignment and adds static table space: 512 mantissa bytes (640 on LYNX)
 * plus 32 and 32 exponent bytes, giving 576 or 704 extra.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.DspAdvisor;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JTensorDesc;

public class ElementWiseWithLUTGeneral extends OutputAsInput {
 @Override
 public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
  JMemAssignment memAssignment = super.initialCalcMem(tensorDesc);
  int tableMantSize = DspAdvisor.hwName.equals(HwName.LYNX) ? 512 + 128 : 512;
  int tableExpSize = 32;
  int inputExp= 32;
  int totalExtraStatic = tableMantSize + tableExpSize + inputExp;// +128 extra for lynx

  // Scratch and extra sizes are set to zero rather than carried over.
  JMemAssignment memAssigment = new JMemAssignment(memAssignment.getDynamicSize(), memAssignment.getStaticSize() + totalExtraStatic, 0, 0);
  return memAssigment;
 }
}
