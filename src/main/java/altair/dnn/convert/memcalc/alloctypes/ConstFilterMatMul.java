/*
 * Gives a 2-D matrix-multiply weight constant a memory assignment. It uses axis order 0,1 with
 * SIMD on axis 0. Columns are granulated by 32 and rows are refactored with a granularity that
 * depends on the bit width.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConstFilterMatMul extends SigLayerTypeApi {


  @Override
  public List<JOutTensorInfo> calcOutSerializationInfo(JFlnDesc flndesc) {
    List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
    JSerializationInfo serializationInfo = new JSerializationInfo(Arrays.asList(0, 1), 0);
    // Only the first output's assignment is reported, even when the descriptor lists several
    // outputs.
    List<JMemAssignment> memList = calcMem(flndesc.getOutputs());
    outTensorInfoList.add(new JOutTensorInfo(memList.get(0), serializationInfo));
    return outTensorInfoList;
  }

  @Override
  public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
    JTensorDesc newTensorDesc, descNew;
    int nofDims = tensorDesc.getShape().size();
    if (nofDims == 2) {
      // Row granularity is 16 divided by the bit width: 8 bits gives 2 and 4 bits gives 4. A width
      // above 16 gives 0, and a width of 0 throws ArithmeticException.
      int granularityIch = 16 / tensorDesc.getJQinfo().getNbits();
      int granularityOch = 32;
      descNew = tensorDesc.granulateDim(1, granularityOch);
      int nofBits = descNew.getJQinfo().getNbits();
      newTensorDesc = Services.refactor(descNew, 0, granularityIch, nofBits, true, 1);
    } else {
      // Tensors that are not 2-D are treated as one-dimensional, using only the first dimension's
      // size.
      newTensorDesc = new JTensorDesc(Arrays.asList(tensorDesc.getShape().get(0)), tensorDesc.getJQinfo(), tensorDesc.getSemantics());
    }
    return Services.getStaticMemAssigment(newTensorDesc, true);
  }
}
