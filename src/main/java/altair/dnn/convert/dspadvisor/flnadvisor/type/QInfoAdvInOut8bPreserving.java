/*
 * Proposes 8-bit quantization in which the input takes its qtype and first ml from the original
 * output rather than from the original input, so both sides share one format.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

public class QInfoAdvInOut8bPreserving extends QInfoAdv{

    public QInfoAdvInOut8bPreserving(JInOutQInfo _origInOutQInfo) {
        super(_origInOutQInfo);

    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        JInOutQInfo jInOutQInfo = new JInOutQInfo();

        // The original input is never read. getNewJQInfoWithConstBuffer builds input 0 from the
        // output's values.
        JQinfo output = origInOutQInfo.getOutputs().get(0);

        // input
        jInOutQInfo.addInput(getNewJQInfoWithConstBuffer(flnDesc, 0, output.getQtype(), output.getFirstMl(), 8));

        // output
        jInOutQInfo.addOutput(new JQinfo(output.getQtype(), output.getFirstMl(), 8));

        return jInOutQInfo;
    }
}
