/*
 * Turns one layer description into layout advice for each tensor. Each input gets a chain of
 * serializations to pass through, where a serialization is an axis order, pre and post padding,
 * and a simd axis. Each output gets a memory assignment and a serialization. calcInOutTensorInfos
 * picks a SigLayerTypeApi handler from the single significant layer type and runs its proposal
 * through fixed private stages. These stages replace serializations whose rank does not match,
 * insert intermediate steps around padding and simd-axis changes, drop repeated steps, and add
 * dummies up to the description's tensor counts. The chain stages read each input list as
 * consecutive pairs, starting from the serialization stored in the description. Dispatch failures
 * reach the result through the instance fields isValid and resMessage, while the static hwName is
 * shared by every instance.
 */
package altair.dnn.convert.memcalc;

import altair.dnn.convert.memcalc.alloctypes.ArgMax;
import altair.dnn.convert.memcalc.alloctypes.ArgMaxConst;
import altair.dnn.convert.memcalc.alloctypes.AvgPool;
import altair.dnn.convert.memcalc.alloctypes.AvgPoolConst;
import altair.dnn.convert.memcalc.alloctypes.BatchNormGeneral;
import altair.dnn.convert.memcalc.alloctypes.BinaryOp;
import altair.dnn.convert.memcalc.alloctypes.BoxDecode;
import altair.dnn.convert.memcalc.alloctypes.Broadcast;
import altair.dnn.convert.memcalc.alloctypes.Cast;
import altair.dnn.convert.memcalc.alloctypes.Concat;
import altair.dnn.convert.memcalc.alloctypes.ConstAnchorsBoxDecode;
import altair.dnn.convert.memcalc.alloctypes.ConstBiasConv;
import altair.dnn.convert.memcalc.alloctypes.ConstBiasMatMul;
import altair.dnn.convert.memcalc.alloctypes.ConstFilterConvDw;
import altair.dnn.convert.memcalc.alloctypes.ConstFilterMatMul;
import altair.dnn.convert.memcalc.alloctypes.ConstGeneral;
import altair.dnn.convert.memcalc.alloctypes.ConstGroupNorm;
import altair.dnn.convert.memcalc.alloctypes.ConstLayerNorm;
import altair.dnn.convert.memcalc.alloctypes.Const_Add_Mul;
import altair.dnn.convert.memcalc.alloctypes.Const_BatchNorm;
import altair.dnn.convert.memcalc.alloctypes.ConvGeneral;
import altair.dnn.convert.memcalc.alloctypes.ConvTranspose;
import altair.dnn.convert.memcalc.alloctypes.Copy;
import altair.dnn.convert.memcalc.alloctypes.DefaultLayer;
import altair.dnn.convert.memcalc.alloctypes.DevNullType;
import altair.dnn.convert.memcalc.alloctypes.ElementWiseWithLUTGeneral;
import altair.dnn.convert.memcalc.alloctypes.Elementwise;
import altair.dnn.convert.memcalc.alloctypes.Exp;
import altair.dnn.convert.memcalc.alloctypes.Gather;
import altair.dnn.convert.memcalc.alloctypes.GatherConst;
import altair.dnn.convert.memcalc.alloctypes.GenTypeExtended;
import altair.dnn.convert.memcalc.alloctypes.GroupNorm;
import altair.dnn.convert.memcalc.alloctypes.IspConst;
import altair.dnn.convert.memcalc.alloctypes.IspFormat;
import altair.dnn.convert.memcalc.alloctypes.LayerNormalization;
import altair.dnn.convert.memcalc.alloctypes.MatMulBias;
import altair.dnn.convert.memcalc.alloctypes.MatrixMul;
import altair.dnn.convert.memcalc.alloctypes.MaxPool;
import altair.dnn.convert.memcalc.alloctypes.Nms;
import altair.dnn.convert.memcalc.alloctypes.NmsObb;
import altair.dnn.convert.memcalc.alloctypes.Output;
import altair.dnn.convert.memcalc.alloctypes.OutputPrep;
import altair.dnn.convert.memcalc.alloctypes.PRelu;
import altair.dnn.convert.memcalc.alloctypes.Pad;
import altair.dnn.convert.memcalc.alloctypes.PadTranspose;
import altair.dnn.convert.memcalc.alloctypes.PlaceHolder;
import altair.dnn.convert.memcalc.alloctypes.PrepConvGroup;
import altair.dnn.convert.memcalc.alloctypes.ReduceOp;
import altair.dnn.convert.memcalc.alloctypes.ReduceSumOp;
import altair.dnn.convert.memcalc.alloctypes.Reshape;
import altair.dnn.convert.memcalc.alloctypes.ResizeBiliniar;
import altair.dnn.convert.memcalc.alloctypes.Slice;
import altair.dnn.convert.memcalc.alloctypes.SoftMax;
import altair.dnn.convert.memcalc.alloctypes.SqueezeAndUnsqueeze;
import altair.dnn.convert.memcalc.alloctypes.Stack;
import altair.dnn.convert.memcalc.alloctypes.TopK;
import altair.dnn.convert.memcalc.alloctypes.TransformType;
import altair.dnn.convert.memcalc.alloctypes.Transpose;
import altair.dnn.convert.memcalc.alloctypes.Unstack;
import altair.dnn.convert.memcalc.api.DspAdvisorApi;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JAxisInfo;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JPair;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.JTensorInfo;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/* Receives a layer description and chooses the serializations and memory assignments of its tensors. */
public class DspAdvisor implements DspAdvisorApi {

  /**
   * When true, checkCalculations prints each computed serialization and enforces the rank checks;
   * it starts false and only code in this package can change it.
   */
  boolean debugFlag = false;
  /**
   * Starts true and is set to false only in getSltType's catch. It is never reset, so it keeps its
   * value across later calls on the same instance and is copied into every result that the normal
   * path returns.
   */
  boolean isValid = true;
  /**
   * Holds the exception message from a failed getSltType dispatch; like isValid it is not cleared
   * between calls and is copied into each normally returned result.
   */
  String resMessage="";
  /**
   * Static, so one value serves all instances; each construction and each setHwName call
   * overwrites it for every existing instance too.
   */
  public static HwName hwName = HwName.CARACAL;

  /**
   * Passes the given name to the static setter, so constructing a second advisor changes the
   * hardware name seen through the first.
   */
  public DspAdvisor(HwName hwName){

    setHwName(hwName);
  }

  /**
   * Either returns the staged advice or, if any stage throws, an invalid result made only of
   * dummies and carrying the exception's message.
   */
  public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc){

    // This check sits outside the try, so a description with zero or several significant layer
    // types throws to the caller instead of producing an invalid result.
    if (flnDesc.getSignificantlayertype().size()!= 1){
      throw new RuntimeException("Expected only one slt, received "+flnDesc.getSignificantlayertype().size());
    }
    // getSltType catches its own failures and returns a DefaultLayer, so dispatch problems show up
    // only through isValid and resMessage, never as an exception here.
    SigLayerTypeApi slt = getSltType(flnDesc);
    try{
      JInOutTensorInfos inOutTensorInfos = slt.calcInOutTensorInfos(flnDesc);
      // fixIlegalSerializations runs first so that every later serialization has as many axes as
      // the tensor shape, which the padding stages rely on when they index pads and axis infos by
      // axis up to the shape's rank.
      inOutTensorInfos = fixIlegalSerializations(inOutTensorInfos,flnDesc);
      // The padding stages run before the simd-axis stage, so addTransformerStep sees the chain
      // that already includes the padding steps and can add reorder steps between any of its
      // pairs.
      inOutTensorInfos = addTransformerStepPad(inOutTensorInfos,flnDesc);
      inOutTensorInfos = splitTo1AxisTransPad(inOutTensorInfos,flnDesc);
      inOutTensorInfos = fixTransformPadSerialization(inOutTensorInfos,flnDesc);
      inOutTensorInfos = addTransformerStep(inOutTensorInfos,flnDesc);
      // Runs after all the stages that insert steps, so it also removes any repeats those stages
      // produced.
      inOutTensorInfos = removeUnnecessaryTransforms(inOutTensorInfos,flnDesc);
      // Dummies are added last so they never go through the pair-based stages; those stages only
      // iterate over the handler's own inputs.
      inOutTensorInfos = addDummyInOut(inOutTensorInfos,flnDesc);
      // With debugFlag set this can throw a rank mismatch, which lands in the catch below and
      // turns the whole result invalid.
      checkCalculations(inOutTensorInfos,flnDesc);
      inOutTensorInfos.setIsValid(isValid);
      inOutTensorInfos.setMessage(resMessage);
      return inOutTensorInfos;
    }
    catch (Exception e){
      // Starts from empty lists so that addDummyInOut supplies a dummy entry for every input and
      // output in the description.
      JInOutTensorInfos inOutTensorInfosEmpty = new JInOutTensorInfos(Arrays.asList(new JInTensorInfo[0]),Arrays.asList(new JOutTensorInfo[0]));
      JInOutTensorInfos inOutTensorInfos = addDummyInOut(inOutTensorInfosEmpty,flnDesc);
      inOutTensorInfos.setIsValid(false);
      inOutTensorInfos.setMessage(Services.getAssertMsg(e));
      return inOutTensorInfos;
    }

  }
  /**
   * Maps the significant layer type string to a handler; some cases inspect flnDesc further, and
   * an unknown string or any exception yields a DefaultLayer.
   */
  private SigLayerTypeApi getSltType(JFlnDesc flnDesc){

    try {

      // Index 0 is safe here because calcInOutTensorInfos has already checked that the list has
      // exactly one entry.
      String significantLayerType = flnDesc.getSignificantlayertype().get(0);
      switch (significantLayerType) {
        case "CONV_TYPE":
        case "FIRST_CONV_TYPE":
          // Both conv kinds go to ConvGeneral, which builds the handler itself from the
          // description.
          return ConvGeneral.getConvSlt(flnDesc);
        case "CONV_TRANSPOSE_TYPE": return new ConvTranspose();
        //slice:
        case "STRIDED_SLICE_TYPE":
        case "FIRST_CONV_SLICE_TYPE":
        case "SLICE_TYPE":
          return new Slice();
        case "MATMUL_BIAS_TYPE": {
          return new MatMulBias();
        }
        case "SOFTMAX_TYPE": {
          return new SoftMax();
        }
        case "PAD_TRANSPOSE_TYPE": {
          return new PadTranspose();
        }
        case "OUTPUT_TYPE": {
          return new Output();
        }
        case "PLACEHOLDER_TYPE": {
          return new PlaceHolder();
        }
        case "CONST_IDENTITY_TYPE":
        case "CONST_TYPE":
        case "CONST_BROADCAST_TYPE":
          // The three const kinds share ConstGeneral's factory, which chooses a handler from
          // flnDesc.
          return ConstGeneral.getConstSlt(flnDesc);
        case "CONST_AVG_POOL_TYPE":
          return new AvgPoolConst();

        case "CONST_FILTER_CONV_TYPE":
        case "CONST_FILTER_FIRST_CONV_TYPE": //the name of the non grouped conv weight layerType
          // Non-grouped conv weights get their handler from ConvGeneral using the whole
          // description, as the conv layers themselves do.
          return ConvGeneral.getConvWeightsSlt(flnDesc);

        //grouped convolution:
        case "CONST_FILTER_DW_CONV":
          // The depthwise weight type and the grouped-conv weight type below both map to
          // ConstFilterConvDw.
          return new ConstFilterConvDw();
        case "CONST_FILTER_CONV_GROUP_TYPE": //the name of the grouped conv weight layerType
          return new ConstFilterConvDw();
        case "PREP_CONV_GROUP_TYPE":
          return new PrepConvGroup();

        case "CONST_FILTER_MATMUL_TYPE": {
          return new ConstFilterMatMul();
        }
        case "CONST_BIAS_TYPE": {
          //bias of a matmul layer or of a conv layer, by the layer type of the output.
          if (flnDesc.getOutputs().get(0).getLayerType().equals("MATMUL_TYPE")) {
            return new ConstBiasMatMul();
          } else {
            return new ConstBiasConv();
          }
        }
        case "CONST_BIAS_MATMUL_TYPE": {
          return new ConstBiasMatMul();
        }
        case "IDENTITY_TYPE": {
          return new Copy();
        }
        case "RESHAPE_TYPE": {
          return new Reshape();
        }
        case "CONCAT_TYPE": {
          return new Concat();
        }
        case "QUANTIZATION_TYPE": {
          return new GenTypeExtended();
        }
        case "SQUEEZE_TYPE": {
          return new SqueezeAndUnsqueeze();
        }
        case "SIGMOID_TYPE":
        case "SWISH_TYPE":
        case "TANH_TYPE":
        case "GELU_TYPE":
        case "SQRT_TYPE":
        case "RSQRT_TYPE":
        case "ABS_TYPE":
        case "HARD_SWISH_TYPE":
        case "HARD_SIGMOID_TYPE":
        case "SIN_TYPE":
        case "COS_TYPE":
          {
            return new ElementWiseWithLUTGeneral();
        }
        case "EXP_TYPE": {
          return new Exp();
        }
        case "PRELU_TYPE": {
          //only 16 bit prelu gets its own layer type, otherwise the default layer is used.
          int inputNBits = flnDesc.getInputEdges().get(0).second.getJQinfo().getNbits();
          if (inputNBits == 16){
            return new PRelu();
          }
          else{
            return new DefaultLayer();
          }
        }
        case "CONST_ANCHORS_BOX_DECODE_TYPE": {return new ConstAnchorsBoxDecode();}
        case "BOX_DECODE_TYPE": {return new BoxDecode();}
        case "MULTICLASS_NMS_TYPE": {return new Nms();}
        case "MULTICLASS_NMS_OBB_TYPE": {return new NmsObb();}
        case "ADD_TYPE":
        case "SUB_TYPE":
        case "MUL_TYPE":
        case "MIN_TYPE":
        case "MAX_TYPE":
        case "EQUAL":
        case "DIV_TYPE":
          return new BinaryOp();
        case "OUTPUT_PREP_TYPE": {
          return new OutputPrep();
        }
        case "PAD_TYPE": {
          return new Pad();
        }
        case "MAXPOOL_TYPE": {
          return new MaxPool();
        }
        case "RESIZE_BILINEAR_TYPE":
        case "RESIZE_TYPE":
          return new ResizeBiliniar();
        case "TRANSFORM_TYPE":{ return new TransformType();
        }
        case "DEV_NULL":{
          return new DevNullType();
        }
        case "OUTPUT_SYNC_TYPE":{
          return new DevNullType();
        }
        case "RELUX_TYPE":
        case "RELU_TYPE":
        case "CLIP_TYPE":
          return new Elementwise();
        case "AVG_POOL_TYPE": {
          return new AvgPool();
        }
        case "BATCH_NORM_TYPE": {
          return BatchNormGeneral.getBatchNormSlt(flnDesc);
        }
        case "CONST_SUB_TYPE":
        case "CONST_ADD_TYPE":
        case "CONST_MUL_TYPE":
        case "CONST_EQUAL":
        case "CONST_DIV":
        case "CONST_MIN_TYPE":
        case "CONST_MAX_TYPE":
        case "CONST_DIV_TYPE":
          return new Const_Add_Mul();
        case "CONST_BATCH_NORM_TYPE": {
          return new Const_BatchNorm();
        }
        case "CONST_LAYER_NORM_BETA_TYPE": {
          // The layer-norm and group-norm beta constants pass 16 to their handlers, while the
          // gamma constants below pass 8.
          return new ConstLayerNorm(16);
        }
        case "CONST_GROUP_NORM_BETA_TYPE": {
          return new ConstGroupNorm(16);
        }
        case "CONST_LAYER_NORM_GAMMA_TYPE": {
          return new ConstLayerNorm(8);
        }
        case "CONST_GROUP_NORM_GAMMA_TYPE": {
          return new ConstGroupNorm(8);
        }
        case "TRANSPOSE_TYPE": {
          return new Transpose();
        }
        case "REDUCE_SUM_TYPE":
        case "REDUCEMEAN_TYPE":
        case "REDUCE_MAX_TYPE":
        case "REDUCEMAX_TYPE": {
          // All four reduce spellings share ReduceSumOp, while NORM_TYPE gets ReduceOp.
          return new ReduceSumOp();
        }
        case "NORM_TYPE": {
          return new ReduceOp();
        }
        case "ARG_MAX_TYPE": {
          return new ArgMax();
        }
        case "CONST_ARG_MAX_TYPE": {
          return new ArgMaxConst();
        }
        case "CAST_TYPE": {
          return new Cast();
        }
        case "BROADCAST_TO_TYPE": {
          return new Broadcast();
        }
        case "MATMUL_TYPE": {
          return new MatrixMul();
        }
        case "LAYER_NORM_TYPE": {
          return new LayerNormalization();
        }
        case "GROUP_NORM_TYPE": {
          return new GroupNorm();
        }
        case "TOPK_TYPE": {
          return new TopK();
        }
        case "TOPK_GATHER_TYPE": {
          return new Gather();
        }
        case "STACK_TYPE": {
          return new Stack();
        }
        case "UNSTACK_TYPE": {
          return new Unstack();
        }
        case "CONST_GATHER_TYPE": {
          return new GatherConst();
        }
        case "CONST_ISP_TYPE": {
          return new IspConst();
        }
        case "ISP_TYPE":{
          IspFormat format = new IspFormat();
          return format;
        }
      }
    }
    catch (Exception e){
      // The failure is recorded on the instance rather than thrown, so calcInOutTensorInfos
      // continues with the fallback handler and reports the recorded state at the end.
      isValid = false;
      resMessage = e.getMessage();
      return new DefaultLayer();
    }
    // Reached for any type string not listed above, which is how unknown layer types get default
    // handling.
    return new DefaultLayer();
  }

  /**
   * Does nothing unless debugFlag is set. When it is set, it prints the original and computed
   * serializations and throws if a computed axis order's length differs from the tensor rank.
   */
  private void checkCalculations(JInOutTensorInfos inOutTensorInfos, JFlnDesc flnDesc) {

    if (debugFlag){
    String sigTypeStr = flnDesc.getSignificantlayertype().get(0);
    System.out.println("SigType="+sigTypeStr+",FlnId="+flnDesc.getFlnId());
    String serlizationMismatchStr=" input Serilization Mismatch !";

    for (int idx = 0 ; idx < flnDesc.getInputs().size() ; idx++){

      if (idx == 0){
        System.out.println("   inputs:");
      }

      JTensorDesc curDesc = flnDesc.getInputs().get(idx);
      JSerializationInfo origSer = curDesc.getSerializationInfo();
      // Only the first serialization of each input chain is compared with the original, not the
      // intermediate steps or the final one.
      JSerializationInfo calcSer = inOutTensorInfos.getInTensorInfos().get(idx).getSerializationInfos().get(0);
      String inputStr = "       idx="+idx+",shape="+curDesc.getShape()+",origSer="+origSer+",calcSer="+calcSer;

      // Inputs of OUTPUT_TYPE and TRANSFORM_TYPE layers are exempt from the rank check; for other
      // types a mismatch aborts through the caller's catch.
      if (calcSer.getAxisOrder().size() != curDesc.getShape().size() && !sigTypeStr.equals("OUTPUT_TYPE") && !sigTypeStr.equals("TRANSFORM_TYPE")){
        throw new RuntimeException("axisOrder.size!=shape.size in "+inputStr);
      }

      // A differing axis order or simd axis is only noted in the printed line, not treated as an
      // error.
      if (!origSer.getAxisOrder().equals(calcSer.getAxisOrder()) || origSer.getSimdAxis() != calcSer.getSimdAxis()){
        inputStr+=serlizationMismatchStr;
      }

      System.out.println(inputStr);
      }

      for (int idx = 0 ; idx < flnDesc.getOutputs().size() ; idx++){

        if (idx == 0){
          System.out.println("   outputs:");
        }

        JTensorDesc curDesc = flnDesc.getOutputs().get(idx);
        JSerializationInfo calcSer = inOutTensorInfos.getOutTensorInfos().get(idx).getSerializationInfo();
        String outputStr = "       idx="+idx+",shape="+curDesc.getShape()+",calcSer="+calcSer;
        System.out.println(outputStr);

        // For outputs only TRANSFORM_TYPE is exempt, so an OUTPUT_TYPE layer's outputs are still
        // rank-checked here.
        if (calcSer.getAxisOrder().size() != curDesc.getShape().size() && !sigTypeStr.equals("TRANSFORM_TYPE")){
          throw new RuntimeException("axisOrder.size!=shape.size out "+outputStr);
        }

    }
      }

    }


    /**
     * Each serialization whose axis order length differs from the tensor rank is replaced by a
     * dummy for that tensor, keeping its position in the list. Output memory assignments are kept
     * as they are. Inputs and outputs are matched to the description by index, so the handler's
     * lists must not be longer than the description's.
     */
    private JInOutTensorInfos fixIlegalSerializations(JInOutTensorInfos inOutTensorInfos, JFlnDesc flnDesc) {

    List<JInTensorInfo> newInputs = new ArrayList<>();
    for(int inIdx=0;inIdx<inOutTensorInfos.getInTensorInfos().size();inIdx++){
      JTensorDesc tensorDesc = flnDesc.getInputs().get(inIdx);
      JInTensorInfo tensorInfo= inOutTensorInfos.getInTensorInfos().get(inIdx);
      List<JSerializationInfo> newInputSer = new ArrayList<>();
      for (JSerializationInfo ser:tensorInfo.getSerializationInfos()){
        if (tensorDesc.getShape().size() == ser.getAxisOrder().size()){
          newInputSer.add(ser);
        } else {
          // Only the bad entry in an input's chain is replaced; valid entries before and after it
          // stay in place.
          newInputSer.add(getDummySerilizationInfo(tensorDesc));
        }
      }
      newInputs.add(new JInTensorInfo(newInputSer));
    }

    List<JOutTensorInfo> newOutputs = new ArrayList<>();
    for(int outIdx=0;outIdx<inOutTensorInfos.getOutTensorInfos().size();outIdx++){
      JTensorDesc tensorDesc = flnDesc.getOutputs().get(outIdx);
      JOutTensorInfo tensorInfo = inOutTensorInfos.getOutTensorInfos().get(outIdx);
      JSerializationInfo newSer = tensorInfo.getSerializationInfo();
      // An output whose serialization has the wrong rank keeps its memory assignment and gets only
      // a dummy serialization.
      if (tensorDesc.getShape().size() != newSer.getAxisOrder().size()) {
        newSer = getDummySerilizationInfo(tensorDesc);
      }
      newOutputs.add(new JOutTensorInfo(tensorInfo.getMemAssignment(),newSer));
    }

    return new JInOutTensorInfos(newInputs,newOutputs);
  }

  /**
   * Appends dummy entries for tensors that the description has but the handler's lists lack. If
   * the handler returned more entries than the description, nothing is removed.
   */
  private JInOutTensorInfos addDummyInOut(JInOutTensorInfos inOutTensorInfos, JFlnDesc flnDesc) {

    int nofInputsDesc = flnDesc.getInputs().size();
    int nofInputsAdvisor = inOutTensorInfos.getInTensorInfos().size();

    int nofOutputsDesc = flnDesc.getOutputs().size();
    int nofOutputsAdvisor = inOutTensorInfos.getOutTensorInfos().size();

    List<JInTensorInfo> inTensorInfosWithDummies = new ArrayList<>(inOutTensorInfos.getInTensorInfos());
    List<JOutTensorInfo> outTensorInfosWithDummies = new ArrayList<>(inOutTensorInfos.getOutTensorInfos());

    if (nofInputsDesc != nofInputsAdvisor){
      if (nofInputsDesc > nofInputsAdvisor){
        int nofInputsMissing = nofInputsDesc - nofInputsAdvisor;
        for (int idx = 0 ; idx < nofInputsMissing ; idx++){
          //add dummy in serialization
          int descIdx = nofInputsAdvisor + idx;
          JTensorDesc inDesc = flnDesc.getInputs().get(descIdx);
          JSerializationInfo dummySerilizationInfo = getDummySerilizationInfo(inDesc);
          inTensorInfosWithDummies.add(new JInTensorInfo(dummySerilizationInfo));
        }

      }
    }

    if (nofOutputsDesc != nofOutputsAdvisor){
      if (nofOutputsDesc > nofOutputsAdvisor){
        int nofOutputsMissing = nofOutputsDesc - nofOutputsAdvisor;
        for (int idx = 0 ; idx < nofOutputsMissing ; idx++){
          int descIdx = nofOutputsAdvisor + idx;
          JTensorDesc outDesc = flnDesc.getOutputs().get(descIdx);
          JSerializationInfo dummySerilizationInfo = getDummySerilizationInfo(outDesc);
          // A dummy output also needs a memory assignment, sized by the product of the shape's
          // dimensions.
          JMemAssignment dummyMemAssigment = getDummyMemAssigment(outDesc);
          outTensorInfosWithDummies.add(new JOutTensorInfo(dummyMemAssigment,dummySerilizationInfo));
        }
      }
    }

    JInOutTensorInfos inOutTensorInfosNew = new JInOutTensorInfos(inTensorInfosWithDummies,outTensorInfosWithDummies);
    return inOutTensorInfosNew;
  }

  /**
   * Builds a serialization with one axis per dimension, ordered by
   * Services.getSeries(0,1,nofDims), with simd axis 0 and no explicit padding.
   */
  private JSerializationInfo getDummySerilizationInfo(JTensorDesc desc) {
    int nofDims = desc.getShape().size();
    JSerializationInfo dummySer = new JSerializationInfo(Services.getSeries(0,1,nofDims),0);
    return dummySer;
  }

  /**
   * The dynamic size is the element count from Services.vecProduct over the shape; the other three
   * constructor arguments are fixed.
   */
  private JMemAssignment getDummyMemAssigment(JTensorDesc desc) {
    int dynamicSize = Services.vecProduct(desc.getShape());
    JMemAssignment memAssignment = new JMemAssignment(dynamicSize, 32, 0, 0);
    return memAssignment;
  }

  /**
   * Returns the first axis whose pre or post padding differs between the two serializations, or -1
   * when all match. Example: pre pads [0,1,0] against [0,2,0] with equal post pads give 1.
   */
  private int getPadIdx(JSerializationInfo firstTensDesc, JSerializationInfo secondTensDesc) { //takes the first idx whose padding is different

    List<Integer> prePad0 = new ArrayList<Integer>(firstTensDesc.getPrePadList());
    List<Integer> postPad0 = new ArrayList<Integer>(firstTensDesc.getPostPadList());
    List<Integer> prePad1 = new ArrayList<Integer>(secondTensDesc.getPrePadList());
    List<Integer> postPad1 = new ArrayList<Integer>(secondTensDesc.getPostPadList());

    int padIdx = -1;

    // Loops over the first serialization's pad count and reads the second's lists at the same
    // indices, so the second must have at least as many axes.
    for (int i=0;i<prePad0.size();i++) {
      if (!Objects.equals(prePad0.get(i), prePad1.get(i)) || !Objects.equals(postPad0.get(i), postPad1.get(i))) {
        return i;
      }
    }
    return padIdx;
  }

  /**
   * Swaps axis padIdx with whatever axis sits at the front of the order, keeping the pads and simd
   * axis. Example: order [2,0,1] with padIdx 1 becomes [1,0,2]. If padIdx is already first the
   * order is unchanged. padIdx must appear in the order, or set(-1) throws.
   */
  private JSerializationInfo getNewSer(JSerializationInfo firstTensDesc, int padIdx) {
    List<Integer> newAxisList=new ArrayList<Integer>(firstTensDesc.getAxisOrder());
    int oldPadIdxLocation= newAxisList.indexOf(padIdx);
    int oldIdxIn0Location= newAxisList.get(0);
    newAxisList.set(0, padIdx);
    newAxisList.set(oldPadIdxLocation, oldIdxIn0Location);
    JSerializationInfo newSer = new JSerializationInfo(newAxisList,firstTensDesc.getPrePadList(),firstTensDesc.getPostPadList(), firstTensDesc.getSimdAxisOpt());
    return newSer;
  }

  /**
   * Expands one pair into the steps that replace it, always ending with the second serialization.
   */
  private List<JSerializationInfo> fixTransformPadSerializationPerInputPerSerialization(JTensorDesc curTensorDescInit, JSerializationInfo firstTensDesc, JSerializationInfo secondTensDesc){
      // Limit for Services.getPhyMemInc on the padded axis; a value above it triggers the extra
      // steps.
      int threshold = 32767;
      List<JSerializationInfo> newSerializationInfos = new ArrayList<>();
      // Copies the input's description but with the first serialization, so the memory increment
      // is measured in the layout before the padding change.
      JTensorDesc inTensorDesc = new JTensorDesc(curTensorDescInit.getShape(), curTensorDescInit.getJQinfo(), curTensorDescInit.getSemantics(), firstTensDesc, curTensorDescInit.getLayout());
      // Only the first axis with differing padding is checked, even when several axes differ.
      int padIdx = getPadIdx(firstTensDesc,secondTensDesc);

      if (padIdx > -1) {

        boolean bigMemIncConditionInPadIdx = Services.getPhyMemInc(inTensorDesc, padIdx) > threshold;

        // a big memory increment in the padded axis moves that axis to the front before the padding changes
        if (bigMemIncConditionInPadIdx){
          JSerializationInfo inter0 = getNewSer(firstTensDesc, padIdx);
          newSerializationInfos.add(inter0);
          // The second step keeps the reordered axis order and simd axis from the first step and
          // takes the target padding, so the padding change happens while the padded axis is at
          // the front.
          JSerializationInfo inter1 = new JSerializationInfo(inter0.getAxisOrder(), secondTensDesc.getPrePadList(), secondTensDesc.getPostPadList(), inter0.getSimdAxisOpt());
          newSerializationInfos.add(inter1);
        }
      }

      // Added in every case, so a pair without a big increment expands to just its second
      // serialization.
      newSerializationInfos.add(secondTensDesc);
      return  newSerializationInfos;
    }


    /**
     * For each input, expands the pairs (description serialization, step 0), (step 0, step 1) and
     * so on, then concatenates the expansions. The description's own serialization is never added,
     * and an input with no steps stays empty.
     */
    private JInOutTensorInfos fixTransformPadSerialization(JInOutTensorInfos inOutTensorInfos, JFlnDesc flnDesc){

      List<JInTensorInfo> newInTensorInfos = new ArrayList<>();
      for (int inIdx = 0; inIdx < inOutTensorInfos.getInTensorInfos().size(); inIdx++){

        JTensorDesc curTensorDescInit = flnDesc.getInputs().get(inIdx);
        JInTensorInfo inTensorInfo = inOutTensorInfos.getInTensorInfos().get(inIdx);
        List<JSerializationInfo> newSerializationInfos = new ArrayList<>();

        // Starting at -1 makes the first pair use the description's serialization as the starting
        // point of the chain.
        for (int serIdx = -1; serIdx < inTensorInfo.getSerializationInfos().size() - 1; serIdx++){

          JSerializationInfo firstTensDesc = serIdx == -1 ? curTensorDescInit.getSerializationInfo() : inTensorInfo.getSerializationInfos().get(serIdx);
          JSerializationInfo secondTensDesc = inTensorInfo.getSerializationInfos().get(serIdx + 1);
          newSerializationInfos.addAll(fixTransformPadSerializationPerInputPerSerialization(curTensorDescInit, firstTensDesc, secondTensDesc));
        }

        newInTensorInfos.add(new JInTensorInfo(newSerializationInfos));
      }
      // Only the input chains change; the output list is carried over.
      JInOutTensorInfos newInOutTensorInfos = new JInOutTensorInfos(newInTensorInfos, inOutTensorInfos.getOutTensorInfos());
      return newInOutTensorInfos;
    }


  /**
   * Handles only inputs whose chain has at most one step. When padding changes between the
   * description's serialization and that step, it inserts one or three intermediate steps, then
   * collapses consecutive duplicates.
   */
  private JInOutTensorInfos addTransformerStepPad(JInOutTensorInfos inOutTensorInfos, JFlnDesc flnDesc){ // add transpose where change in padding requires it

    List<JInTensorInfo> calcInTensorInfos = new ArrayList<>();

     // This iterates the advisor's inputs; flnDesc inputs past that count get their dummies in
     // addDummyInOut at the end.
     for (int inIdx = 0; inIdx < inOutTensorInfos.getInTensorInfos().size(); inIdx++) {

       JTensorDesc curTensorDesc = flnDesc.getInputs().get(inIdx);
       JInTensorInfo curTensorInfo = inOutTensorInfos.getInTensorInfos().get(inIdx);

      List<JSerializationInfo> calcSerListFinal =new ArrayList<>();

      // Chains with more than one step are kept exactly as they are.
      if(curTensorInfo.getSerializationInfos().size()>1){
        calcSerListFinal=curTensorInfo.getSerializationInfos();
      }

      else {

        List<JSerializationInfo> calcSerList = new ArrayList<>();
        int nofDims = curTensorDesc.getShape().size();

        // With one step the loop below handles the single pair (description serialization, step
        // 0). With no steps it runs zero times, and the later get(0) on the empty list throws into
        // calcInOutTensorInfos's catch.
        int nofCouples = curTensorInfo.getSerializationInfos().size();

        for (int ser0Idx = -1; ser0Idx < nofCouples - 1; ser0Idx++) {


          JSerializationInfo ser0;
          if (ser0Idx == -1) {
            ser0 = curTensorDesc.getSerializationInfo();//first couple's first serialization = the original serialization
          } else {
            ser0 = curTensorInfo.getSerializationInfos().get(ser0Idx);
          }
          JSerializationInfo ser1 = curTensorInfo.getSerializationInfos().get(ser0Idx + 1);

          //Checking if there is a change in padding from ser0 to ser1. If there is - it requires an interSer
          if (!ser0.getPrePadList().equals(ser1.getPrePadList()) || !ser0.getPostPadList().equals(ser1.getPostPadList())) { // we don't verify simd

            // Both pads are read at ser0's simd axis, so the question is whether the padding of
            // the axis ser0 vectorizes on changes.
            int ser0SimdAxis =ser0.getSimdAxis();

            int ser0prePadSimdAxisOfSer0 = ser0.getAxisInfo().get(ser0SimdAxis).getPrepad();
            int ser1prePadSimdAxisOfSer0 = ser1.getAxisInfo().get(ser0SimdAxis).getPrepad();

            int ser0postPadSimdAxisOfSer0 = ser0.getAxisInfo().get(ser0SimdAxis).getPostpad();
            int ser1postPadSimdAxisOfSer0 = ser1.getAxisInfo().get(ser0SimdAxis).getPostpad();

              if (ser0prePadSimdAxisOfSer0 == ser1prePadSimdAxisOfSer0 && ser0postPadSimdAxisOfSer0 == ser1postPadSimdAxisOfSer0) { //if padding of simd axis doesn't change between pair ser0-ser1
                // If the simd axis padding is unchanged, one step in ser0's order and simd axis
                // takes ser1's padding directly.
                calcSerList.add(new JSerializationInfo(ser0.getAxisOrder(), ser1.getPrePadList(), ser1.getPostPadList(), ser0SimdAxis));
              }

              //here we add 3 interSers
              else {
                // Example with 3 axes, ser0 simd 0 and pre pads [0,0,0] going to [2,1,0].
                // interSer0 gets pre [0,1,0] with simd 0, so every axis except the simd axis takes
                // its new padding first.
                List<Integer> prePad0 = new ArrayList<Integer>(ser1.getPrePadList()); //|first inter ser| is prePaded to the size of ser1
                List<Integer> postPad0 = new ArrayList<Integer>(ser1.getPostPadList()); //|first inter ser| is post-padded to the size of ser1
                prePad0.set(ser0SimdAxis, ser0prePadSimdAxisOfSer0); //set simdAxis PrePad to padding equal of that of ser0
                postPad0.set(ser0SimdAxis, ser0postPadSimdAxisOfSer0); // set simdAxis PostPad to padding equal to that of ser0
                JSerializationInfo interSer0 = new JSerializationInfo(ser0.getAxisOrder(), prePad0, postPad0, ser0SimdAxis); //first interAxisOrdre = prev ser AxisOrder
                calcSerList.add(interSer0);
                // interSer1 keeps interSer0's order and pads but moves the simd axis to the last
                // logical axis, nofDims-1; in the example that is axis 2.
                JSerializationInfo interSer1 = new JSerializationInfo(interSer0.getAxisOrder(), interSer0.getPrePadList(), interSer0.getPostPadList(), nofDims - 1);
                calcSerList.add(interSer1);
                List<Integer> prePad2 = new ArrayList<Integer>(interSer1.getPrePadList()); // |last inter ser| is prePaded to the size of intersSer1
                List<Integer> postPad2 = new ArrayList<Integer>(interSer1.getPostPadList());// |last inter ser| is post-padded to the size of intersSer1
                prePad2.set(ser0SimdAxis, ser1prePadSimdAxisOfSer0); // set simdAxis PrePad to simdAxis prePad value of ser1
                postPad2.set(ser0SimdAxis, ser1postPadSimdAxisOfSer0);// set simdAxis PostPad value to simdAxis PostPad value of ser1
                // interSer2 now sets the old simd axis to ser1's padding, so its pads equal
                // ser1's, which is [2,1,0] in the example, while the simd axis stays at nofDims-1.
                JSerializationInfo interSer2 = new JSerializationInfo(interSer1.getAxisOrder(), prePad2, postPad2, interSer1.getSimdAxis()); //simdAxis of the last inter ser is the same as of interSer1
                calcSerList.add(interSer2);
              }
            }

            // The pair always ends with ser1, so ser1 follows any steps added above.
            calcSerList.add(ser1);
        }
        // A single entry means no padding changed, and the chain is just ser1.
        if (calcSerList.size()==1){
          calcSerListFinal=calcSerList;
        }
        else {
          // Adjacent equal steps are collapsed. If ser0's simd axis is already nofDims-1,
          // interSer1 equals interSer0 and is dropped here.
          calcSerListFinal.add(calcSerList.get(0));
          for (int serIdx = 1; serIdx < calcSerList.size(); serIdx++){
            JSerializationInfo curSer = calcSerList.get(serIdx);
            JSerializationInfo lastSer = calcSerListFinal.get(calcSerListFinal.size()-1);
            if (!curSer.equals(lastSer)) { //If sers are different - they are both kept, otherwise inter ser won't be added, since it is equal to the cur ser
              calcSerListFinal.add(curSer);
            }
          }
        }
      }
        // Replaces the input's chain; inputs are kept in the same order as the handler's list.
        calcInTensorInfos.add(new JInTensorInfo(calcSerListFinal));
      }
    return new JInOutTensorInfos(calcInTensorInfos, inOutTensorInfos.getOutTensorInfos());
  }

  /**
   * Where a pair keeps its axis order and simd axis but changes padding on more than one axis, it
   * inserts steps that change one axis at a time. Every pair contributes ser1, so the
   * description's serialization is not repeated in the chain.
   */
  private JInOutTensorInfos splitTo1AxisTransPad(JInOutTensorInfos inOutTensorInfos, JFlnDesc flnDesc) {

    List<JInTensorInfo> calcInTensorInfos = new ArrayList<>();

    for (int inIdx = 0; inIdx < inOutTensorInfos.getInTensorInfos().size(); inIdx++) {
      JTensorDesc curTensorDesc = flnDesc.getInputs().get(inIdx);
      JInTensorInfo curTensorInfo = inOutTensorInfos.getInTensorInfos().get(inIdx);
      List<JSerializationInfo> calcSerList = new ArrayList<>();
      int nofDims = curTensorDesc.getShape().size();
      int nofCouples = curTensorInfo.getSerializationInfos().size();
      // As in the other stages, index -1 pairs the description's serialization with the first
      // step.
      for (int ser0Idx = -1; ser0Idx < nofCouples - 1; ser0Idx++) {
        JSerializationInfo ser0;
        if (ser0Idx == -1) {
          ser0 = curTensorDesc.getSerializationInfo();//first couple's first serialization = the original serialization
        } else {
          ser0 = curTensorInfo.getSerializationInfos().get(ser0Idx);
        }

        JSerializationInfo ser1 = curTensorInfo.getSerializationInfos().get(ser0Idx + 1);
        boolean isSameAxisOrder = ser0.getAxisOrder().equals(ser1.getAxisOrder());
        // Compared through the Optional form of the simd axis, so two serializations that both
        // lack a simd axis also count as equal.
        boolean isSameSimdAxis = ser0.getSimdAxisOpt().equals(ser1.getSimdAxisOpt());

        int nofAxisDifferentPadding = 0;
        // Counts the axes whose pre or post padding differs, checking every axis up to the tensor
        // rank.
        for (int idx = 0; idx < nofDims; idx++) {
          if ((ser0.getAxisInfo().get(idx).getPrepad() != ser1.getAxisInfo().get(idx).getPrepad()) || (ser0.getAxisInfo().get(idx).getPostpad() != ser1.getAxisInfo().get(idx).getPostpad())) {
            nofAxisDifferentPadding++;
          }
        }

        // padding changes in several axes are split into steps that change one axis each
        if (isSameAxisOrder && isSameSimdAxis && nofAxisDifferentPadding > 1) {

          // The step pad lists start at ser0's values and are updated cumulatively, so each step
          // carries every axis change made so far.
          List<Integer> prePadInter = new ArrayList<Integer>(ser0.getPrePadList());
          List<Integer> postPadInter = new ArrayList<Integer>(ser0.getPostPadList());
          int diffAxisCounter = 0;

          for (int axisIdx = 0; axisIdx < nofDims; axisIdx++) {
            // Stops one change short because ser1 makes the last change. Example: padding differs
            // on axes 0 and 2, so one step updates axis 0 and ser1 then updates axis 2.
            if (diffAxisCounter == nofAxisDifferentPadding - 1){
              break;
            }
            int prePadSer0 = ser0.getPrePadList().get(axisIdx);
            int postPadSer0 = ser0.getPostPadList().get(axisIdx);
            int prePadSer1 = ser1.getPrePadList().get(axisIdx);
            int postPadSer1 = ser1.getPostPadList().get(axisIdx);

            if (prePadSer0 != prePadSer1 || postPadSer0 != postPadSer1) {
              prePadInter.set(axisIdx, prePadSer1);
              postPadInter.set(axisIdx, postPadSer1);
              // Uses ser1's order and simd axis, which equal ser0's under the condition above.
              JSerializationInfo interSer = new JSerializationInfo(ser1.getAxisOrder(), prePadInter, postPadInter, ser1.getSimdAxisOpt());
              calcSerList.add(interSer);
              diffAxisCounter++;
            }
          }
        }

        // ser1 is added after any steps, including for pairs that are not split.
        calcSerList.add(ser1);
      }
      calcInTensorInfos.add(new JInTensorInfo(calcSerList));
    }
    return new JInOutTensorInfos(calcInTensorInfos, inOutTensorInfos.getOutTensorInfos());
  }

  /**
   * For each pair whose simd axis changes while a large memory increment is involved, inserts two
   * reorder steps that bring both simd axes to the front before switching. Every pair ends with
   * its second serialization rebuilt from its parts.
   */
  private JInOutTensorInfos addTransformerStep(JInOutTensorInfos inOutTensorInfos, JFlnDesc flnDesc) {
    // Limit for Services.getPhyMemInc on a simd axis, checked for the layouts on both sides of the
    // pair.
    int threshold = 32767;

    List<JInTensorInfo> newInTensorInfos = new ArrayList<>();
    for (int inIdx = 0; inIdx < inOutTensorInfos.getInTensorInfos().size(); inIdx++) {

      List<JSerializationInfo> newSerializationInfos = new ArrayList<>();
      JTensorDesc curTensorDescInit = flnDesc.getInputs().get(inIdx);
      JTensorDesc curOutTensorDescInit = curTensorDescInit;
      // The layout for the target side comes from the first output when one exists; otherwise the
      // input's own layout is used.
      if (flnDesc.getOutputs().size()>0) {
        curOutTensorDescInit = flnDesc.getOutputs().get(0);
      }
      JInTensorInfo inTensorInfo = inOutTensorInfos.getInTensorInfos().get(inIdx);

      for (int serIdx = -1; serIdx < inTensorInfo.getSerializationInfos().size() - 1; serIdx++) {

        JSerializationInfo firstTensDesc = serIdx == -1 ? curTensorDescInit.getSerializationInfo() : inTensorInfo.getSerializationInfos().get(serIdx);
        JSerializationInfo secondTensDesc = inTensorInfo.getSerializationInfos().get(serIdx + 1);
        List<Integer> firstAxisOrder = firstTensDesc.getAxisOrder();
        List<Integer> secondAxisOrder = secondTensDesc.getAxisOrder();
        int firstSimdIdxLogic = firstTensDesc.getSimdAxis();
        int secondSimdIdxLogic = secondTensDesc.getSimdAxis();

        // The two descriptions share shape, quantization and semantics and differ only in
        // serialization and layout, so their axis sizes are equal and only the memory increments
        // can differ.
        JTensorDesc inTensorDesc = new JTensorDesc(curTensorDescInit.getShape(), curTensorDescInit.getJQinfo(), curTensorDescInit.getSemantics(), firstTensDesc, curTensorDescInit.getLayout());
        JTensorDesc outTensorDesc = new JTensorDesc(curTensorDescInit.getShape(), curTensorDescInit.getJQinfo(), curTensorDescInit.getSemantics(), secondTensDesc, curOutTensorDescInit.getLayout());

        int C=inTensorDesc.getShape().size();

        // Integer quotient of Constants.NBPV by the input's bit width, used to count how many
        // vectors an axis spans.
        int simd = Constants.NBPV / inTensorDesc.getJQinfo().getNbits();
        boolean bigMemIncConditionInFirstSimdIdx = false;
        boolean bigMemIncConditionOutFirstSimdIdx = false;

        if (firstSimdIdxLogic != -1) {
          // check big mem inc of the first simd axis for the input and output

          int axisSizeInFirstSimdIdx = inTensorDesc.getShape().get(firstSimdIdxLogic);
          // Rounds up: with simd 64, an axis of 100 spans 2 vectors and can qualify, while an axis
          // of 64 spans 1 and never qualifies.
          int axisSizeInFirstSimdIdxVecs = (int) Math.ceil((double)axisSizeInFirstSimdIdx/(double)simd);
          // Both parts must hold: the increment must exceed the threshold and the axis must span
          // more than one vector.
          bigMemIncConditionInFirstSimdIdx = Services.getPhyMemInc(inTensorDesc, firstSimdIdxLogic) > threshold && axisSizeInFirstSimdIdxVecs > 1 ;

          int axisSizeOutFirstSimdIdx = outTensorDesc.getShape().get(firstSimdIdxLogic);
          int axisSizeOutFirstSimdIdxVecs = (int) Math.ceil((double)axisSizeOutFirstSimdIdx/(double)simd);
          bigMemIncConditionOutFirstSimdIdx = Services.getPhyMemInc(outTensorDesc, firstSimdIdxLogic) > threshold && axisSizeOutFirstSimdIdxVecs > 1 ;
        }

        boolean bigMemIncConditionInSecondSimdIdx = false;
        boolean bigMemIncConditionOutSecondSimdIdx = false;
        // A simd axis of -1 means none, so the checks are skipped and the flags stay false.
        if (secondSimdIdxLogic != -1) {
          // check big mem inc of the second simd axis for the input and output
             int axisSizeInSecondSimdIdx = inTensorDesc.getShape().get(secondSimdIdxLogic);
             int axisSizeInSecondSimdIdxVecs = (int) Math.ceil((double)axisSizeInSecondSimdIdx/(double)simd);
             bigMemIncConditionInSecondSimdIdx =  Services.getPhyMemInc(inTensorDesc, secondSimdIdxLogic) > threshold && axisSizeInSecondSimdIdxVecs > 1;

             int axisSizeOutSecondSimdIdx = outTensorDesc.getShape().get(secondSimdIdxLogic);
             int axisSizeOutSecondSimdIdxVecs = (int) Math.ceil((double)axisSizeOutSecondSimdIdx/(double)simd);
             bigMemIncConditionOutSecondSimdIdx = Services.getPhyMemInc(outTensorDesc, secondSimdIdxLogic) > threshold && axisSizeOutSecondSimdIdxVecs > 1;
        }

        // Any one of the four checks is enough, whether on the old or the new simd axis and in the
        // source or target layout.
        boolean bigMemIncCondition = bigMemIncConditionInFirstSimdIdx ||
                bigMemIncConditionInSecondSimdIdx ||
                bigMemIncConditionOutFirstSimdIdx ||
                bigMemIncConditionOutSecondSimdIdx
        ;

          // a simd axis change with a big memory increment goes through two intermediate serializations
          if ((firstSimdIdxLogic != -1) && (secondSimdIdxLogic != -1) &&
            (firstSimdIdxLogic != secondSimdIdxLogic) &&
             bigMemIncCondition) {

            int interSimdIdxLogic = secondSimdIdxLogic;

            // Example: order [0,1,2,3] with simd 3 changing to simd 1. Removing both simd axes
            // leaves [0,2], so the first step is [3,1,0,2] with simd 3 and the second is [1,3,0,2]
            // with simd 1.
            List<Integer> interAxisOrder1 = new ArrayList<>(firstTensDesc.getAxisOrder());
            interAxisOrder1.remove(interAxisOrder1.indexOf(firstSimdIdxLogic));
            interAxisOrder1.remove(interAxisOrder1.indexOf(secondSimdIdxLogic));

            List<Integer> interAxisOrder2 = new ArrayList<>(interAxisOrder1);

            interAxisOrder1.add(0, secondSimdIdxLogic);
            interAxisOrder1.add(0, firstSimdIdxLogic);

            interAxisOrder2.add(0, firstSimdIdxLogic);
            interAxisOrder2.add(0, secondSimdIdxLogic);

            // Both steps keep the first serialization's padding, so only axis order and simd axis
            // change before the final step.
            newSerializationInfos.add(new JSerializationInfo(interAxisOrder1, firstTensDesc.getPrePadList(), firstTensDesc.getPostPadList(), firstSimdIdxLogic));
            newSerializationInfos.add(new JSerializationInfo(interAxisOrder2, firstTensDesc.getPrePadList(), firstTensDesc.getPostPadList(), secondSimdIdxLogic));
        }

        // Rebuilt rather than reused so the final step uses the integer simd axis read from the
        // second serialization.
        newSerializationInfos.add(new JSerializationInfo(secondTensDesc.getAxisOrder(), secondTensDesc.getPrePadList(), secondTensDesc.getPostPadList(), secondSimdIdxLogic));
      }
      newInTensorInfos.add(new JInTensorInfo(newSerializationInfos));
    }
    return new JInOutTensorInfos(newInTensorInfos, inOutTensorInfos.getOutTensorInfos());
  }


  private JInOutTensorInfos addTransformerStepOld(JInOutTensorInfos inOutTensorInfos, JFlnDesc flnDesc){

    List<JInTensorInfo> newInTensorInfos = new ArrayList<>();
    for (int inIdx = 0; inIdx < inOutTensorInfos.getInTensorInfos().size(); inIdx++) {

      List<JSerializationInfo> serializationInfos = new ArrayList<>();
      JTensorDesc curTensorDescInit = flnDesc.getInputs().get(inIdx);
      JSerializationInfo serInfoInit = curTensorDescInit.getSerializationInfo();
      JInTensorInfo origInTensorInfo = inOutTensorInfos.getInTensorInfos().get(inIdx);
      JSerializationInfo serInfoRes = origInTensorInfo.getSerializationInfos().get(0);
      JTensorDesc resTensorDesc = new JTensorDesc(curTensorDescInit.getShape(), curTensorDescInit.getJQinfo(),curTensorDescInit.getSemantics(),serInfoRes,curTensorDescInit.getLayout());
      List<Integer> prePadInit = serInfoInit.getPrePadList();
      List<Integer> postPadInit = serInfoInit.getPostPadList();
      List<Integer> axisOrderInit = serInfoInit.getAxisOrder();
      List<Integer> axisOrderRes = serInfoRes.getAxisOrder();
      int nofDims = axisOrderInit.size();
      int inSimdIdxLogic = serInfoInit.getSimdAxis();
      int resSimdIdxLogic = serInfoRes.getSimdAxis();

      if ((inSimdIdxLogic != resSimdIdxLogic) && (Services.logicIdxToPhyIdx(resTensorDesc, inSimdIdxLogic)!= nofDims-1)) {
        int interSimdIdxLogic = resSimdIdxLogic;

        List<JAxisInfo> interJAxisOrder = new ArrayList<>(serInfoRes.getAxisInfo());
        List<Integer> axisOrderInter = new ArrayList<>(axisOrderRes);
        int simdIdxInOnOutput = axisOrderRes.indexOf(inSimdIdxLogic);

        axisOrderInter.remove(simdIdxInOnOutput);
        JAxisInfo removedJAxisInfo = interJAxisOrder.remove(simdIdxInOnOutput);
        interJAxisOrder.add(removedJAxisInfo);
        // add removed element to the end.
        axisOrderInter.add(inSimdIdxLogic);

        JSerializationInfo newJInfoInterm = new JSerializationInfo(interSimdIdxLogic, interJAxisOrder);
        JSerializationInfo newJInfoIntermPaded = new JSerializationInfo(newJInfoInterm.getAxisOrder(), prePadInit, postPadInit, interSimdIdxLogic);
        serializationInfos.add(newJInfoIntermPaded);
      }
      serializationInfos.add(serInfoRes);

    for (int serIdx = 0; serIdx < origInTensorInfo.getSerializationInfos().size() - 1; serIdx++ ){
        JSerializationInfo firstTensDesc = origInTensorInfo.getSerializationInfos().get(serIdx);
        JSerializationInfo secondTensDesc = origInTensorInfo.getSerializationInfos().get(serIdx+1);

        List<Integer> firstAxisOrder = firstTensDesc.getAxisOrder();
        List<Integer> secondAxisOrder = secondTensDesc.getAxisOrder();

        int nofDimsFirst = firstAxisOrder.size();

        int firstSimdIdxLogic = firstTensDesc.getSimdAxis();
        int secondSimdIdxLogic = secondTensDesc.getSimdAxis();

        if ((firstSimdIdxLogic != secondSimdIdxLogic) && (Services.logicIdxToPhyIdx(origInTensorInfo, serIdx+1, firstSimdIdxLogic)!= nofDimsFirst-1)) {

          int interSimdIdxLogic = secondSimdIdxLogic;

          List<JAxisInfo> interJAxisOrder = new ArrayList<>(secondTensDesc.getAxisInfo());
          List<Integer> axisOrderInter = new ArrayList<>(secondAxisOrder);
          int simdIdxInOnOutput = secondAxisOrder.indexOf(firstSimdIdxLogic);

          axisOrderInter.remove(simdIdxInOnOutput);
          JAxisInfo removedJAxisInfo = interJAxisOrder.remove(simdIdxInOnOutput);
          interJAxisOrder.add(removedJAxisInfo);
          // add removed element to the end.
          axisOrderInter.add(firstSimdIdxLogic);

          JSerializationInfo newJInfoInterm = new JSerializationInfo(interSimdIdxLogic, interJAxisOrder);
          JSerializationInfo newJInfoIntermPaded = new JSerializationInfo(newJInfoInterm.getAxisOrder(), firstTensDesc.getPrePadList(), firstTensDesc.getPostPadList(), interSimdIdxLogic);
          serializationInfos.add(newJInfoIntermPaded);
        }
        serializationInfos.add(secondTensDesc);
      }
      newInTensorInfos.add(new JInTensorInfo(serializationInfos));
    }

    return new JInOutTensorInfos(newInTensorInfos,inOutTensorInfos.getOutTensorInfos());
  }

  /**
   * Collapses repeats along each input chain, comparing each step with the one before it, starting
   * from the description's serialization. Example: description A with chain [A, B, B] becomes [B].
   */
  private JInOutTensorInfos removeUnnecessaryTransforms(JInOutTensorInfos inOutTensorInfos, JFlnDesc flnDesc){
    //for input sers, drop each ser that equals the ser before it

    List<JInTensorInfo> newInTensorInfos = new ArrayList<>();

    for (int inIdx = 0; inIdx < inOutTensorInfos.getInTensorInfos().size(); inIdx++) {

      JTensorDesc curTensorDescInit = flnDesc.getInputs().get(inIdx);
      JSerializationInfo flnDescSer = curTensorDescInit.getSerializationInfo();
      JInTensorInfo inTensorInfo = inOutTensorInfos.getInTensorInfos().get(inIdx);
      List<JSerializationInfo> newSerializationInfos = new ArrayList<>();
      for (int serIdx = -1; serIdx < inTensorInfo.getSerializationInfos().size() - 1; serIdx++) {
        JSerializationInfo firstSer = serIdx == -1 ? flnDescSer : inTensorInfo.getSerializationInfos().get(serIdx);
        JSerializationInfo secondSer = inTensorInfo.getSerializationInfos().get(serIdx + 1);
        // A step equal to its predecessor is dropped; comparison uses JSerializationInfo.equals.
        if (!firstSer.equals(secondSer)){
          newSerializationInfos.add(secondSer);
        }
      }

      // If every step matched, the chain would be empty; a copy of the description's serialization
      // is added so each input keeps at least one entry.
      if (newSerializationInfos.isEmpty()){
        newSerializationInfos.add(new JSerializationInfo(flnDescSer.getSimdAxisOpt(), flnDescSer.getAxisInfo()));
      }
      newInTensorInfos.add(new JInTensorInfo(newSerializationInfos));
    }

    return new JInOutTensorInfos(newInTensorInfos,inOutTensorInfos.getOutTensorInfos());
  }

  /**
   * Sets the static field for all DspAdvisor instances, not only the one that calls it.
   */
  public static void setHwName(HwName hwName) {
    DspAdvisor.hwName = hwName;
  }

}
