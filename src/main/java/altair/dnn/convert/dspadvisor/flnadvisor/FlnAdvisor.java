/*
 * Maps a layer description to one QInfoAdv strategy, chosen by the first entry of its significant
 * layer types. It then runs that strategy's validation and, only if that passes, its calculation.
 * calcInOutQTypes first turns the description into a JInOutQInfo through QInfoServices and hands
 * that to most strategies. It returns either the validation result or the computed one. The
 * hardware name is a static field shared by every instance and by any code that reads
 * FlnAdvisor.hwName, so constructing an advisor overwrites it for all of them.
 */
package altair.dnn.convert.dspadvisor.flnadvisor;

import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvArgMax;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvBatchNorm;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvBinary;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvBinary8b;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvBoxDecode;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvCast;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvConcat;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvConst;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvConstBatchNorm;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvConstBinary;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvConstConv;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvConstGeneral;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvConv;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvConvTranspose;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvDoNothing;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvFullyConnected;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvGather;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvInOut16b;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvInOut8b;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvInOut8bPreserving;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvLayerNorm;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvMatrixMul;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvMaxInOut;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvMaxPool;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvNMS;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvNMSOBB;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvOutAsIn;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvOutput;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvPad;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvPlaceholder;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvPreluMaxInOut;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvReduceL2Norm;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvReshape;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvResize;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvTopK;
import altair.dnn.convert.dspadvisor.flnadvisor.type.QInfoAdvUnstack;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JFlnDesc;

public class FlnAdvisor implements FlnAdvisorApi {

    /**
     * Static, so whichever constructor or setHwName call ran last decides the value for the whole
     * process; it holds CARACAL before any advisor is built.
     */
    public static HwName hwName = HwName.CARACAL;

    /**
     * Writes the given name into the shared static field, not into per-instance state. Two
     * advisors built with different names therefore both see the name passed to whichever was
     * built later.
     */
    public FlnAdvisor(HwName hwName) {
        setHwName(hwName);
    }

    /**
     * Sets the shared hardware name back to CARACAL, replacing any value an earlier constructor or
     * setHwName call stored.
     */
    public FlnAdvisor() {
        this(HwName.CARACAL);
    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        // Only the first significant layer type picks the strategy, and later entries are ignored.
        // The list must hold at least one entry, and a null first entry makes the string switch
        // below throw NullPointerException.
        String significantLayerType = flnDesc.getSignificantlayertype().get(0);
        // Built once before the switch, even for the const strategies that are constructed without
        // it.
        JInOutQInfo origJInOutQInfo = QInfoServices.flnDescToJInOutQinfo(flnDesc);
        QInfoAdv ret;
        // Each case only picks the strategy; validation and calculation run after the switch on
        // whichever one was chosen.
        switch (significantLayerType) {

            case "PLACEHOLDER_TYPE":
                ret = new QInfoAdvPlaceholder(origJInOutQInfo);
                break;

            case "CONV_TYPE":
                ret = new QInfoAdvConv(origJInOutQInfo);
                break;

            case "CONV_TRANSPOSE_TYPE":
                ret = new QInfoAdvConvTranspose(origJInOutQInfo);
                break;

            case "MATMUL_TYPE":
                ret = new QInfoAdvMatrixMul(origJInOutQInfo);
                break;

            // Slice, squeeze and transpose share the output-as-input strategy with its flag set to
            // true, while identity, transform and broadcast below pass false; what the flag
            // changes is decided inside QInfoAdvOutAsIn.
            case "STRIDED_SLICE_TYPE":
            case "SLICE_TYPE":
            case "SQUEEZE_TYPE":
            case "TRANSPOSE_TYPE":
                ret = new QInfoAdvOutAsIn(origJInOutQInfo, true);
                break;

            case "IDENTITY_TYPE":
                ret = new QInfoAdvOutAsIn(origJInOutQInfo, false);
                break;

            case "TRANSFORM_TYPE":
            case "BROADCAST_TO_TYPE":
                ret = new QInfoAdvOutAsIn(origJInOutQInfo, false);
                break;

            case "RESHAPE_TYPE":
                ret = new QInfoAdvReshape(origJInOutQInfo);
                break;

            // Constant filters and biases of conv and matmul layers all use QInfoAdvConstConv,
            // which takes no q-info argument, so its result can depend only on the flnDesc passed
            // to it later.
            case "CONST_FILTER_CONV_TYPE":
            case "CONST_FILTER_FIRST_CONV_TYPE":
            case "CONST_FILTER_DW_CONV":
            case "CONST_FILTER_CONV_GROUP_TYPE":
            case "CONST_BIAS_TYPE":
            case "CONST_BIAS_MATMUL_TYPE":
            case "CONST_FILTER_MATMUL_TYPE": { //todo need to check to add matmul
                ret = new QInfoAdvConstConv();
                break;
            }

            // Generic constants and the layer-norm beta and gamma constants share one no-argument
            // strategy.
            case "CONST_TYPE":
            case "CONST_LAYER_NORM_BETA_TYPE":
            case "CONST_LAYER_NORM_GAMMA_TYPE":
                ret = new QInfoAdvConstGeneral();
                break;

            case "CONST_BATCH_NORM_TYPE":
                ret = new QInfoAdvConstBatchNorm();
                break;

            // Box-decode anchors and clip go to QInfoAdvConst, which, unlike the other const
            // strategies, receives the derived q-info.
            case "CONST_ANCHORS_BOX_DECODE_TYPE":
            case "CLIP_TYPE":
                ret = new QInfoAdvConst(origJInOutQInfo);
                break;

            // Labels are matched as exact strings, so CONST_DIV and CONST_DIV_TYPE are both
            // listed, and CONST_EQUAL has no suffix.
            case "CONST_SUB_TYPE":
            case "CONST_ADD_TYPE":
            case "CONST_MUL_TYPE":
            case "CONST_EQUAL":
            case "CONST_DIV":
            case "CONST_MIN_TYPE":
            case "CONST_MAX_TYPE":
            case "CONST_DIV_TYPE":
                ret = new QInfoAdvConstBinary();
                break;


            // Softmax and the two reduce operations use the 8-bit in/out strategy with flag true,
            // while average pooling uses it with false.
            case "SOFTMAX_TYPE":
            case "REDUCE_SUM_TYPE":
            case "REDUCEMEAN_TYPE":
                ret = new QInfoAdvInOut8b(origJInOutQInfo, true);
                break;

            case "AVG_POOL_TYPE":
                ret = new QInfoAdvInOut8b(origJInOutQInfo, false);
                break;

            case "EXP_TYPE":
                ret = new QInfoAdvInOut16b(origJInOutQInfo);
                break;

            case "NORM_TYPE":
                ret = new QInfoAdvReduceL2Norm(origJInOutQInfo);
                break;

            // Activations and unary math operations share QInfoAdvMaxInOut, while PReLU has its
            // own variant below.
            case "SIGMOID_TYPE":
            case "RELUX_TYPE":
            case "RELU_TYPE":
            case "SWISH_TYPE":
            case "TANH_TYPE":
            case "GELU_TYPE":
            case "SQRT_TYPE":
            case "RSQRT_TYPE":
            case "HARD_SWISH_TYPE":
            case "HARD_SIGMOID_TYPE":
            case "ABS_TYPE":
            case "SIN_TYPE":
            case "COS_TYPE":
                ret = new QInfoAdvMaxInOut(origJInOutQInfo);
                break;

            case "PRELU_TYPE":
                ret = new QInfoAdvPreluMaxInOut(origJInOutQInfo);
                break;

            // Both spellings of reduce-max are matched.
            case "REDUCE_MAX_TYPE":
            case "REDUCEMAX_TYPE":
                ret = new QInfoAdvInOut8bPreserving(origJInOutQInfo);
                break;

            // Two-operand arithmetic shares QInfoAdvBinary, while EQUAL uses the 8-bit binary
            // variant.
            case "ADD_TYPE":
            case "SUB_TYPE":
            case "MUL_TYPE":
            case "MIN_TYPE":
            case "MAX_TYPE":
            case "DIV_TYPE":
                ret = new QInfoAdvBinary(origJInOutQInfo);
                break;

            case "EQUAL":
                ret = new QInfoAdvBinary8b(origJInOutQInfo);
                break;

            case "PAD_TYPE":
                ret = new QInfoAdvPad(origJInOutQInfo);
                break;

            case "MAXPOOL_TYPE":
                ret = new QInfoAdvMaxPool(origJInOutQInfo);
                break;
            // Bilinear and nearest resize share one strategy.
            case "RESIZE_BILINEAR_TYPE":
            case "RESIZE_TYPE": // Resize nearest
                ret = new QInfoAdvResize(origJInOutQInfo);
                break;

            case "MATMUL_BIAS_TYPE":
                ret = new QInfoAdvFullyConnected(origJInOutQInfo);
                break;

            case "CONCAT_TYPE":
            case "STACK_TYPE":
                ret = new QInfoAdvConcat(origJInOutQInfo);
                break;

            case "BOX_DECODE_TYPE":
                ret = new QInfoAdvBoxDecode(origJInOutQInfo);
                break;
            case "MULTICLASS_NMS_TYPE":
                ret = new QInfoAdvNMS(origJInOutQInfo);
                break;
            case "MULTICLASS_NMS_OBB_TYPE":
                ret = new QInfoAdvNMSOBB(origJInOutQInfo);
                break;
            case "BATCH_NORM_TYPE":
                ret = new QInfoAdvBatchNorm(origJInOutQInfo);
                break;
            case "ARG_MAX_TYPE":
                ret = new QInfoAdvArgMax(origJInOutQInfo);
                break;
            case "LAYER_NORM_TYPE":
            case "GROUP_NORM_TYPE":
                ret = new QInfoAdvLayerNorm(origJInOutQInfo);
                break;
            case "TOPK_TYPE":
                ret = new QInfoAdvTopK(origJInOutQInfo);
                break;
            case "TOPK_GATHER_TYPE":
                ret = new QInfoAdvGather(origJInOutQInfo);
                break;
            case "UNSTACK_TYPE":
                ret = new QInfoAdvUnstack(origJInOutQInfo);
                break;
            case "CAST_TYPE":
                ret = new QInfoAdvCast(origJInOutQInfo);
                break;
            // Output, synced output and DEV_NULL layers are handled alike.
            case "OUTPUT_TYPE":
            case "OUTPUT_SYNC_TYPE":
            case "DEV_NULL":
                ret = new QInfoAdvOutput(origJInOutQInfo);
                break;

            // Any type not listed, including a misspelled label, falls back to QInfoAdvDoNothing
            // instead of failing, so a new layer type needs its own case here to get specific
            // handling.
            default:
                ret = new QInfoAdvDoNothing(origJInOutQInfo);
                break;
        }
        QInfoAdv qInfoAdv = ret;

        // Validation runs first. A result that reports invalid, such as a JInOutQInfoWithError
        // after setValid(false), is returned as it is, and the strategy's calcInOutQTypes is never
        // called.
        JInOutQInfo res = qInfoAdv.validateQinfo(flnDesc);
        if (!res.isValid()) {
            return res;
        }
        return qInfoAdv.calcInOutQTypes(flnDesc);
    }

    /**
     * Static setter: the new value is seen by every FlnAdvisor and by any other reader of the
     * field.
     */
    public static void setHwName(HwName hwName) {
        FlnAdvisor.hwName = hwName;
    }
}
