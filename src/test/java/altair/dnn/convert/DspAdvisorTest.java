/*
 * Checks DspAdvisor on the CARACAL target one layer type at a time: each test builds a
 * single-layer description with Descs, runs the advisor, and compares the formatted input chains
 * and output serializations with memory against fixed strings. advise() asserts that the result is
 * valid, so an unexpected rejection fails with the advisor's own message. The last three tests
 * call the advisor directly, to check that a failing handler yields an invalid result with dummy
 * values and that more than one significant type throws.
 */
package altair.dnn.convert;

import altair.dnn.convert.memcalc.DspAdvisor;
import altair.dnn.convert.memcalc.alloctypes.Reshape;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.layers.JAxesLayer;
import altair.dnn.convert.memcalc.api.layers.JAxisLayer;
import altair.dnn.convert.memcalc.api.layers.JConstLayer;
import altair.dnn.convert.memcalc.api.layers.JConv2DTransposeLayer;
import altair.dnn.convert.memcalc.api.layers.JConvLayer;
import altair.dnn.convert.memcalc.api.layers.JLayerNormLayer;
import altair.dnn.convert.memcalc.api.layers.JResizeBilinearLayer;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import static altair.dnn.convert.Descs.fln;
import static altair.dnn.convert.Descs.in;
import static altair.dnn.convert.Descs.out;
import static altair.dnn.convert.Descs.q;
import static altair.dnn.convert.Descs.t;
import static altair.dnn.convert.Descs.win;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DspAdvisorTest {

    /** An 8-bit H_W_C tensor in identity order, simd on its last axis. */
    static JTensorDesc t8(String layerType, Integer... shape) {
        return t(layerType, JLayout.H_W_C, q(8), shape);
    }

    /**
     * Same as t8 but with a 16-bit signed q-info, which changes the expected sizes; for example,
     * 8x8x32 gives 4096 dynamic bytes instead of 2048.
     */
    static JTensorDesc t16(String layerType, Integer... shape) {
        return t(layerType, JLayout.H_W_C, q(16), shape);
    }

    /**
     * Lets a test hand the advisor a non-default serialization; the same pad list serves as both
     * pre and post pads, and List.of(0, 0, 0) changes only the order or simd axis.
     */
    static JTensorDesc padded(String layerType, List<Integer> order, int simd, List<Integer> pads, Integer... shape) {
        return t(layerType, JLayout.H_W_C, q(8), new JSerializationInfo(order, pads, pads, simd), shape);
    }

    /**
     * The failure text is the advisor's message, so a rejected description shows why it was
     * rejected.
     */
    static JInOutTensorInfos advise(Descs d) {
        JInOutTensorInfos r = new DspAdvisor(HwName.CARACAL).calcInOutTensorInfos(d.build());
        assertTrue(r.isValid(), r.getMessage());
        return r;
    }

    /**
     * A 3x3 window with stride 1 and pad 1; groups and both dilations are the parameters the tests
     * vary.
     */
    static JConvLayer conv(int groups, int dilationH, int dilationW) {
        return new JConvLayer("layer", "CONV_TYPE", win(3, 1, 1), groups, dilationH, dilationW);
    }

    /**
     * The window passed to the description is the layer's own, so both agree. The filter is 3x3x64
     * by co, the bias has co entries, and a second 1-D output of 1000 elements follows the main
     * 16x16 output.
     */
    static Descs conv64To(int co, JConvLayer layer) {
        return fln("CONV_TYPE").layer(layer).window(layer.getWindow())
                .in(t8("X", 16, 16, 64), t8("CONST_FILTER_CONV_TYPE", 3, 3, 64, co), t8("CONST_BIAS_TYPE", co))
                .out(t8("Y", 16, 16, co), t8("S", 1000));
    }

    /**
     * Reducing over the spatial axes keeps identity order with simd on the channels, while
     * reducing over axis 2 expects that axis moved to the front as simd axis; the 1x1x32 output
     * needs 32 dynamic bytes, one per element.
     */
    @Test
    void reduceSumFollowsItsAxes() {
        Descs spatial = fln("REDUCE_SUM_TYPE").layer(new JAxesLayer("layer", "REDUCE_SUM_TYPE", List.of(0, 1)))
                .in(t8("X", 8, 8, 32)).out(t8("Y", 1, 1, 32));
        JInOutTensorInfos r = advise(spatial);
        assertEquals("[0, 1, 2]/2", in(r, 0));
        assertEquals("[0, 1, 2]/2 32+0", out(r, 0));

        Descs channels = fln("REDUCE_SUM_TYPE").layer(new JAxesLayer("layer", "REDUCE_SUM_TYPE", List.of(2)))
                .in(t8("X", 8, 8, 32)).out(t8("Y", 8, 8, 1));
        r = advise(channels);
        assertEquals("[2, 0, 1]/0", in(r, 0));
        assertEquals("[2, 0, 1]/0 256+0", out(r, 0));
    }

    /**
     * With stride 1, the main output is expected reordered to [1, 0, 2] with simd axis 1, and the
     * second output to need 65536 dynamic bytes; stride 2 keeps identity order and drops that to
     * 1024 with no static part.
     */
    @Test
    void convWindowDecidesTheSmallChannelScratch() {
        JInOutTensorInfos r = advise(conv64To(16, conv(1, 1, 1)));
        assertEquals("[0, 1, 2]/2", in(r, 0));
        assertEquals("[0, 1, 2, 3]/2", in(r, 1));
        assertEquals("[1, 0, 2]/1 8192+64", out(r, 0));
        assertEquals("[0]/0 65536+32", out(r, 1));

        JConvLayer strided = new JConvLayer("layer", "CONV_TYPE", win(3, 2, 1), 1, 1, 1);
        r = advise(conv64To(16, strided));
        assertEquals("[0, 1, 2]/2 8192+64", out(r, 0));
        assertEquals("[0]/0 1024+0", out(r, 1));
    }

    /**
     * A placeholder has no inputs, and its output is expected with one post pad on axis 0; at an
     * OUTPUT_TYPE layer, the input chain ends in a serialization with no simd axis.
     */
    @Test
    void graphEnds() {
        JInOutTensorInfos r = advise(fln("PLACEHOLDER_TYPE").out(t8("CONV_TYPE", 7, 8, 3)));
        assertEquals(0, r.getInTensorInfos().size());
        assertEquals("[1, 0, 2]/1 pre[0, 0, 0] post[1, 0, 0] 768+0", out(r, 0));

        r = advise(fln("OUTPUT_TYPE").in(t8("X", 8, 8, 32)));
        assertEquals("[0, 1, 2]/0 -> [0, 1, 2]/-", in(r, 0));

        r = advise(fln("OUTPUT_PREP_TYPE").in(t8("X", 8, 8, 3)).out(t8("Y", 8, 8, 3)));
        assertEquals("[0, 1, 2]/2 8192+32", out(r, 0));
        // 65 elements of 4 bits need 33 bytes, so two 32-byte granules
        r = advise(fln("OUTPUT_PREP_TYPE").in(t("X", JLayout.H_W_C, q(4), 65)).out(t("Y", JLayout.H_W_C, q(4), 65)));
        assertEquals("[0]/0 64+32", out(r, 0));

        // DEV_NULL leaves the given [2, 0, 1]/0 input as it is, in a single-step chain.
        r = advise(fln("DEV_NULL").in(padded("X", List.of(2, 0, 1), 0, List.of(0, 0, 0), 8, 8, 32)).out(t8("Y", 8, 8, 32)));
        assertEquals("[2, 0, 1]/0", in(r, 0));
    }

    /**
     * Covers a first convolution, a grouped one with the small output listed first, dynamic-filter
     * variants and a transposed convolution.
     */
    @Test
    void convolutions() {
        // Order [1, 0, 2] with simd axis 1 and no pads, the same serialization as the placeholder
        // output in graphEnds without its pad.
        JSerializationInfo firstConvSer = new JSerializationInfo(List.of(1, 0, 2), 1);
        JInOutTensorInfos r = advise(fln("FIRST_CONV_TYPE").layer(conv(1, 1, 1)).window(win(3, 1, 1))
                .in(t("X", JLayout.H_W_C, q(8), firstConvSer, 16, 16, 3), t8("CONST_FILTER_FIRST_CONV_TYPE", 3, 3, 3, 64), t8("CONST_BIAS_TYPE", 64))
                .out(t8("Y", 16, 16, 64)));
        // The first-conv input is expected to pass through four steps, gaining a pad of 1 on axis
        // 0 first and on axis 1 later, and to end back in its own order with simd axis 1.
        assertEquals("[1, 0, 2]/1 pre[1, 0, 0] post[1, 0, 0] -> [0, 2, 1]/0 pre[1, 0, 0] post[1, 0, 0]"
                + " -> [0, 2, 1]/0 pre[1, 1, 0] post[1, 1, 0] -> [1, 0, 2]/1 pre[1, 1, 0] post[1, 1, 0]", in(r, 0));
        assertEquals("[0, 1, 2]/2 16384+128", out(r, 0));

        // Outputs are indexed in the order given, so out(r, 0) here is the 1000-element tensor.
        r = advise(fln("CONV_TYPE").layer(conv(64, 1, 1)).window(win(3, 1, 1))
                .in(t8("X", 16, 16, 64), t8("CONST_FILTER_DW_CONV", 3, 3, 1, 64), t8("CONST_BIAS_TYPE", 64))
                .out(t8("S", 1000), t8("Y", 16, 16, 64)));
        assertEquals("[0]/0 8256+32", out(r, 0));
        assertEquals("[0, 1, 2]/2 16384+128", out(r, 1));

        r = advise(fln("CONV_TYPE").layer(conv(1, 1, 1)).window(win(3, 1, 1))
                .in(t8("X", 16, 16, 64), t8("CONST_FILTER_CONVDYN_TYPE", 3, 3, 64, 64), t8("CONST_BIAS_TYPE", 64))
                .out(t8("Y", 16, 16, 64), t8("S", 1000)));
        assertEquals("[0]/0 102464+32", out(r, 1));
        r = advise(fln("CONV_TYPE").layer(conv(1, 1, 1)).window(win(3, 1, 1))
                .in(t("X", JLayout.H_W_C, q(8), firstConvSer, 16, 16, 3), t8("CONST_FILTER_CONVDYN_TYPE", 3, 3, 3, 64), t8("CONST_BIAS_TYPE", 64))
                .out(t8("Y", 16, 16, 64), t8("S", 1000)));
        // With a CONVDYN filter, the same [1, 0, 2] input is expected to be brought to identity
        // order instead.
        assertEquals("[0, 1, 2]/2", in(r, 0));
        assertEquals("[0]/0 84032+32", out(r, 1));

        r = advise(fln("CONV_TRANSPOSE_TYPE").layer(new JConv2DTransposeLayer("layer", "CONV_TRANSPOSE_TYPE", win(3, 2, 1), 2, 2))
                .window(win(3, 2, 1))
                .in(t8("X", 8, 8, 32), t8("CONST_FILTER_CONV_TYPE", 3, 3, 32, 16), t8("CONST_BIAS_TYPE", 16))
                .out(t8("Y", 16, 16, 16)));
        assertEquals("[0, 1, 2]/2 8192+192", out(r, 0));
    }

    /**
     * The activation's NONE layout does not stop the filter from getting its usual [0, 1, 2, 3]/2
     * serialization.
     */
    @Test
    void groupConvReadsTheFiltersOwnLayout() {
        JInOutTensorInfos r = advise(fln("CONV_TYPE").layer(conv(64, 1, 1)).window(win(3, 1, 1))
                .in(t("X", JLayout.NONE, q(8), 16, 16, 64), t8("CONST_FILTER_DW_CONV", 3, 3, 1, 64), t8("CONST_BIAS_TYPE", 64))
                .out(t8("S", 1000), t8("Y", 16, 16, 64)));
        assertEquals("[0, 1, 2, 3]/2", in(r, 1));
    }

    /**
     * Constant producers get static memory only, and the JConstLayer's target decides the size:
     * the same 3x3x64x64 filter for a plain convolution takes 36864 bytes, one per element.
     */
    @Test
    void weightsAndBiases() {
        JConstLayer convTarget = new JConstLayer("layer", "CONST_FILTER_CONV_TYPE", List.of(conv(1, 1, 1)));
        JInOutTensorInfos r = advise(fln("CONST_FILTER_CONV_TYPE").layer(convTarget).out(t8("CONV_TYPE", 3, 3, 64, 64)));
        assertEquals("[0, 1, 2, 3]/2 0+36864", out(r, 0));
        r = advise(fln("CONST_FILTER_FIRST_CONV_TYPE").layer(convTarget).out(t8("CONV_TYPE", 3, 3, 3, 64)));
        assertEquals("[0, 1, 2, 3]/2 0+18432", out(r, 0));
        JConstLayer transposeTarget = new JConstLayer("layer", "CONST_FILTER_CONV_TYPE",
                List.of(new JConv2DTransposeLayer("c", "CONV_TRANSPOSE_TYPE", win(3, 2, 1), 2, 2)));
        r = advise(fln("CONST_FILTER_CONV_TYPE").layer(transposeTarget).out(t8("CONV_TRANSPOSE_TYPE", 3, 3, 32, 16)));
        assertEquals("[0, 1, 2, 3]/2 0+9216", out(r, 0));

        assertEquals("[0, 1, 2, 3]/2 0+1024", out(advise(fln("CONST_FILTER_DW_CONV").out(t8("CONV_TYPE", 3, 3, 1, 64))), 0));
        assertEquals("[0, 1, 2, 3]/2 0+4096", out(advise(fln("CONST_FILTER_CONV_GROUP_TYPE").out(t8("CONV_TYPE", 3, 3, 4, 64))), 0));
        // Unlike the CONST_ producers, PREP_CONV_GROUP_TYPE has an input, and its output is
        // expected in dynamic memory.
        r = advise(fln("PREP_CONV_GROUP_TYPE").in(t8("CONST_TYPE", 3, 3, 4, 64)).out(t8("CONV_TYPE", 3, 3, 4, 64)));
        assertEquals("[0, 1, 2, 3]/2 24576+256", out(r, 0));

        // Biases of 64 entries take 256 static bytes for all three consumer types.
        assertEquals("[0]/0 0+256", out(advise(fln("CONST_BIAS_TYPE").out(t8("CONV_TYPE", 64))), 0));
        assertEquals("[0]/0 0+256", out(advise(fln("CONST_BIAS_TYPE").out(t8("MATMUL_TYPE", 64))), 0));
        assertEquals("[0]/0 0+256", out(advise(fln("CONST_BIAS_MATMUL_TYPE").out(t8("MATMUL_BIAS_TYPE", 64))), 0));
        assertEquals("[0, 1]/0 0+8256", out(advise(fln("CONST_FILTER_MATMUL_TYPE").out(t8("MATMUL_BIAS_TYPE", 128, 64))), 0));
    }

    /**
     * The fully connected case keeps 1-D and 2-D identity orders with simd 0; for MATMUL, the
     * second input is expected to gain a post pad of 24 on axis 1, taking its 40 columns to 64.
     */
    @Test
    void fullyConnectedAndMatrixMultiply() {
        JInOutTensorInfos r = advise(fln("MATMUL_BIAS_TYPE")
                .in(t8("X", 128), t8("CONST_FILTER_MATMUL_TYPE", 128, 64), t8("CONST_BIAS_MATMUL_TYPE", 64)).out(t8("Y", 64)));
        assertEquals("[0]/0", in(r, 0));
        assertEquals("[0, 1]/0", in(r, 1));
        assertEquals("[0]/0 64+256", out(r, 0));

        r = advise(fln("MATMUL_TYPE").in(t8("X", 10, 128), t8("X", 128, 40)).out(t8("Y", 10, 40), t8("S", 100)));
        assertEquals("[0, 1]/1", in(r, 0));
        assertEquals("[0, 1]/0 -> [0, 1]/0 pre[0, 0] post[0, 24]", in(r, 1));
        assertEquals("[0, 1]/1 640+256", out(r, 0));
        assertEquals("[0]/0 128+32", out(r, 1));
    }

    /**
     * Output dynamic size tracks elements times bytes: 8x8x32 is 2048 at 8 bits and 4096 at 16
     * bits. The static part differs by type and, for PRELU, by bit width.
     */
    @Test
    void elementwise() {
        assertEquals("[0, 1, 2]/2 2048+0", out(advise(fln("RELU_TYPE").in(t8("X", 8, 8, 32)).out(t8("Y", 8, 8, 32))), 0));
        assertEquals("[0, 1, 2]/2 2048+576", out(advise(fln("SIGMOID_TYPE").in(t8("X", 8, 8, 32)).out(t8("Y", 8, 8, 32))), 0));
        assertEquals("[0, 1, 2]/2 4096+1024", out(advise(fln("EXP_TYPE").in(t16("X", 8, 8, 32)).out(t16("Y", 8, 8, 32))), 0));
        JInOutTensorInfos prelu8 = advise(fln("PRELU_TYPE").in(t8("X", 8, 8, 32), t8("CONST_TYPE", 32)).out(t8("Y", 8, 8, 32)));
        JInOutTensorInfos prelu16 = advise(fln("PRELU_TYPE").in(t16("X", 8, 8, 32), t16("CONST_TYPE", 32)).out(t16("Y", 8, 8, 32)));
        assertEquals("[0, 1, 2]/2 2048+0", out(prelu8, 0));
        assertEquals("[0, 1, 2]/2 4096+576", out(prelu16, 0));

        // The padded CAST input is expected as a single unpadded step, and the 16-bit output
        // doubles the dynamic size.
        JInOutTensorInfos r = advise(fln("CAST_TYPE").in(padded("X", List.of(0, 1, 2), 2, List.of(0, 1, 0), 8, 8, 32)).out(t16("Y", 8, 8, 32)));
        assertEquals("[0, 1, 2]/2", in(r, 0));
        assertEquals("[0, 1, 2]/2 4096+0", out(r, 0));
        // IDENTITY_TYPE carries the input's [2, 0, 1]/0 order to its output.
        r = advise(fln("IDENTITY_TYPE").in(padded("X", List.of(2, 0, 1), 0, List.of(0, 0, 0), 8, 8, 32)).out(t8("Y", 8, 8, 32)));
        assertEquals("[2, 0, 1]/0 8192+0", out(r, 0));
        assertEquals("[0, 1, 2]/2 4096+0", out(advise(fln("QUANTIZATION_TYPE").in(t8("X", 8, 8, 32)).out(t16("Y", 8, 8, 32))), 0));
        // An unknown type still yields a valid result and leaves the input serialization
        // unchanged.
        r = advise(fln("UNKNOWN_TYPE").in(padded("X", List.of(2, 0, 1), 0, List.of(0, 0, 0), 8, 8, 32)).out(t8("Y", 8, 8, 32)));
        assertEquals("[2, 0, 1]/0", in(r, 0));
    }

    /**
     * n multipliers, all 1.0, at 8 bits with PER_AXIS shape, so qi() would show it with an " xn"
     * suffix.
     */
    static JQinfo perAxis(int n) {
        double[] mls = new double[n];
        Arrays.fill(mls, 1.0);
        return new JQinfo(JQinfo.JQInfoType.SIGNED, mls, 8, 2, JQinfo.JQinfoShapeType.PER_AXIS);
    }

    /**
     * In the five-dimensional MAX, axes 1 and 3, where the second input has size 1, lead the
     * expected order. A per-axis constant raises MUL's static part to 64, and a SUB input with
     * simd axis 0 is expected to move to simd axis 2.
     */
    @Test
    void binaryOps() {
        JInOutTensorInfos r = advise(fln("ADD_TYPE").in(t8("X", 8, 8, 32), t8("X", 1, 1, 32)).out(t8("Y", 8, 8, 32)));
        assertEquals("[0, 1, 2]/2", in(r, 1));
        assertEquals("[0, 1, 2]/2 2048+32", out(r, 0));
        r = advise(fln("MAX_TYPE").in(t8("X", 2, 8, 8, 4, 32), t8("X", 2, 1, 8, 1, 32)).out(t8("Y", 2, 8, 8, 4, 32)));
        assertEquals("[1, 3, 0, 2, 4]/4", in(r, 0));
        assertEquals("[1, 3, 0, 2, 4]/4 16384+32", out(r, 0));
        r = advise(fln("MUL_TYPE").in(t8("X", 8, 8, 32), t("CONST_MUL_TYPE", JLayout.H_W_C, perAxis(32), 1, 1, 32)).out(t8("Y", 8, 8, 32)));
        assertEquals("[0, 1, 2]/2 2048+64", out(r, 0));
        r = advise(fln("SUB_TYPE").in(padded("X", List.of(0, 1, 2), 0, List.of(0, 0, 0), 8, 8, 32), t8("CONST_SUB_TYPE", 1, 1, 1)).out(t8("Y", 8, 8, 32)));
        assertEquals("[0, 1, 2]/2", in(r, 0));
        assertEquals("[0, 1, 2]/2 2048+32", out(r, 0));
        assertEquals("[0, 1, 2]/2 2048+544", out(advise(fln("DIV_TYPE").in(t8("X", 8, 8, 32), t8("X", 8, 8, 32)).out(t8("Y", 8, 8, 32))), 0));
        assertEquals("[0, 1, 2]/2 2048+32", out(advise(fln("EQUAL").in(t8("X", 8, 8, 32), t8("X", 8, 8, 32)).out(t8("Y", 8, 8, 32))), 0));

        // Constant operands of binary ops are expected in order [2, 0, 1] with simd axis 2.
        assertEquals("[2, 0, 1]/2 0+64", out(advise(fln("CONST_ADD_TYPE").out(t8("ADD_TYPE", 1, 1, 32))), 0));
        assertEquals("[2, 0, 1]/2 0+64", out(advise(fln("CONST_TYPE").out(t8("MUL_TYPE", 1, 1, 32))), 0));
    }

    /**
     * Batch norm on an identity input expects simd moved to axis 0 and 8192 dynamic bytes, for
     * 4-bit data as well as for 8-bit.
     */
    @Test
    void normalization() {
        JInOutTensorInfos r = advise(fln("BATCH_NORM_TYPE")
                .in(t8("X", 8, 8, 32), t8("CONST_BATCH_NORM_TYPE", 32), t8("CONST_BATCH_NORM_TYPE", 32)).out(t8("Y", 8, 8, 32)));
        assertEquals("[0, 1, 2]/0", in(r, 0));
        assertEquals("[0, 1, 2]/0 8192+96", out(r, 0));
        r = advise(fln("BATCH_NORM_TYPE").in(t("X", JLayout.H_W_C, q(4), 8, 8, 32), t("CONST_BATCH_NORM_TYPE", JLayout.H_W_C, q(4), 32),
                t("CONST_BATCH_NORM_TYPE", JLayout.H_W_C, q(4), 32)).out(t("Y", JLayout.H_W_C, q(4), 8, 8, 32)));
        assertEquals("[0, 1, 2]/0 8192+96", out(r, 0));
        // gamma sizes the three buffers, all ones or not, wherever it stands among the inputs
        for (Integer c : List.of(1, 32)) {
            r = advise(fln("BATCH_NORM_TYPE").in(t8("CONST_BATCH_NORM_TYPE", 1, 1, c), t8("X", 8, 8, 32), t8("CONST_BATCH_NORM_TYPE", 1, 1, c))
                    .out(t8("Y", 8, 8, 32)));
            assertEquals("[0, 1, 2]/2 2048+96", out(r, 0));
        }
        assertEquals("[0, 1, 2]/2 0+32", out(advise(fln("CONST_BATCH_NORM_TYPE").out(t8("BATCH_NORM_TYPE", 1, 1, 32))), 0));

        // Layer norm keeps the [0, 1] input order but expects output simd on axis 1 and a second
        // output of 16384 dynamic bytes.
        r = advise(fln("LAYER_NORM_TYPE").layer(new JLayerNormLayer("layer", "LAYER_NORM_TYPE", 1))
                .in(t8("X", 64, 32), t8("CONST_LAYER_NORM_GAMMA_TYPE", 1, 32), t8("CONST_LAYER_NORM_BETA_TYPE", 1, 32))
                .out(t8("Y", 64, 32), t8("S", 100)));
        assertEquals("[0, 1]/0", in(r, 0));
        assertEquals("[0, 1]/1 2048+512", out(r, 0));
        assertEquals("[0]/0 16384+32", out(r, 1));
        r = advise(fln("GROUP_NORM_TYPE").layer(new JLayerNormLayer("layer", "GROUP_NORM_TYPE", 4))
                .in(t8("X", 8, 8, 32), t8("CONST_GROUP_NORM_GAMMA_TYPE", 32), t8("CONST_GROUP_NORM_BETA_TYPE", 32))
                .out(t8("Y", 8, 8, 32), t8("S", 100)));
        assertEquals("[0, 1, 2]/0 2048+544", out(r, 0));
        assertEquals("[0]/0 32768+32", out(r, 1));

        // For both layer and group norm, the beta constant takes twice the static bytes of the
        // gamma constant, 128 against 64.
        assertEquals("[0, 1]/1 0+128", out(advise(fln("CONST_LAYER_NORM_BETA_TYPE").out(t8("LAYER_NORM_TYPE", 1, 32))), 0));
        assertEquals("[0, 1]/1 0+64", out(advise(fln("CONST_LAYER_NORM_GAMMA_TYPE").out(t8("LAYER_NORM_TYPE", 1, 32))), 0));
        assertEquals("[0, 1]/1 0+128", out(advise(fln("CONST_TYPE").out(t8("GROUP_NORM_TYPE", 1, 32))), 0));
        assertEquals("[0]/0 0+128", out(advise(fln("CONST_GROUP_NORM_BETA_TYPE").out(t8("GROUP_NORM_TYPE", 32))), 0));
        assertEquals("[0]/0 0+64", out(advise(fln("CONST_GROUP_NORM_GAMMA_TYPE").out(t8("GROUP_NORM_TYPE", 32))), 0));
    }

    /**
     * Reshaping 8x8x32 to 64x32 expects input order [2, 1, 0] and output [1, 0]/1 with 2048
     * dynamic bytes.
     */
    @Test
    void shapeAndLayout() {
        JInOutTensorInfos r = advise(fln("RESHAPE_TYPE").in(t8("X", 8, 8, 32)).out(t8("Y", 64, 32), t8("S", 100)));
        assertEquals("[2, 1, 0]/2", in(r, 0));
        assertEquals("[1, 0]/1 2048+0", out(r, 0));
        assertEquals("[0]/0 32+32", out(r, 1));
        // One Reshape instance is called twice and only its second result is checked, so that
        // expectation, with 32 static bytes, holds for a handler that has already served another
        // description.
        Reshape reshape = new Reshape();
        reshape.calcInOutTensorInfos(fln("RESHAPE_TYPE").in(t8("X", 1, 8, 32)).out(t8("Y", 8, 32), t8("S", 100)).build());
        r = reshape.calcInOutTensorInfos(fln("RESHAPE_TYPE").in(t8("X", 8, 8, 32)).out(t8("Y", 32, 64), t8("S", 100)).build());
        assertEquals("[1, 0]/1 2048+32", out(r, 0));
        assertEquals("[0, 1]/1 256+0", out(advise(fln("SQUEEZE_TYPE").in(t8("X", 1, 8, 32)).out(t8("Y", 8, 32))), 0));
        // Axes set through Descs.axes reach the description; the transpose input is expected in
        // order [1, 0, 2] and the output in identity order.
        r = advise(fln("TRANSPOSE_TYPE").axes(1, 0, 2).in(t8("X", 4, 8, 32)).out(t8("Y", 8, 4, 32)));
        assertEquals("[1, 0, 2]/2", in(r, 0));
        assertEquals("[0, 1, 2]/2 1024+0", out(r, 0));
        // Concat along axis 0 sizes the output at 12x8x32, which is 3072 bytes; stack along axis 0
        // expects the new axis last in the order.
        r = advise(fln("CONCAT_TYPE").layer(new JAxisLayer("layer", "CONCAT_TYPE", 0)).in(t8("X", 8, 8, 32), t8("X", 4, 8, 32)).out(t8("Y", 12, 8, 32)));
        assertEquals("[0, 1, 2]/2 3072+0", out(r, 0));
        r = advise(fln("STACK_TYPE").layer(new JAxisLayer("layer", "STACK_TYPE", 0)).in(t8("X", 8, 32), t8("X", 8, 32)).out(t8("Y", 2, 8, 32)));
        assertEquals("[1, 2, 0]/2 512+0", out(r, 0));
        r = advise(fln("UNSTACK_TYPE").layer(new JAxisLayer("layer", "UNSTACK_TYPE", 0)).in(t8("X", 2, 8, 32)).out(t8("Y", 8, 32), t8("Y", 8, 32)));
        assertEquals("[0, 1]/1 256+0", out(r, 1));
        // Slice expects its main input with simd axis 0 and its constant inputs as 1-D identity.
        r = advise(fln("SLICE_TYPE").in(t8("X", 8, 8, 64), t8("CONST_TYPE", 3), t8("CONST_TYPE", 3)).out(t8("Y", 8, 8, 32)));
        assertEquals("[0, 1, 2]/0", in(r, 0));
        assertEquals("[0]/0", in(r, 2));
        assertEquals("[0, 1, 2]/0 8192+0", out(r, 0));
        assertEquals("[0, 1, 2]/2 1024+0", out(advise(fln("FIRST_CONV_SLICE_TYPE").in(t8("X", 8, 8, 3)).out(t8("Y", 8, 4, 3))), 0));
        // Padding 8x8x32 to 10x10x32 gives 3200 dynamic bytes; PAD_TRANSPOSE expects input simd
        // axis 1 and output order [1, 0, 2].
        r = advise(fln("PAD_TYPE").in(t8("X", 8, 8, 32)).out(t8("Y", 10, 10, 32), t8("S", 100)));
        assertEquals("[0, 1, 2]/2 3200+0", out(r, 0));
        assertEquals("[0]/0 32+32", out(r, 1));
        r = advise(fln("PAD_TRANSPOSE_TYPE").in(t8("X", 8, 8, 32)).out(t8("Y", 8, 10, 32)));
        assertEquals("[0, 1, 2]/1", in(r, 0));
        assertEquals("[1, 0, 2]/1 32768+32", out(r, 0));
        r = advise(fln("PAD_TRANSPOSE_TYPE").in(padded("X", List.of(0, 2, 1), 1, List.of(0, 0, 0), 8, 8, 32)).out(t8("Y", 8, 10, 32)));
        assertEquals("[1, 0, 2]/1", in(r, 0));
        assertEquals("[0, 1, 2]/2 2048+0", out(advise(fln("BROADCAST_TO_TYPE").in(t8("X", 1, 8, 32)).out(t8("Y", 8, 8, 32))), 0));
        // The output's requested [2, 0, 1]/0 serialization is kept for TRANSFORM_TYPE.
        r = advise(fln("TRANSFORM_TYPE").in(t8("X", 8, 8, 32)).out(padded("Y", List.of(2, 0, 1), 0, List.of(0, 0, 0), 8, 8, 32)));
        assertEquals("[2, 0, 1]/0 8192+0", out(r, 0));
        r = advise(fln("RESIZE_BILINEAR_TYPE").layer(new JResizeBilinearLayer("layer", "RESIZE_BILINEAR_TYPE", true))
                .in(t8("X", 8, 8, 32)).out(t8("Y", 16, 16, 32), t8("S", 100)));
        assertEquals("[0, 1, 2]/2 8192+0", out(r, 0));
        assertEquals("[0]/0 3200+0", out(r, 1));
        // RESIZE_TYPE with a false flag is checked only for producing its single output.
        r = advise(fln("RESIZE_TYPE").layer(new JResizeBilinearLayer("layer", "RESIZE_TYPE", false)).in(t8("X", 8, 8, 32)).out(t8("Y", 16, 16, 32)));
        assertEquals(1, r.getOutTensorInfos().size());
    }

    /**
     * The C_H_W average pool input of 32x8x8 is expected in order [1, 2, 0] with simd axis 0, so
     * the channel axis comes last; ARG_MAX over axis 2 moves that axis to the front.
     */
    @Test
    void poolingAndReductions() {
        assertEquals("[0, 1, 2]/2 512+0", out(advise(fln("MAXPOOL_TYPE").window(win(2, 2, 0)).in(t8("X", 8, 8, 32)).out(t8("Y", 4, 4, 32))), 0));
        JInOutTensorInfos r = advise(fln("AVG_POOL_TYPE").window(win(2, 2, 0))
                .in(t("X", JLayout.C_H_W, q(8), 32, 8, 8)).out(t("Y", JLayout.C_H_W, q(8), 32, 4, 4)));
        assertEquals("[1, 2, 0]/0", in(r, 0));
        assertEquals("[1, 2, 0]/0 512+1024", out(r, 0));
        assertEquals("[0, 1, 2]/2 0+544", out(advise(fln("CONST_AVG_POOL_TYPE").out(t8("AVG_POOL_TYPE", 4, 4, 32))), 0));
        r = advise(fln("REDUCEMEAN_TYPE").layer(new JAxesLayer("layer", "REDUCEMEAN_TYPE", List.of(0, 1))).in(t8("X", 8, 8, 32)).out(t8("Y", 32)));
        assertEquals("[0]/0 32+0", out(r, 0));
        r = advise(fln("REDUCEMAX_TYPE").layer(new JAxesLayer("layer", "REDUCEMAX_TYPE", List.of(2))).in(t8("X", 8, 8, 32)).out(t8("Y", 8, 8)));
        assertEquals("[2, 0, 1]/0", in(r, 0));
        assertEquals("[0, 1]/0 256+0", out(r, 0));
        r = advise(fln("NORM_TYPE").layer(new JAxesLayer("layer", "NORM_TYPE", List.of(2))).in(t8("X", 8, 8, 32)).out(t8("Y", 8, 8, 1)));
        assertEquals("[2, 0, 1]/0 256+512", out(r, 0));
        assertEquals("[0, 1, 2]/2 2048+1024", out(advise(fln("SOFTMAX_TYPE").in(t8("X", 8, 8, 32)).out(t8("Y", 8, 8, 32))), 0));
        r = advise(fln("ARG_MAX_TYPE").layer(new JAxisLayer("layer", "ARG_MAX_TYPE", 2)).in(t8("X", 8, 8, 32)).out(t16("Y", 8, 8)));
        assertEquals("[2, 0, 1]/0", in(r, 0));
        assertEquals("[0, 1]/0 256+0", out(r, 0));
        // A 0-d output is expected with an empty order and simd axis 0.
        r = advise(fln("ARG_MAX_TYPE").layer(new JAxisLayer("layer", "ARG_MAX_TYPE", 0)).in(t8("X", 32)).out(t16("Y")));
        assertEquals("[]/0 32+32", out(r, 0));
        assertEquals("[0]/0 0+64", out(advise(fln("CONST_ARG_MAX_TYPE").out(t8("ARG_MAX_TYPE", 32))), 0));
    }

    /**
     * Multi-output NMS variants are checked at outputs 0 and 5 only, and TOPK_GATHER takes a
     * negative axis, -2.
     */
    @Test
    void detection() {
        JInOutTensorInfos r = advise(fln("BOX_DECODE_TYPE").in(t16("X", 100, 4), t16("CONST_ANCHORS_BOX_DECODE_TYPE", 100, 4)).out(t16("Y", 100, 4)));
        assertEquals("[0, 1]/0", in(r, 0));
        assertEquals("[0, 1]/0 896+576", out(r, 0));
        assertEquals("[0, 1]/0 0+1056", out(advise(fln("CONST_ANCHORS_BOX_DECODE_TYPE").out(t16("BOX_DECODE_TYPE", 100, 4))), 0));
        r = advise(fln("MULTICLASS_NMS_TYPE").in(t16("X", 100, 4), t8("X", 100, 10))
                .out(t16("B", 20, 4), t8("S", 20), t16("C", 20), t("I", JLayout.H_W_C, q(32), 20), t16("N", 1), t8("SC", 1000)));
        assertEquals("[0, 1]/0 256+128", out(r, 0));
        assertEquals("[0]/0 800+128", out(r, 5));
        r = advise(fln("MULTICLASS_NMS_OBB_TYPE").in(t16("X", 100, 4), t8("X", 100, 10), t16("A", 100, 1))
                .out(t16("B", 20, 4), t8("S", 20), t16("C", 20), t16("A", 20), t16("N", 1), t8("SC", 1000)));
        assertEquals("[0, 1]/0 256+4160", out(r, 0));
        assertEquals("[0]/0 576+128", out(r, 5));
        r = advise(fln("TOPK_TYPE").in(t8("X", 1000)).out(t8("V", 100), t16("I", 100)));
        assertEquals("[0]/0 128+0", out(r, 0));
        assertEquals("[0]/0 224+0", out(r, 1));
        r = advise(fln("TOPK_GATHER_TYPE").layer(new JAxisLayer("layer", "TOPK_GATHER_TYPE", -2)).in(t8("X", 1000, 4), t16("I", 100)).out(t8("Y", 100, 4)));
        assertEquals("[0, 1]/0", in(r, 0));
        assertEquals("[0, 1]/0 512+0", out(r, 0));
        // The gather constant for 1000x4 is expected transposed to [1, 0]/1 with 32032 static
        // bytes.
        assertEquals("[1, 0]/1 0+32032", out(advise(fln("CONST_GATHER_TYPE").out(t8("TOPK_GATHER_TYPE", 1000, 4))), 0));
    }

    /**
     * Constants feeding concat are sized the same whether typed CONST_TYPE or CONST_IDENTITY_TYPE;
     * ISP's second output takes only a scratch of 1 for 8-bit input, but 2048 dynamic bytes for
     * 10-bit input.
     */
    @Test
    void constantsAndImageInput() {
        assertEquals("[0, 1]/1 0+160", out(advise(fln("CONST_TYPE").out(t8("CONCAT_TYPE", 4, 32))), 0));
        assertEquals("[0, 1]/1 0+160", out(advise(fln("CONST_IDENTITY_TYPE").out(t8("CONCAT_TYPE", 4, 32))), 0));
        assertEquals("[1, 0]/1 0+64", out(advise(fln("CONST_BROADCAST_TYPE").out(t8("ADD_TYPE", 1, 32))), 0));
        assertEquals("[0, 1]/1 0+128", out(advise(fln("CONST_ISP_TYPE").out(t8("ISP_TYPE", 3, 32))), 0));
        JInOutTensorInfos r = advise(fln("ISP_TYPE").in(t8("X", 8, 8, 3)).out(t8("Y", 8, 8, 3), t8("S", 100)));
        assertEquals("[0, 1, 2]/2 2048+0", out(r, 0));
        assertEquals("[0]/0 0+0+1+0", out(r, 1));
        r = advise(fln("ISP_TYPE").in(t("X", JLayout.H_W_C, q(10), 8, 8, 3)).out(t16("Y", 8, 8, 3), t8("S", 100)));
        assertEquals("[0]/0 2048+0", out(r, 1));
    }

    /**
     * Each case checks the full chain from the given serialization to the one the layer expects.
     */
    @Test
    void transformChain() {
        // padding removed on two axes: one axis at a time
        JInOutTensorInfos r = advise(fln("CAST_TYPE").in(padded("X", List.of(0, 1, 2), 2, List.of(1, 1, 0), 8, 8, 32)).out(t8("Y", 8, 8, 32)));
        assertEquals("[0, 1, 2]/2 pre[0, 1, 0] post[0, 1, 0] -> [0, 1, 2]/2", in(r, 0));
        // padding removed on the simd axis: through the last axis as simd axis
        r = advise(fln("CAST_TYPE").in(padded("X", List.of(0, 1, 2), 1, List.of(0, 1, 0), 8, 8, 32)).out(t8("Y", 8, 8, 32)));
        assertEquals("[0, 1, 2]/2 pre[0, 1, 0] post[0, 1, 0] -> [0, 1, 2]/2 -> [0, 1, 2]/1", in(r, 0));
        // padding removed on an axis with a big memory increment: that axis moves to the front first
        r = advise(fln("CAST_TYPE").in(padded("X", List.of(2, 0, 1), 2, List.of(0, 1, 0), 32768, 4, 64)).out(t8("Y", 32768, 4, 64)));
        assertEquals("[1, 0, 2]/2 pre[0, 1, 0] post[0, 1, 0] -> [1, 0, 2]/2 -> [2, 0, 1]/2", in(r, 0));
        // simd axis moved on a big tensor: both simd axes go to the front on the way
        r = advise(fln("REDUCE_SUM_TYPE").layer(new JAxesLayer("layer", "REDUCE_SUM_TYPE", List.of(2))).in(t8("X", 256, 256, 64)).out(t8("Y", 256, 256, 1)));
        assertEquals("[2, 0, 1]/2 -> [0, 2, 1]/0 -> [2, 0, 1]/0", in(r, 0));
        // the same on a small tensor: one step
        r = advise(fln("REDUCE_SUM_TYPE").layer(new JAxesLayer("layer", "REDUCE_SUM_TYPE", List.of(2))).in(t8("X", 8, 8, 64)).out(t8("Y", 8, 8, 1)));
        assertEquals("[2, 0, 1]/0", in(r, 0));
    }

    /**
     * A MAXPOOL input with layout NONE makes the result invalid, yet inputs and outputs are still
     * filled with identity serializations of simd axis 0.
     */
    @Test
    void handlerFailureGivesAnInvalidResultWithDummies() {
        JInOutTensorInfos r = new DspAdvisor(HwName.CARACAL).calcInOutTensorInfos(fln("MAXPOOL_TYPE").window(win(2, 2, 0))
                .in(t("X", JLayout.NONE, q(8), 8, 8, 32)).out(t8("Y", 4, 4, 32)).build());
        assertFalse(r.isValid());
        assertTrue(r.getMessage().contains("Layout NONE is not supported"), r.getMessage());
        assertEquals("[0, 1, 2]/0", in(r, 0));
        assertEquals("[0, 1, 2]/0 512+32", out(r, 0));
    }

    /**
     * The description has no outputs, and the expected message is the one an index 0 lookup on an
     * empty list reports, carried into an invalid result rather than thrown.
     */
    @Test
    void handlerChoiceFailureFallsBackToDefaultLayer() {
        JInOutTensorInfos r = new DspAdvisor(HwName.CARACAL).calcInOutTensorInfos(fln("CONST_BIAS_TYPE").build());
        assertFalse(r.isValid());
        assertEquals("Index 0 out of bounds for length 0", r.getMessage());
    }

    /**
     * Two significant types are not turned into an invalid result but thrown as an exception; the
     * edge lists are left empty.
     */
    @Test
    void significantTypeCountOtherThanOneThrows() {
        Descs d = fln("RELU_TYPE").in(t8("X", 8, 8, 32)).out(t8("Y", 8, 8, 32));
        JFlnDesc twoTypes = new JFlnDesc("fln", List.of("RELU_TYPE", "ADD_TYPE"), d.ins, d.outs,
                Optional.empty(), Optional.empty(), List.of(d.layer), List.of(), List.of(), List.of());
        RuntimeException e = assertThrows(RuntimeException.class, () -> new DspAdvisor(HwName.CARACAL).calcInOutTensorInfos(twoTypes));
        assertEquals("Expected only one slt, received 2", e.getMessage());
    }
}
