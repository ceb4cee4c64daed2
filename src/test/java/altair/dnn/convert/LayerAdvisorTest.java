/*
 * Calls LayerAdvisor's and FlnFusionAdvisor's predicate methods directly with small tensor infos
 * built from Descs.q and uq, covering conv grouping, batch-norm shapes and widths, conv scratch,
 * coefficient decomposition, filter zero-padding and fusion. One test also runs DspAdvisor on a
 * dilated conv to check that its computed tensor infos agree with LayerAdvisor giving that conv no
 * scratch. Most cases change one argument from a passing case, so each false assertion isolates
 * one condition.
 */
package altair.dnn.convert;

import altair.dnn.convert.dspadvisor.flnfusionadvisor.FlnFusionAdvisor;
import altair.dnn.convert.dspadvisor.layeradvisor.LayerAdvisor;
import altair.dnn.convert.memcalc.DspAdvisor;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.api.JTensorInfo;
import altair.dnn.convert.memcalc.api.layers.JConvLayer;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;

import static altair.dnn.convert.Descs.q;
import static altair.dnn.convert.Descs.uq;
import static altair.dnn.convert.Descs.win;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LayerAdvisorTest {
    /**
     * JUnit creates a new test instance per method by default, so these advisors are not shared
     * across tests.
     */
    final LayerAdvisor advisor = new LayerAdvisor();
    final FlnFusionAdvisor fusion = new FlnFusionAdvisor();

    /**
     * Builds a tensor info from the shape and q-info with an empty third list.
     */
    static JTensorInfo info(JQinfo q, Integer... shape) {
        return new JTensorInfo(List.of(shape), q, List.of());
    }

    /**
     * Only groups, stride and the two dilations vary; the window is win(3, strideH, 1).
     */
    static JConvLayer conv(int groups, int strideH, int dilationH, int dilationW) {
        return new JConvLayer("layer", "CONV_TYPE", win(3, strideH, 1), groups, dilationH, dilationW);
    }

    @Test
    void convGroupNeedsSmallGroupsKernelsAndWholeDepthMultipliers() {
        assertTrue(advisor.isValidConvGroup(3, 3, 16, 4, 12));
        assertTrue(advisor.isValidConvGroup(12, 1, 16, 8, 8));
        assertFalse(advisor.isValidConvGroup(3, 3, 16, 3, 12));
        assertFalse(advisor.isValidConvGroup(3, 3, 16, 4, 6));
        assertFalse(advisor.isValidConvGroup(3, 3, 16, 4, 2));
        assertFalse(advisor.isValidConvGroup(13, 3, 16, 4, 4));
        assertFalse(advisor.isValidConvGroup(3, 0, 16, 4, 4));
    }

    @Test
    void batchNormNeedsOneChannelConstsAndEightBits() {
        JTensorInfo in = info(q(8), 8, 8, 32);
        JTensorInfo c = info(q(8), 1, 1, 32);
        // Consts shaped 1x1x32 or a single 1 pass; 1x8x32 and 1x32 fail, as do a 16-channel const
        // or last tensor, a 16-bit const, and an unsigned 16-bit fourth argument.
        assertTrue(advisor.isValidBatchNorm(in, c, c, info(q(16), 8, 8, 32), in));
        assertTrue(advisor.isValidBatchNorm(in, info(q(8), 1), info(q(8), 1), info(q(16), 8, 8, 32), in));
        assertFalse(advisor.isValidBatchNorm(in, info(q(8), 1, 8, 32), info(q(8), 1, 8, 32), info(q(16), 8, 8, 32), in));
        assertFalse(advisor.isValidBatchNorm(in, info(q(8), 1, 32), info(q(8), 1, 32), info(q(16), 8, 8, 32), in));
        assertFalse(advisor.isValidBatchNorm(in, c, info(q(8), 1, 1, 16), info(q(16), 8, 8, 32), in));
        assertFalse(advisor.isValidBatchNorm(in, c, c, info(q(16), 8, 8, 32), info(q(8), 8, 8, 16)));
        assertFalse(advisor.isValidBatchNorm(in, c, info(q(16), 1, 1, 32), info(q(16), 8, 8, 32), in));
        assertFalse(advisor.isValidBatchNorm(in, c, c, info(uq(16), 8, 8, 32), in));
    }

    @Test
    void scratchForGroupAndSmallChannelConvs() {
        // Four groups need scratch at 64/64; with one group, 16 needs scratch but 32 does not, and
        // stride 2 or a first size of 4096 drops it.
        assertTrue(advisor.conv2dHasScratch(conv(4, 1, 1, 1), 64, 64));
        assertTrue(advisor.conv2dHasScratch(conv(1, 1, 1, 1), 64, 16));
        assertFalse(advisor.conv2dHasScratch(conv(1, 1, 1, 1), 64, 32));
        assertFalse(advisor.conv2dHasScratch(conv(1, 2, 1, 1), 64, 16));
        assertFalse(advisor.conv2dHasScratch(conv(1, 1, 1, 1), 4096, 16));
    }

    @Test
    void dilatedConvHasNoScratchAsDspAdvisorGivesNone() {
        JConvLayer dilated = conv(1, 1, 2, 1);
        assertFalse(advisor.conv2dHasScratch(dilated, 64, 16));
        JInOutTensorInfos r = new DspAdvisor(HwName.CARACAL).calcInOutTensorInfos(DspAdvisorTest.conv64To(16, dilated).build());
        // Output 1 of the DspAdvisor result is expected to render as "[0]/0 1024+0", matching the
        // false from conv2dHasScratch above.
        assertEquals("[0]/0 1024+0", Descs.out(r, 1));
    }

    @Test
    void decompositionAllowedWhileBiasExponentFitsAfterBackoff() {
        // coeff 0.5 (exp -1), ifmap 0.25 (exp -2), back-off 17: bias exponents up to 14 pass
        assertTrue(advisor.isNonLinCoeffDecompAllowed(List.of(0.5, 0.5), 0.25, List.of(16384.0, 1.0)));
        // 32768 has exponent 15, above the limit of 14, and fails even as the second bias, so the
        // check reaches beyond the first entry.
        assertFalse(advisor.isNonLinCoeffDecompAllowed(List.of(0.5, 0.5), 0.25, List.of(1.0, 32768.0)));
        // Empty coefficient and bias lists are allowed.
        assertTrue(advisor.isNonLinCoeffDecompAllowed(List.of(), 0.25, List.of()));
    }

    @Test
    void filterPaddingWithZero() {
        assertTrue(advisor.isConv2DFilterPaddedWithZero(2, 3, 3, 1, 1, 1, 1, 64));
        // first-conv sized: only an odd side above 3 pads
        assertTrue(advisor.isConv2DFilterPaddedWithZero(1, 5, 5, 1, 1, 1, 1, 3));
        assertFalse(advisor.isConv2DFilterPaddedWithZero(1, 4, 4, 1, 1, 1, 1, 3));
        assertFalse(advisor.isConv2DFilterPaddedWithZero(1, 3, 3, 1, 1, 1, 1, 3));
        // regular: a big, non-square or dilated kernel pads
        assertFalse(advisor.isConv2DFilterPaddedWithZero(1, 3, 3, 1, 1, 1, 1, 64));
        assertTrue(advisor.isConv2DFilterPaddedWithZero(1, 4, 4, 1, 1, 1, 1, 64));
        assertTrue(advisor.isConv2DFilterPaddedWithZero(1, 3, 1, 1, 1, 1, 1, 64));
        assertTrue(advisor.isConv2DFilterPaddedWithZero(1, 3, 3, 1, 1, 1, 2, 64));
        // The transpose variant pads for a 3x3 kernel with 2, 2 in its stride-like positions.
        assertTrue(advisor.isConv2DTransposeFilterPaddedWithZero(3, 3, 2, 2, 1, 1, 64));
    }

    @Test
    void residualFusionNeedsEveryCondition() {
        JTensorInfo convOut = info(q(16), 8, 8, 32);
        JTensorInfo addOut = info(q(8), 8, 8, 32);
        JTensorInfo res = info(q(8), 8, 8, 32);
        List<String> convAdd = List.of("CONV_TYPE", "ADD_TYPE");
        // Baseline passes: conv output S16, add output and residual full-shape S8, flag false and
        // the last two ints equal.
        assertTrue(fusion.addResidual(convAdd, convOut, Optional.empty(), addOut, res, false, 1, 1));
        // Each false case breaks one condition: a broadcast 1x1 residual, a per-axis residual, a
        // 16-bit residual or add output, the flag set, an unsigned conv output, or unequal last
        // ints.
        assertFalse(fusion.addResidual(convAdd, convOut, Optional.empty(), addOut, info(q(8), 1, 1, 32), false, 1, 1));
        JQinfo perAxis = new JQinfo(JQinfo.JQInfoType.SIGNED, new double[]{1, 2}, 8, 2, JQinfo.JQinfoShapeType.PER_AXIS);
        assertFalse(fusion.addResidual(convAdd, convOut, Optional.empty(), addOut, info(perAxis, 8, 8, 32), false, 1, 1));
        assertFalse(fusion.addResidual(convAdd, convOut, Optional.empty(), addOut, info(q(16), 8, 8, 32), false, 1, 1));
        assertFalse(fusion.addResidual(convAdd, convOut, Optional.empty(), info(q(16), 8, 8, 32), res, false, 1, 1));
        assertFalse(fusion.addResidual(convAdd, convOut, Optional.empty(), addOut, res, true, 1, 1));
        assertFalse(fusion.addResidual(convAdd, info(uq(16), 8, 8, 32), Optional.empty(), addOut, res, false, 1, 1));
        assertFalse(fusion.addResidual(convAdd, convOut, Optional.empty(), addOut, res, false, 1, 2));

        // with a fused ReLU its output's bits count instead of the add's
        Optional<JTensorInfo> relu16 = Optional.of(info(q(16), 8, 8, 32));
        assertFalse(fusion.addResidual(List.of("CONV_TYPE", "ADD_TYPE", "RELU_TYPE"), convOut, relu16, addOut, res, false, 1, 1));
        // Behind a SIGMOID the same 16-bit extra output does not block fusion, unlike behind RELU.
        assertTrue(fusion.addResidual(List.of("CONV_TYPE", "ADD_TYPE", "SIGMOID_TYPE"), convOut, relu16, addOut, res, false, 1, 1));
        // RELUX with no extra output also fuses.
        assertTrue(fusion.addResidual(List.of("CONV_TYPE", "ADD_TYPE", "RELUX_TYPE"), convOut, Optional.empty(), addOut, res, false, 1, 1));
    }

    @Test
    void nonLinearFusionRefusesSixteenBits() {
        // Eight-bit tensors allow the fusion and 16-bit ones refuse it.
        assertTrue(fusion.nonLinFusion(info(q(8), 8, 8, 32)));
        assertFalse(fusion.nonLinFusion(info(q(16), 8, 8, 32)));
    }
}
