package altair.dnn.convert;

import altair.dnn.convert.memcalc.DspAdvisor;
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

    static JTensorDesc t16(String layerType, Integer... shape) {
        return t(layerType, JLayout.H_W_C, q(16), shape);
    }

    static JTensorDesc padded(String layerType, List<Integer> order, int simd, List<Integer> pads, Integer... shape) {
        return t(layerType, JLayout.H_W_C, q(8), new JSerializationInfo(order, pads, pads, simd), shape);
    }

    static JInOutTensorInfos advise(Descs d) {
        JInOutTensorInfos r = new DspAdvisor(HwName.CARACAL).calcInOutTensorInfos(d.build());
        assertTrue(r.isValid(), r.getMessage());
        return r;
    }

    static JConvLayer conv(int groups, int dilationH, int dilationW) {
        return new JConvLayer("layer", "CONV_TYPE", win(3, 1, 1), groups, dilationH, dilationW);
    }

    static Descs conv64To(int co, JConvLayer layer) {
        return fln("CONV_TYPE").layer(layer).window(layer.getWindow())
                .in(t8("X", 16, 16, 64), t8("CONST_FILTER_CONV_TYPE", 3, 3, 64, co), t8("CONST_BIAS_TYPE", co))
                .out(t8("Y", 16, 16, co), t8("S", 1000));
    }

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

    @Test
    void groupConvReadsTheFiltersOwnLayout() {
        JInOutTensorInfos r = advise(fln("CONV_TYPE").layer(conv(64, 1, 1)).window(win(3, 1, 1))
                .in(t("X", JLayout.NONE, q(8), 16, 16, 64), t8("CONST_FILTER_DW_CONV", 3, 3, 1, 64), t8("CONST_BIAS_TYPE", 64))
                .out(t8("S", 1000), t8("Y", 16, 16, 64)));
        assertEquals("[0, 1, 2, 3]/2", in(r, 1));
    }


    static JQinfo perAxis(int n) {
        double[] mls = new double[n];
        Arrays.fill(mls, 1.0);
        return new JQinfo(JQinfo.JQInfoType.SIGNED, mls, 8, 2, JQinfo.JQinfoShapeType.PER_AXIS);
    }

}
