/*
 * Builds the memory layout for a 4-D constant filter feeding a convolution.
 * calcOutSerializationInfo picks an axis order and SIMD axis per output from its layout. calcMem
 * then reshapes the first output's descriptor. It splits the kernel height and width into phases
 * from the largest convolution stride, rounds output channels to 32 and adds transpose-convolution
 * output padding. One static memory assignment is built from that reshaped descriptor and
 * post-processed once per output, and the results are paired with the serialization infos by
 * index.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.layers.JConstLayer;
import altair.dnn.convert.memcalc.api.layers.JConv2DTransposeLayer;
import altair.dnn.convert.memcalc.api.layers.JConvLayer;
import altair.dnn.convert.memcalc.api.layers.JLayer;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConstFilterFirstConv extends ConstFilterCommon {
  @Override
  protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {

    // Filter constants get input infos from the inherited serialization calculation and output
    // infos from the override below.
    List<JInTensorInfo> inTensors = calcInSerializationInfo(flnDesc);
    List<JOutTensorInfo> outTensors = calcOutSerializationInfo(flnDesc);
    return new JInOutTensorInfos(inTensors, outTensors);
  }


  @Override
  public List<JOutTensorInfo> calcOutSerializationInfo(JFlnDesc flndesc) {
    List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
    List<JSerializationInfo> serializationInfoList = new ArrayList<>();
    for (JTensorDesc outTensor : flndesc.getOutputs()) {
      // C_H_W outputs are read in axis order 2,3,1,0 with SIMD on axis 1. Any other layout keeps
      // the natural order with SIMD on axis 2.
      List<Integer> axisOrder = outTensor.getLayout().equals(JLayout.C_H_W)
              ? Arrays.asList(2, 3, 1, 0)
              : Arrays.asList(0, 1, 2, 3);
      int simdAxis = outTensor.getLayout().equals(JLayout.C_H_W) ? 1 : 2;
      JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
      serializationInfoList.add(serializationInfo);
    }
    List<JMemAssignment> memList = calcMem(flndesc);
    // Pairing by index needs both lists to be the same length. This holds because calcMem adds
    // exactly one assignment per output, and the loop above adds one serialization info per
    // output.
    for (int i = 0; i < serializationInfoList.size(); i++) {
      outTensorInfoList.add(new JOutTensorInfo(memList.get(i), serializationInfoList.get(i)));
    }
    return outTensorInfoList;
  }

  /**
   * Only the first output's shape drives the calculation, and a tensor with other than 4
   * dimensions is flattened to its first dimension.
   */
  public List<JMemAssignment> calcMem(JFlnDesc flnDesc) {
    List<JTensorDesc> outPuts = flnDesc.getOutputs();
    List<JMemAssignment> JMemAssignments = new ArrayList<>();
    JTensorDesc newTensorDesc, descNew0, descNew1, descNew2, descNew3;
    JTensorDesc tensorDesc = outPuts.get(0);
    int nofDims = tensorDesc.getShape().size();
    if (nofDims == 4) {

      // Requires the first layer of the descriptor to be a JConstLayer; any other type throws
      // ClassCastException.
      JConstLayer jConstLayer = (JConstLayer) flnDesc.getLayers().get(0);
      int origSh = 1;
      int origSw = 1;

      int outPadH = 0;
      int outPadW = 0;

      // Axis positions of kernel height, kernel width, input channels and output channels. For
      // C_H_W they are 2,3,1,0; otherwise they are 0,1,2,3.
      int khAxis = tensorDesc.getLayout().equals(JLayout.C_H_W) ? 2 : 0;
      int kWAxis = tensorDesc.getLayout().equals(JLayout.C_H_W) ? 3 : 1;
      int ichAxis = tensorDesc.getLayout().equals(JLayout.C_H_W) ? 1 : 2;
      int ochAxis = tensorDesc.getLayout().equals(JLayout.C_H_W) ? 0 : 3;

      int origKh = tensorDesc.getShape().get(khAxis);
      int origKw = tensorDesc.getShape().get(kWAxis);

      for (JLayer targetLayer : jConstLayer.getTargetLayers()) {
        if (targetLayer.getLayerType().equals("CONV_TYPE")) {
          JConvLayer jconvLayer = (JConvLayer) targetLayer;
          int curSh = jconvLayer.getWindow().getSh();
          int curSw = jconvLayer.getWindow().getSw();
          // The stride kept is the largest over all convolution targets, starting from 1. Targets
          // [stride 1, stride 2] therefore give 2.
          origSh = Math.max(curSh, origSh);
          origSw = Math.max(curSw, origSw);
        }
        // Each transpose-convolution target overwrites the padding, so with several such targets
        // the last one's values are kept.
        if (targetLayer.getLayerType().equals("CONV_TRANSPOSE_TYPE")) {
          JConv2DTransposeLayer jconv2DTransposeLayer = (JConv2DTransposeLayer) targetLayer;
          outPadH = jconv2DTransposeLayer.getOutPadH();
          outPadW = jconv2DTransposeLayer.getOutPadW();
        }
      }
      // 8-bit filters used with stride 2 are split into 2 phases per axis
      int nofBits = tensorDesc.getJQinfo().getNbits();
      int nofPhasesH = origSh == 2 && nofBits == 8 ? origSh : 1;
      int nofPhasesW = origSw == 2 && nofBits == 8 ? origSw : 1;

      // A kernel longer than 3 is always divided by 2, whatever the phase count. A shorter one
      // uses the phase count. Kh 5 gives 2; Kh 3 with 8-bit stride 2 gives 2; Kh 3 with stride 1
      // gives 1.
      int kHDivisor = origKh > 3 ? 2 : nofPhasesH;
      int kWDivisor = origKw > 3 ? 2 : nofPhasesW;

      // A kernel of length 1 is never divided, even when two phases were chosen.
      if (origKh == 1) kHDivisor = 1;
      if (origKw == 1) kWDivisor = 1;

      descNew0 = tensorDesc.granulateDim(khAxis, kHDivisor);
      descNew1 = descNew0.granulateDim(kWAxis, kWDivisor);
      // Output channels are granulated by 32 after both kernel axes.
      descNew2 = descNew1.granulateDim(ochAxis, 32);

      // Output padding is added to the granulated kernel dimensions, so it grows the stored size
      // after the split rather than before it.
      ArrayList<Integer> paddedShape = new ArrayList<>(descNew2.getShape());
      paddedShape.set(khAxis, descNew2.getShape().get(khAxis) + outPadH);
      paddedShape.set(kWAxis, descNew2.getShape().get(kWAxis) + outPadW);
      descNew3 = new JTensorDesc(paddedShape, descNew2.getJQinfo(),
              descNew2.getSemantics(), descNew2.getSerializationInfo(), descNew2.getLayerType(), descNew2.getLayout());


      // Input channels are refactored with granularity 32 and 8 bits, with output channels as the
      // other axis.
      newTensorDesc = Services.refactor(descNew3, ichAxis, 32, 8, true, ochAxis);
    } else {
      newTensorDesc = new JTensorDesc(Arrays.asList(tensorDesc.getShape().get(0)), tensorDesc.getJQinfo(), tensorDesc.getSemantics());
    }
    JMemAssignment memAssignment = Services.getStaticMemAssigment(newTensorDesc, false);
    // Every output receives a postCalcMem result built from the same base assignment.
    outPuts.forEach(ts -> JMemAssignments.add(postCalcMem(memAssignment, ts)));
    return JMemAssignments;
  }
}
