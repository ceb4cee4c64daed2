/*
 * Picks the calculation class for a constant from the layer type recorded on its first output.
 * Add, multiply and subtract map to Const_Add_Mul, and batch norm maps to Const_BatchNorm. Layer
 * norm and group norm both map to ConstLayerNorm with 16 bits, and anything else maps to Const.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;

public class ConstGeneral {

  private static boolean isConstAlphaBeta(JFlnDesc flnDesc) {
    return flnDesc.getOutputs().get(0).getLayerType() != null && flnDesc.getOutputs().get(0).getLayerType().equals("BATCH_NORM_TYPE");
  }

  /**
   * Checks run in a fixed order and the first match wins. A null layer type fails every check and
   * falls through to Const. An empty output list throws on get(0).
   */
  public static SigLayerTypeApi getConstSlt(JFlnDesc flnDesc) {

    if (isConstAddMulSub(flnDesc)) {
      return new Const_Add_Mul();
    } else if (isConstBn(flnDesc)) {
      return new Const_BatchNorm();
    } else if (isConstLayerNorm(flnDesc)) {
      // Group norm constants also land here, so ConstGroupNorm is never returned by this method.
      return new ConstLayerNorm(16);
    } else {
      return new Const();
    }

  }


  private static boolean isConstAddMulSub(JFlnDesc flnDesc) {
    return flnDesc.getOutputs().get(0).getLayerType() != null && ((flnDesc.getOutputs().get(0).getLayerType().equals("MUL_TYPE"))
            || (flnDesc.getOutputs().get(0).getLayerType().equals("ADD_TYPE")) || (flnDesc.getOutputs().get(0).getLayerType().equals("SUB_TYPE")));
  }

  private static boolean isConstBn(JFlnDesc flnDesc) {
    return flnDesc.getOutputs().get(0).getLayerType() != null && (flnDesc.getOutputs().get(0).getLayerType().equals("BATCH_NORM_TYPE"));
  }

  private static boolean isConstLayerNorm(JFlnDesc flnDesc) {
    return flnDesc.getOutputs().get(0).getLayerType() != null && ((flnDesc.getOutputs().get(0).getLayerType().equals("LAYER_NORM_TYPE"))
            || (flnDesc.getOutputs().get(0).getLayerType().equals("GROUP_NORM_TYPE")));
  }
}
