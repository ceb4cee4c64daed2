/*
 * Works out how the input tensors of a first convolution layer are serialized. initPad derives the
 * top, bottom, left and right pads from the window descriptor and the output shape. Those four
 * fields then decide whether the first input gets a single serialization or a chain of steps that
 * adds the H and W padding. The second, third and fourth inputs get fixed or copied
 * serializations. calcInSerializationInfo calls initPad before reading the pads, so
 * isPaddingNeeded and addPaddingSteps must not be called before it.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JAxisInfo;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.JWindowDesc;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;

public class FirstConv extends Conv
{
  /**
   * Written by each initPad call and read by isPaddingNeeded and addPaddingSteps, so they hold the
   * values from the most recent calcInSerializationInfo call.
   */
  private int prePadH  = 0;
  private int prePadW  = 0;
  private int postPadH = 0;
  private int postPadW = 0;


  private void initPad(final JFlnDesc flnDesc)
  {
    final List<Integer> ifmapShapeBeforePad = flnDesc.getInputs().get(0)
        .getShape();
    final int kH = flnDesc.getWindowOpt().get()
        .getKh();
    final int kW = flnDesc.getWindowOpt().get()
        .getKw();
    final int sH = flnDesc.getWindowOpt().get()
        .getSh();
    final int sW = flnDesc.getWindowOpt().get()
        .getSw();
    // C_H_W gives channel, H and W the indices 0, 1 and 2; any other layout is read as H, W, C,
    // giving 2, 0 and 1.
    final int ichIdx = flnDesc.getInputs().get(0).getLayout()
        .equals(JLayout.C_H_W) ? 0 : 2;
    final int hIdx = flnDesc.getInputs().get(0).getLayout()
        .equals(JLayout.C_H_W) ? 1 : 0;
    final int wIdx = flnDesc.getInputs().get(0).getLayout()
        .equals(JLayout.C_H_W) ? 2 : 1;
    final int H = ifmapShapeBeforePad.get(hIdx);
    final int W = ifmapShapeBeforePad.get(wIdx);
    final int prePadHLogic = flnDesc.getWindowOpt().get()
        .getpUp();
    final int postPadHLogic = flnDesc.getWindowOpt().get()
        .getpDown();
    final int prePadWLogic = flnDesc.getWindowOpt().get()
        .getpLeft();
    final int postPadWLogic = flnDesc.getWindowOpt().get()
        .getpRight();
    int oH = 1;
    int oW = 1;
    // The last output with three dimensions supplies the output height and width; if there is
    // none, oH and oW stay 1.
    for (final JTensorDesc output : flnDesc.getOutputs())
    {
      if (output.getShape().size() == 3)
      {
        oH = output.getShape().get(hIdx);
        oW = output.getShape().get(wIdx);
      }
    }


    final int HlogicPadded = H + prePadHLogic + postPadHLogic;
    final int WlogicPadded = W + prePadWLogic + postPadWLogic;


    this.prePadW = prePadWLogic;
    this.prePadH = prePadHLogic;
    final int sHused = sH;
    final int sWused = sW;
    // The divisor is 1 only when the stride is not 2 and the kernel is at most 3; otherwise it is
    // 2.
    final int padKhDivisor = sH != 2 && kH <= 3 ? 1 : 2;
    final int padKwDivisor = sW != 2 && kW <= 3 ? 1 : 2;
    final int padKh = Services.getPadRequired(kH, padKhDivisor);
    final int padKw = Services.getPadRequired(kW, padKwDivisor);
    final int totalKh = kH + padKh;
    final int totalKW = kW + padKw;
    // Smallest input extent that yields oH rows at stride sH with the padded kernel; for example
    // kH 3, padKh 0, oH 4, sH 2 gives 3 + 3 * 2 = 9.
    final int minIfmapH = totalKh + (oH - 1) * sHused;
    final int minIfmapW = totalKW + (oW - 1) * sWused;
    // The logical bottom pad is kept when the logically padded height already reaches the minimum;
    // otherwise the bottom pad grows so that H + prePadH + postPadH equals minIfmapH, e.g. H 8,
    // top pad 1, minimum 12 gives postPadH 3.
    if (minIfmapH <= HlogicPadded)
      this.postPadH = postPadHLogic;
    else
      this.postPadH = minIfmapH - (H + this.prePadH);

    if (minIfmapW <= WlogicPadded)
      this.postPadW = postPadWLogic;
    else
      this.postPadW = minIfmapW - (W + this.prePadW);
  }


  /**
   * Both arguments are ignored; the answer depends only on the pad fields, so initPad must have
   * run first.
   */
  private boolean isPaddingNeeded(final JInTensorInfo inTensorInfo, final JTensorDesc flnInput)
  {
    final boolean isReorderNeeded = this.prePadH + this.postPadH + this.prePadW + this.postPadW > 0;
    return isReorderNeeded;
  }

  private JInTensorInfo addPaddingSteps(final JTensorDesc tensorDesc)
  {
    final JSerializationInfo flnDescInOSerInfo = tensorDesc.getSerializationInfo();
    // Target serialization. The first JAxisInfo argument is the axis order, as ser1 reads it back
    // through getOrder; H and W carry the pads and the channel axis carries none.
    JSerializationInfo finalSer = new JSerializationInfo(1, Arrays.asList(new JAxisInfo(1, this.prePadH, this.postPadH), new JAxisInfo(0, this.prePadW, this.postPadW), new JAxisInfo(2, 0, 0)));
    if (tensorDesc.getLayout().equals(JLayout.C_H_W))
      finalSer = new JSerializationInfo(2, Arrays.asList(new JAxisInfo(2, 0, 0), new JAxisInfo(1, this.prePadH, this.postPadH), new JAxisInfo(0, this.prePadW, this.postPadW)));


    // When the input is already in the target form, one step is enough.
    if (flnDescInOSerInfo.equals(finalSer))
    {
      return new JInTensorInfo(Arrays.asList(finalSer));
    }
    else
    {
      final List<JSerializationInfo> listSer = new ArrayList<JSerializationInfo>();


      // ser1 keeps the input's axis orders and only adds the H pads. They go on the first axis
      // entry for H, W, C and on the second for C_H_W.
      JSerializationInfo ser1 = new JSerializationInfo(1, Arrays.asList(new JAxisInfo(flnDescInOSerInfo.getAxisInfo().get(0).getOrder(), this.prePadH, this.postPadH), new JAxisInfo(flnDescInOSerInfo.getAxisInfo().get(1).getOrder(), 0, 0), new JAxisInfo(flnDescInOSerInfo.getAxisInfo()
          .get(2)
          .getOrder(), 0, 0)));
      if (tensorDesc.getLayout().equals(JLayout.C_H_W))
        ser1 = new JSerializationInfo(2, Arrays.asList(new JAxisInfo(flnDescInOSerInfo.getAxisInfo().get(0)
            .getOrder(), 0, 0), new JAxisInfo(flnDescInOSerInfo.getAxisInfo().get(1)
                .getOrder(), this.prePadH, this.postPadH), new JAxisInfo(flnDescInOSerInfo.getAxisInfo()
                    .get(2)
                    .getOrder(), 0, 0)));
      if (!ser1.equals(flnDescInOSerInfo))
      {
        // When the SIMD axis would change, a step that changes only the SIMD axis and keeps the
        // input's axis info is added first.
        if (flnDescInOSerInfo.getSimdAxis() != ser1.getSimdAxis())
        {
          JSerializationInfo ser1Prep = new JSerializationInfo(1, flnDescInOSerInfo.getAxisInfo());
          if (tensorDesc.getLayout().equals(JLayout.C_H_W))
            ser1Prep = new JSerializationInfo(2, flnDescInOSerInfo.getAxisInfo());
          listSer.add(ser1Prep);
        }
        listSer.add(ser1);
      }
      // The chain ends as ser2 (H padded, H axis first), then ser3 (W pads added), then finalSer.
      JSerializationInfo ser2 = new JSerializationInfo(0, Arrays.asList(new JAxisInfo(0, this.prePadH, this.postPadH), new JAxisInfo(2, 0, 0), new JAxisInfo(1, 0, 0)));
      if (tensorDesc.getLayout().equals(JLayout.C_H_W))
        ser2 = new JSerializationInfo(1, Arrays.asList(new JAxisInfo(1, 0, 0), new JAxisInfo(0, this.prePadH, this.postPadH), new JAxisInfo(2, 0, 0)));
      listSer.add(ser2);

      JSerializationInfo ser3 = new JSerializationInfo(0, Arrays.asList(new JAxisInfo(0, this.prePadH, this.postPadH), new JAxisInfo(2, this.prePadW, this.postPadW), new JAxisInfo(1, 0, 0)));
      if (tensorDesc.getLayout().equals(JLayout.C_H_W) && tensorDesc.getLayout().equals(JLayout.C_H_W))
        ser3 = new JSerializationInfo(1, Arrays.asList(new JAxisInfo(1, 0, 0), new JAxisInfo(0, this.prePadH, this.postPadH), new JAxisInfo(2, this.prePadW, this.postPadW)));
      listSer.add(ser3);
      listSer.add(finalSer);
      return new JInTensorInfo(listSer);
    }
  }


  @Override
  public List<JInTensorInfo> calcInSerializationInfo(final JFlnDesc flndesc)
  {
    final List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
    // Must come before isPaddingNeeded and addPaddingSteps, which read the pad fields it sets.
    this.initPad(flndesc);
    if (flndesc.getInputs().size() > 0)
    {
      final JTensorDesc inTensor = flndesc.getInputs().get(0);
      final Pair<List<Integer>, Integer> smallChannelSerData = this.getSmallChannelSerializationParams(inTensor);
      final List<Integer> axisOrder0 = smallChannelSerData.getFirst();
      final int simdAxis0 = smallChannelSerData.getSecond();
      final JSerializationInfo serializationInfo0 = new JSerializationInfo(axisOrder0, simdAxis0);
      final JInTensorInfo jTensorInfo0 = new JInTensorInfo(serializationInfo0);
      // If any pad is positive, the step chain replaces the single serialization built from the
      // small-channel parameters.
      if (this.isPaddingNeeded(jTensorInfo0, flndesc.getInputs().get(0)))
        inTensorInfoList.add(this.addPaddingSteps(flndesc.getInputs().get(0)));
      else
        inTensorInfoList.add(jTensorInfo0);
    }
    if (flndesc.getInputs().size() > 1)
    {
      final JTensorDesc inTensor = flndesc.getInputs().get(1);

      List<Integer> axisOrder1 = new ArrayList<Integer>();
      final int numOfelems = inTensor.getShape().size();
      int simdAxis1 = numOfelems - 2;
      // For C_H_W the fixed order [2, 3, 1, 0] with SIMD axis 1 assumes four dimensions; other
      // layouts keep the series order and use the second-to-last axis as SIMD.
      axisOrder1 = Services.getSeries(0, 1, numOfelems);
      if (inTensor.getLayout().equals(JLayout.C_H_W))
      {
        simdAxis1 = 1;
        axisOrder1 = Arrays.asList(2, 3, 1, 0);
      }
      final JSerializationInfo serializationInfo1 = new JSerializationInfo(axisOrder1, simdAxis1);
      final JInTensorInfo jTensorInfo1 = new JInTensorInfo(serializationInfo1);

      inTensorInfoList.add(jTensorInfo1);
    }
    if (flndesc.getInputs().size() > 2)
    {
      // The third input gets a single-axis order [0] with SIMD axis 0.
      final List<Integer> axisOrder2 = new ArrayList<Integer>();
      final int simdAxis2 = 0;
      axisOrder2.add(0);
      final JSerializationInfo serializationInfo2 = new JSerializationInfo(axisOrder2, simdAxis2);
      final JInTensorInfo jTensorInfo2 = new JInTensorInfo(serializationInfo2);

      inTensorInfoList.add(jTensorInfo2);
    }
    if (flndesc.getInputs().size() > 3)
    {
      final JTensorDesc tensorDesc3 = flndesc.getInputs().get(3);
      JSerializationInfo serializationInfo3;
      // With exactly one dynamic input, the fourth input keeps its own SIMD axis and axis info.
      // Otherwise it gets a default order with SIMD axis 2, or [1, 2, 0] with SIMD axis 0 for
      // C_H_W.
      if (Services.getNumOfDynamicInputs(flndesc) == 1)
      {
        serializationInfo3 = new JSerializationInfo(tensorDesc3.getSerializationInfo().getSimdAxisOpt(), tensorDesc3.getSerializationInfo().getAxisInfo());
      }
      else
      {
        List<Integer> resAxisOrder = Services.getSeries(0, 1, tensorDesc3.getShape().size());
        int resSimdAxis = 2;
        if (tensorDesc3.getLayout().equals(JLayout.C_H_W))
        {
          resAxisOrder = Arrays.asList(1, 2, 0);
          resSimdAxis = 0;
        }
        serializationInfo3 = new JSerializationInfo(resAxisOrder, resSimdAxis);
      }
      final JInTensorInfo jTensorInfo3 = new JInTensorInfo(serializationInfo3);
      inTensorInfoList.add(jTensorInfo3);
    }
    return inTensorInfoList;

  }


}
