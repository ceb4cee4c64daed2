/*
 * Checks that FlnAdvisor turns a layer description into advised input and output q-infos, or
 * refuses it with error messages. Each case builds a layer with the Descs builder, as fln(type)
 * with .in(...) and .out(...) tensors, and runs a fresh advisor for a hardware name, CARACAL
 * unless given. advise asserts validity and renders the advice as "inputs | outputs" through qis.
 * refused asserts invalidity and returns the messages. The expected strings pin, per layer type,
 * which bit widths, signedness and multipliers are kept, widened or copied from the other side.
 */
package altair.dnn.convert;

import altair.dnn.convert.dspadvisor.flnadvisor.FlnAdvisor;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import org.junit.jupiter.api.Test;

import java.util.List;

import static altair.dnn.convert.Descs.fln;
import static altair.dnn.convert.Descs.qis;
import static altair.dnn.convert.Descs.t;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlnAdvisorTest {

    /**
     * Signed q-info with one multiplier; note the helper takes bits first while the JQinfo
     * constructor takes the multiplier first, and the expectations render it as "S<bits>
     * <multiplier>".
     */
    static JQinfo s(int nbits, double ml) {
        return new JQinfo(JQinfo.JQInfoType.SIGNED, ml, nbits);
    }

    /**
     * Unsigned counterpart, rendered with a U prefix, as the passthrough case shows with u(32,
     * 0.5) coming back as "U32 0.5".
     */
    static JQinfo u(int nbits, double ml) {
        return new JQinfo(JQinfo.JQInfoType.UNSIGNED, ml, nbits);
    }

    /** The q-info of a scratch output. */
    static JQinfo scratch() {
        // Two zero multipliers, zero bits and NA shape; advised scratch outputs appear as "S0 0.0
        // x2" in the expected strings.
        return new JQinfo(JQinfo.JQInfoType.SIGNED, new double[]{0, 0}, 0, 0, JQinfo.JQinfoShapeType.NA);
    }

    /**
     * Fixes the layout to H_W_C; as the tests use it, the type string names the layer on the other
     * side of the tensor, such as a CONST_* producer for an input or the consuming CONV_TYPE for a
     * const layer's output.
     */
    static JTensorDesc x(String layerType, JQinfo q, Integer... shape) {
        return t(layerType, JLayout.H_W_C, q, shape);
    }

    /**
     * Skips the validity check, so tests that inspect shape type or axis of the returned q-infos
     * use this directly.
     */
    static JInOutQInfo result(HwName hw, Descs d) {
        return new FlnAdvisor(hw).calcInOutQTypes(d.build());
    }

    /** The advised q-infos as "inputs | outputs". */
    static String advise(HwName hw, Descs d) {
        JInOutQInfo r = result(hw, d);
        // The error messages serve as the failure text, so an unexpected refusal shows its reason.
        assertTrue(r.isValid(), r.getErrorMessages().toString());
        // A layer without inputs or outputs leaves that side empty, giving " | S8 0.25" for a
        // const layer or "S16 0.5 | " for OUTPUT_TYPE.
        return qis(r.getInputs()) + " | " + qis(r.getOutputs());
    }

    static String advise(Descs d) {
        return advise(HwName.CARACAL, d);
    }

    static List<String> refused(Descs d) {
        JInOutQInfo r = result(HwName.CARACAL, d);
        assertFalse(r.isValid());
        return r.getErrorMessages();
    }

    /**
     * Default ifmap is a 16x16x64 tensor from an ordinary layer.
     */
    static Descs conv(String type, JQinfo ifmap) {
        return conv(type, x("X", ifmap, 16, 16, 64));
    }

    static Descs conv(String type, JTensorDesc ifmap) {
        // Filter 3x3x64x64 at S8 0.25, 64-entry bias at S32 0.125 and output S8 2.0, so only the
        // ifmap varies between callers.
        return fln(type).in(ifmap, x("CONST_FILTER_CONV_TYPE", s(8, 0.25), 3, 3, 64, 64), x("CONST_BIAS_TYPE", s(32, 0.125), 64))
                .out(x("Y", s(8, 2), 16, 16, 64));
    }

    @Test
    void convolutionsAndTheirConsts() {
        // On CARACAL a 4-bit ifmap is widened to S8, while LYNX on the next line keeps S4; filter,
        // bias and output pass unchanged on both.
        assertEquals("S8 0.5, S8 0.25, S32 0.125 | S8 2.0", advise(conv("CONV_TYPE", s(4, 0.5))));
        assertEquals("S4 0.5, S8 0.25, S32 0.125 | S8 2.0", advise(HwName.LYNX, conv("CONV_TYPE", s(4, 0.5))));
        assertEquals("S8 0.5, S8 0.25, S32 0.125 | S8 2.0", advise(conv("CONV_TRANSPOSE_TYPE", s(2, 0.5))));
        assertEquals("S8 0.5, S8 0.25, S32 0.125 | S8 2.0", advise(fln("MATMUL_BIAS_TYPE")
                .in(x("X", s(8, 0.5), 128), x("CONST_FILTER_MATMUL_TYPE", s(8, 0.25), 128, 64), x("CONST_BIAS_MATMUL_TYPE", s(32, 0.125), 64))
                .out(x("Y", s(8, 2), 64))));
        // Bias-free matmul takes two ordinary inputs and also advises the extra scratch output.
        assertEquals("S8 0.5, S8 0.25 | S8 2.0, S0 0.0 x2", advise(fln("MATMUL_TYPE")
                .in(x("X", s(8, 0.5), 10, 128), x("X", s(8, 0.25), 128, 64)).out(x("Y", s(8, 2), 10, 64), x("S", scratch(), 100))));

        // The const filter layer gets its output per axis on axis 3, and the "x64" matches that
        // axis's size of 64; the bias on the line after shows "x16" for a 16-entry bias.
        JInOutQInfo filter = result(HwName.CARACAL, fln("CONST_FILTER_CONV_TYPE").out(x("CONV_TYPE", s(8, 0.25), 3, 3, 64, 64)));
        assertEquals("S8 0.25 x64", qis(filter.getOutputs()));
        assertEquals(JQinfo.JQinfoShapeType.PER_AXIS, filter.getOutputs().get(0).getShapeType());
        assertEquals(3, filter.getOutputs().get(0).getAxis());
        assertEquals(" | S32 0.125 x16", advise(fln("CONST_BIAS_TYPE").out(x("CONV_TYPE", s(32, 0.125), 16))));
    }

    @Test
    void elementwisePoolingAndReductions() {
        // Sigmoid turns a U8 input into S16, whereas RELU on the next line keeps it U8.
        assertEquals("S16 0.5 | S16 2.0", advise(fln("SIGMOID_TYPE").in(x("X", u(8, 0.5), 8, 8, 32)).out(x("Y", s(16, 2), 8, 8, 32))));
        assertEquals("U8 0.5 | S8 2.0", advise(fln("RELU_TYPE").in(x("X", u(8, 0.5), 8, 8, 32)).out(x("Y", s(8, 2), 8, 8, 32))));
        assertEquals("S8 0.5 | S8 2.0", advise(fln("AVG_POOL_TYPE").in(x("X", s(8, 0.5), 8, 8, 32)).out(x("Y", s(8, 2), 4, 4, 32))));
        // An input fed from CONST_TYPE renders with a B prefix, here BS8.
        assertEquals("BS8 0.5 | S8 2.0", advise(fln("SOFTMAX_TYPE").in(x("CONST_TYPE", s(8, 0.5), 8, 8, 32)).out(x("Y", s(8, 2), 8, 8, 32))));
        // Max pooling gives the output the input's multiplier 0.5 instead of its own 2.0;
        // REDUCE_MAX below does the reverse and gives the input 2.0.
        assertEquals("S8 0.5 | S8 0.5", advise(fln("MAXPOOL_TYPE").in(x("X", s(8, 0.5), 8, 8, 32)).out(x("Y", s(8, 2), 4, 4, 32))));
        assertEquals("S8 2.0 | S8 2.0", advise(fln("REDUCE_MAX_TYPE").in(x("X", s(8, 0.5), 8, 8, 32)).out(x("Y", s(8, 2), 8, 8, 1))));
        assertEquals("S16 0.5 | S16 2.0", advise(fln("NORM_TYPE").in(x("X", s(8, 0.5), 8, 8, 32)).out(x("Y", s(8, 2), 8, 8, 1))));
        assertEquals("S16 0.5 | S16 2.0", advise(fln("EXP_TYPE").in(x("X", s(8, 0.5), 8, 8, 32)).out(x("Y", s(8, 2), 8, 8, 32))));
        // PRELU widens data input and output to 16 bits but leaves the const slope at S8.
        assertEquals("S16 0.5, S8 0.25 | S16 2.0", advise(fln("PRELU_TYPE")
                .in(x("X", s(8, 0.5), 8, 8, 32), x("CONST_TYPE", s(8, 0.25), 32)).out(x("Y", s(16, 2), 8, 8, 32))));
        // CAST keeps both sides exactly as given, even with differing widths.
        assertEquals("S8 0.5 | S16 2.0", advise(fln("CAST_TYPE").in(x("X", s(8, 0.5), 8, 8, 32)).out(x("Y", s(16, 2), 8, 8, 32))));
    }

    @Test
    void binaryOpsAndNormalization() {
        // ADD on CARACAL moves every tensor to S16, including the U8 input and U8 output; on LYNX
        // the DIV case instead narrows the S16 input to S8.
        assertEquals("S16 0.5, S16 0.25 | S16 2.0", advise(fln("ADD_TYPE")
                .in(x("X", s(16, 0.5), 8, 8, 32), x("X", u(8, 0.25), 8, 8, 32)).out(x("Y", u(8, 2), 8, 8, 32))));
        assertEquals("S16 0.5, S16 0.25 | S16 2.0", advise(fln("DIV_TYPE")
                .in(x("X", s(16, 0.5), 8, 8, 32), x("X", s(8, 0.25), 8, 8, 32)).out(x("Y", s(8, 2), 8, 8, 32))));
        assertEquals("S8 0.5, S8 0.25 | S8 2.0", advise(HwName.LYNX, fln("DIV_TYPE")
                .in(x("X", s(16, 0.5), 8, 8, 32), x("X", s(8, 0.25), 8, 8, 32)).out(x("Y", s(8, 2), 8, 8, 32))));
        // EQUAL keeps its U8 1.0 output as given.
        assertEquals("S8 0.5, S8 0.25 | U8 1.0", advise(fln("EQUAL")
                .in(x("X", s(8, 0.5), 8, 8, 32), x("X", s(8, 0.25), 8, 8, 32)).out(x("Y", u(8, 1), 8, 8, 32))));
        // A const feeding an add stays per-tensor, with no "xN" count, unlike the batch-norm const
        // below that shows "x32".
        assertEquals(" | S8 0.25", advise(fln("CONST_ADD_TYPE").out(x("ADD_TYPE", s(8, 0.25), 1, 1, 32))));

        // Batch norm raises the U8 data input and both consts to S16.
        assertEquals("S16 0.5, S16 0.25, S16 0.25 | S16 2.0", advise(fln("BATCH_NORM_TYPE")
                .in(x("X", u(8, 0.5), 8, 8, 32), x("CONST_BATCH_NORM_TYPE", s(16, 0.25), 32), x("CONST_BATCH_NORM_TYPE", s(16, 0.25), 32))
                .out(x("Y", s(16, 2), 8, 8, 32))));
        assertEquals(" | S8 0.25 x32", advise(fln("CONST_BATCH_NORM_TYPE").out(x("BATCH_NORM_TYPE", s(8, 0.25), 32))));
        // Layer norm leaves gamma at S8 and beta at S16 and adds the scratch output.
        assertEquals("S8 0.5, S8 0.25, S16 0.25 | S8 2.0, S0 0.0 x2", advise(fln("LAYER_NORM_TYPE")
                .in(x("X", s(8, 0.5), 64, 32), x("CONST_LAYER_NORM_GAMMA_TYPE", s(8, 0.25), 1, 32), x("CONST_LAYER_NORM_BETA_TYPE", s(16, 0.25), 1, 32))
                .out(x("Y", s(8, 2), 64, 32), x("S", scratch(), 100))));
        assertEquals(" | S16 0.25", advise(fln("CONST_LAYER_NORM_BETA_TYPE").out(x("LAYER_NORM_TYPE", s(16, 0.25), 1, 32))));
    }

    @Test
    void shapeOps() {
        // A const-fed slice input takes the output's width and multiplier, so S8 0.5 becomes BS16
        // 2.0.
        assertEquals("BS16 2.0 | S16 2.0", advise(fln("SLICE_TYPE").in(x("CONST_TYPE", s(8, 0.5), 8, 8, 64)).out(x("Y", s(16, 2), 8, 8, 32))));
        // IDENTITY copies the input q-info to the output, dropping the given S8 2.0; RESHAPE below
        // does the same.
        assertEquals("S16 0.5 | S16 0.5", advise(fln("IDENTITY_TYPE").in(x("X", s(16, 0.5), 8, 8, 64)).out(x("Y", s(8, 2), 8, 8, 64))));
        assertEquals("S8 0.5 | S8 0.5, S0 0.0 x2", advise(fln("RESHAPE_TYPE")
                .in(x("X", s(8, 0.5), 8, 8, 32)).out(x("Y", s(8, 2), 64, 32), x("S", scratch(), 100))));
        // CONCAT keeps the U8 1.0 output; the ordinary input becomes unsigned at its own 0.5, and
        // the const input takes the output's 1.0 in place of 0.001.
        assertEquals("U8 0.5, BU8 1.0 | U8 1.0", advise(fln("CONCAT_TYPE")
                .in(x("X", s(8, 0.5), 8, 8, 32), x("CONST_TYPE", s(8, 0.001), 8, 8, 16)).out(x("Y", u(8, 1), 8, 8, 48))));
        // The second stacked input's multiplier 4 is replaced by the output's 1.0, while the first
        // keeps 0.5.
        assertEquals("S16 0.5, S16 1.0 | S16 1.0", advise(fln("STACK_TYPE")
                .in(x("X", s(16, 0.5), 8, 32), x("X", s(16, 4), 8, 32)).out(x("Y", s(16, 1), 2, 8, 32))));
        assertEquals("S16 0.5 | S16 1.0, S16 2.0", advise(fln("UNSTACK_TYPE")
                .in(x("X", s(8, 0.5), 2, 8, 32)).out(x("Y", s(8, 1), 8, 32), x("Y", s(16, 2), 8, 32))));
        // PAD widens U8 to S16 and copies the input multiplier 0.5 onto the output.
        assertEquals("S16 0.5 | S16 0.5, S0 0.0 x2", advise(fln("PAD_TYPE")
                .in(x("X", u(8, 0.5), 8, 8, 32)).out(x("Y", s(16, 2), 10, 10, 32), x("S", scratch(), 100))));
        assertEquals("S8 0.5 | S8 2.0, S0 0.0 x2", advise(fln("RESIZE_BILINEAR_TYPE")
                .in(x("X", s(8, 0.5), 8, 8, 32)).out(x("Y", s(8, 2), 16, 16, 32), x("S", scratch(), 100))));
    }

    @Test
    void detectionAndGraphEnds() {
        assertEquals("S8 0.5, S16 0.25 | S16 2.0", advise(fln("BOX_DECODE_TYPE")
                .in(x("X", u(8, 0.5), 100, 4), x("CONST_ANCHORS_BOX_DECODE_TYPE", s(16, 0.25), 100, 4)).out(x("Y", s(16, 2), 100, 4))));
        // The class, index and count outputs get a multiplier of 2 to the power bits minus one:
        // 32768 for 16 bits and 2147483648 for 32 bits.
        assertEquals("S16 0.5, U8 1.0 | S16 2.0, U8 1.0, S16 32768.0, S32 2.147483648E9, S16 32768.0, S0 0.0 x2", advise(fln("MULTICLASS_NMS_TYPE")
                .in(x("X", s(16, 0.5), 100, 4), x("X", u(8, 1), 100, 10))
                .out(x("B", s(16, 2), 20, 4), x("S", u(8, 1), 20), x("C", s(16, 1), 20), x("I", s(32, 1), 20), x("N", s(16, 1), 1), x("SC", scratch(), 1000))));
        // The oriented variant keeps the angle input at S16 0.25 and the angle output at S16 4.0.
        assertEquals("S16 0.5, U8 1.0, S16 0.25 | S16 2.0, U8 1.0, S16 32768.0, S16 4.0, S16 32768.0, S0 0.0 x2", advise(fln("MULTICLASS_NMS_OBB_TYPE")
                .in(x("X", s(16, 0.5), 100, 4), x("X", u(8, 1), 100, 10), x("A", s(16, 0.25), 100, 1))
                .out(x("B", s(16, 2), 20, 4), x("S", u(8, 1), 20), x("C", s(16, 1), 20), x("A", s(16, 4), 20), x("N", s(16, 1), 1), x("SC", scratch(), 1000))));
        // A 16-bit index output is widened to S32 with multiplier 2147483648.
        assertEquals("U8 0.5 | U8 0.5, S32 2.147483648E9", advise(fln("TOPK_TYPE")
                .in(x("X", u(8, 0.5), 1000)).out(x("V", u(8, 0.5), 100), x("I", s(16, 1), 100))));
        // The gather's data input takes the output's S16 2.0, and its index input gets the same
        // S32 form as TOPK's index output.
        assertEquals("S16 2.0, S32 2.147483648E9 | S16 2.0", advise(fln("TOPK_GATHER_TYPE")
                .in(x("X", s(8, 0.5), 1000, 4), x("I", s(16, 1), 100)).out(x("Y", s(16, 2), 100, 4))));
        // The argmax output follows the same pattern, S16 with 32768.
        assertEquals("S8 0.5 | S16 32768.0", advise(fln("ARG_MAX_TYPE").in(x("X", s(8, 0.5), 8, 8, 32)).out(x("Y", s(16, 1), 8, 8))));
        assertEquals(" | U8 0.5", advise(fln("PLACEHOLDER_TYPE").out(x("Y", u(8, 0.5), 8, 8, 3))));
        assertEquals("S16 0.5 | ", advise(fln("OUTPUT_TYPE").in(x("X", s(16, 0.5), 8, 8, 3))));
    }

    @Test
    void validationRefusesWhatTheLayerCannotTake() {
        // Each refused layer yields exactly one message, and the flnID part reads "fln" in all of
        // them.
        assertEquals(List.of("layer: ADD_TYPE with flnID: fln: input 0 does not support 16 bit unsigned"), refused(fln("ADD_TYPE")
                .in(x("X", u(16, 0.5), 8, 8, 3), x("X", s(8, 0.5), 8, 8, 3)).out(x("Y", s(8, 0.5), 8, 8, 3))));
        assertEquals(List.of("layer: OUTPUT_TYPE with flnID: fln: input 0 does not support 16 bit unsigned"),
                refused(fln("OUTPUT_TYPE").in(x("X", u(16, 0.5), 8, 8, 3))));
        assertEquals(List.of("layer: SOFTMAX_TYPE with flnID: fln: output 0 does not support 32 bit unsigned"), refused(fln("SOFTMAX_TYPE")
                .in(x("X", s(8, 0.5), 8, 8, 3)).out(x("Y", u(32, 0.5), 8, 8, 3))));
        // SOFTMAX refuses a 16-bit input, though it accepts 8 bits above.
        assertEquals(List.of("layer: SOFTMAX_TYPE with flnID: fln: input number 0 not support 16 number of bits"), refused(fln("SOFTMAX_TYPE")
                .in(x("X", s(16, 0.5), 8, 8, 3)).out(x("Y", s(8, 0.5), 8, 8, 3))));
        assertEquals(List.of("layer: RELU_TYPE with flnID: fln: input number 0 not support 32 number of bits"), refused(fln("RELU_TYPE")
                .in(x("X", s(32, 0.5), 8, 8, 3)).out(x("Y", s(8, 0.5), 8, 8, 3))));
        // A 16-bit conv bias is refused where 32 bits is accepted.
        assertEquals(List.of("layer: CONV_TYPE with flnID: fln: input number 2 not support 16 number of bits"), refused(fln("CONV_TYPE")
                .in(x("X", s(8, 0.5), 16, 16, 64), x("CONST_FILTER_CONV_TYPE", s(8, 0.25), 3, 3, 64, 64), x("CONST_BIAS_TYPE", s(16, 0.125), 64))
                .out(x("Y", s(8, 2), 16, 16, 64))));
        // The conv ifmap may not come from a const layer.
        assertEquals(List.of("layer: CONV_TYPE with flnID: fln: input number 0 does not support const as input"),
                refused(conv("CONV_TYPE", x("CONST_TYPE", s(8, 0.5), 16, 16, 64))));
        // The second batch-norm input must come from a const layer; an ordinary one is refused.
        assertEquals(List.of("layer: BATCH_NORM_TYPE with flnID: fln: input number 1 not supported as input, change to const"), refused(fln("BATCH_NORM_TYPE")
                .in(x("X", s(8, 0.5), 8, 8, 32), x("X", s(8, 0.25), 32), x("CONST_BATCH_NORM_TYPE", s(8, 0.25), 32)).out(x("Y", s(8, 2), 8, 8, 32))));
    }

    @Test
    void unknownTypePassesItsQInfosThrough() {
        // An unknown layer type returns both sides unchanged, even 32-bit unsigned.
        assertEquals("U32 0.5 | S32 0.25", advise(fln("FOO_TYPE").in(x("X", u(32, 0.5), 8, 8, 3)).out(x("Y", s(32, 0.25), 8, 8, 3))));
    }
}
