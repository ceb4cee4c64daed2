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
    final LayerAdvisor advisor = new LayerAdvisor();
    final FlnFusionAdvisor fusion = new FlnFusionAdvisor();

    static JTensorInfo info(JQinfo q, Integer... shape) {
        return new JTensorInfo(List.of(shape), q, List.of());
    }

    static JConvLayer conv(int groups, int strideH, int dilationH, int dilationW) {
        return new JConvLayer("layer", "CONV_TYPE", win(3, strideH, 1), groups, dilationH, dilationW);
    }

    @Test
    void l3ADilatedConvHasNoScratchAsDspAdvisorGivesNone() {
        JConvLayer dilated = conv(1, 1, 2, 1);
        assertFalse(advisor.conv2dHasScratch(dilated, 64, 16));
        JInOutTensorInfos r = new DspAdvisor(HwName.CARACAL).calcInOutTensorInfos(DspAdvisorTest.conv64To(16, dilated).build());
        assertEquals("[0]/0 1024+0", Descs.out(r, 1));
    }

}
