/*
 * Chooses input and output layouts for a reduction layer and sizes its output. It follows the same
 * steps as ReduceOp with three differences: the front-loaded axis order comes from
 * Services.NewInAxisOrder, the large-reduction branch has no NORM_TYPE exclusion, and the output
 * size is the base initialCalcMem result with nothing added. The private helpers work as in
 * ReduceOp: the two size checks steer the SIMD-axis search, and CalcOutSerialization renumbers the
 * surviving axes when the rank drops.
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
import altair.dnn.convert.memcalc.api.JTensorInfo;
import altair.dnn.convert.memcalc.api.layers.JAxesLayer;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReduceSumOp extends SigLayerTypeApi {

  @Override
  public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
    JTensorInfo inDescInfo = flnDesc.getInputEdges().get(0).second;
    JTensorInfo outDescInfo = flnDesc.getOutputEdges().get(0).second;
    // The first layer must be a JAxesLayer; its axes are the dimension indexes being reduced.
    List<Integer> reducedIndexes = ((JAxesLayer) flnDesc.getLayers().get(0)).getAxes();
    JSerializationInfo inOrigSer = inDescInfo.getSerializationInfo();
    int origSimdAxis = inOrigSer.getSimdAxis();
    int newSimdAxis = origSimdAxis;
    List<Integer> inShape = inDescInfo.getShape();
    List<Integer> outShape = outDescInfo.getShape();
    int nofDims = inShape.size();
    int simdSize = Constants.NBPV / inDescInfo.getJQinfo().getNbits();
    // bigMemIncProblem reads position count-1 of this order as the last reduced axis.
    List<Integer> newInAxisOrder = Services.NewInAxisOrder(inOrigSer.getAxisOrder(), reducedIndexes);
    if (nofDims > 1) {
      // Rank kept and either size check fires: the SIMD axis is searched with the inverted
      // reduction mask, with no layer-type exclusion.
      if (inShape.size() == outShape.size() && (bigMemIncProblem(flnDesc, newInAxisOrder, reducedIndexes) || bigDimProblem(flnDesc, reducedIndexes))) {
        newSimdAxis = Services.getSimdAxisThatMinimizeMemConsump(inShape, outShape, origSimdAxis, simdSize, invertBoolList(getReducedIndixes(flnDesc)));
      } else if (reducedIndexes.contains(origSimdAxis) && reducedIndexes.size() < inShape.size()) {
        if (inShape.size() == outShape.size()) {
          newSimdAxis = Services.getSimdAxisThatMinimizeMemConsump(inShape, outShape, origSimdAxis, simdSize, getReducedIndixes(flnDesc));
        } else {
          newSimdAxis = Services.getSimdAxisMinMemConsumpReducedShape(inShape, outShape, origSimdAxis, simdSize, getReducedIndixes(flnDesc), reducedIndexes);
        }
      }
    }
    JSerializationInfo newInSer = new JSerializationInfo(newInAxisOrder, newSimdAxis);
    List<JInTensorInfo> inputs = Arrays.asList(new JInTensorInfo(newInSer));
    JSerializationInfo newOutSer = CalcOutSerialization(newInAxisOrder, inShape, outShape, newSimdAxis, reducedIndexes);
    // Uses the base class sizing directly, so no extra static amount is added.
    JMemAssignment outMemAssigment = super.initialCalcMem(new JTensorDesc(outShape, outDescInfo.getJQinfo(), outDescInfo.getSemantics(), newOutSer));
    List<JOutTensorInfo> outputs = Arrays.asList(new JOutTensorInfo(outMemAssigment, newOutSer));
    return new JInOutTensorInfos(inputs, outputs);
  }

  private List<Boolean> invertBoolList(List<Boolean> boolList) {
    List<Boolean> invertList = new ArrayList<>();
    for (Boolean bool : boolList) {
      invertList.add(!bool);
    }
    return invertList;
  }

  /**
   * Measures the physical memory increment at the last reduced axis of a descriptor that uses the
   * reordered axes with the original padding and SIMD axis; above 32767 is a problem, and an empty
   * axis list is not.
   */
  private boolean bigMemIncProblem(JFlnDesc flnDesc, List<Integer> newInAxisOrder, List<Integer> reducedIndexes) {
    JTensorInfo inDescInfo = flnDesc.getInputEdges().get(0).second;
    JSerializationInfo inOrigSer = inDescInfo.getSerializationInfo();
    int origSimdAxis = inOrigSer.getSimdAxisOpt().get();
    List<Integer> inShape = inDescInfo.getShape();
    List<Integer> origPrePad = inOrigSer.getPrePadList();
    List<Integer> origPostPad = inOrigSer.getPostPadList();
    JSerializationInfo newSer = new JSerializationInfo(newInAxisOrder, origPrePad,origPostPad, origSimdAxis);
    JTensorDesc newInTensorDesc = new JTensorDesc(inShape, inDescInfo.getJQinfo(), inDescInfo.getSemantics(), newSer);
    if (reducedIndexes.isEmpty())
    {
      return false;
    }
    int lastReduceDimLogicIdx = newInAxisOrder.get(reducedIndexes.size() - 1);
    int memInc = Services.getPhyMemInc(newInTensorDesc, lastReduceDimLogicIdx);
    return memInc > 32767;
  }

  /**
   * True if any reduced dimension or the product of all of them exceeds 32767; e.g. shape
   * [8,200,300] reducing axis 2 gives 300, so false.
   */
  private boolean bigDimProblem(JFlnDesc flnDesc, List<Integer> reducedIndexes) {
    JTensorInfo inDescInfo = flnDesc.getInputEdges().get(0).second;
    List<Integer> inShape = inDescInfo.getShape();
    int totalRedSize = 1;
    for (int i = 0; i < inShape.size(); i++) {
      if (reducedIndexes.contains(i)) {
        totalRedSize *= inShape.get(i);
      }
      if (inShape.get(i) > 32767 && reducedIndexes.contains(i)) {
        return true;
      }
    }
    if (totalRedSize > 32767) {
      return true;
    }
    return false;
  }

  /**
   * All axes reduced with the rank dropped gives [0] and SIMD 0. If the rank is kept, the input
   * order is reused. Otherwise reduced axes are dropped and the rest renumbered, e.g. [1,3,0,2]
   * reducing [1] gives [2,0,1].
   */
  private JSerializationInfo CalcOutSerialization(List<Integer> inAxisOrder, List<Integer> inShape, List<Integer> outShape,
                                                  int outSimdAxis, List<Integer> reducedIndexes) {
    if (inShape.size() == reducedIndexes.size() &&  inShape.size() != outShape.size())
    {
      return new JSerializationInfo(Arrays.asList(0), 0);
    }
    int newSimdAxis = outSimdAxis;
    List<Integer> newOutAxisOrder;
    if (inShape.size() == outShape.size()) {
      newOutAxisOrder = new ArrayList<>(inAxisOrder);
    } else {
      newOutAxisOrder = new ArrayList<>();
      for (int idx = 0; idx < inAxisOrder.size(); idx++) {
        if (!reducedIndexes.contains(inAxisOrder.get(idx))) {
          newOutAxisOrder.add(inAxisOrder.get(idx) - NubmerOfSmalerRemoveIndexes(inAxisOrder.get(idx), reducedIndexes));
        }
      }
      newSimdAxis = CalculateNewSIMDAfterRemove(outSimdAxis, reducedIndexes);
    }
    return new JSerializationInfo(newOutAxisOrder, newSimdAxis);
  }

  private int CalculateNewSIMDAfterRemove(Integer currSIMD, List<Integer> reducedIndexes) {
    return currSIMD - NubmerOfSmalerRemoveIndexes(currSIMD, reducedIndexes);
  }

  /**
   * Counts reduced axes below idx; e.g. idx 3 with reduced [0,2] gives 2.
   */
  private int NubmerOfSmalerRemoveIndexes(Integer idx, List<Integer> reduceIndexes) {
    int res = 0;
    for (Integer rIdx : reduceIndexes) {
      if (idx > rIdx) {res++;}
    }
    return res;
  }


  /**
   * One flag per input dimension, true where reduced; its negation is the mask used in the
   * size-problem branch.
   */
  private List<Boolean> getReducedIndixes(JFlnDesc flnDesc) {
    List<Integer> inShape = flnDesc.getInputs().get(0).getShape();
    List<Integer> reducedIndexes = ((JAxesLayer) flnDesc.getLayers().get(0)).getAxes();
    int nofDims = inShape.size();
    List<Boolean> redBoolIndexes = new ArrayList<>();
    for (int dimIdx = 0; dimIdx < nofDims; dimIdx++) {
      if (reducedIndexes.contains(dimIdx)) {
        redBoolIndexes.add(true);
      } else {
        redBoolIndexes.add(false);
      }
    }
    return redBoolIndexes;
  }

}
