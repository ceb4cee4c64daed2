/*
 * Proposes 8-bit quantization for a max pool: input 0 is built through
 * getNewJQInfoWithConstBuffer, and the output gets an exact copy of it.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

public class QInfoAdvMaxPool extends QInfoAdv{

    public QInfoAdvMaxPool(JInOutQInfo _origInOutQInfo) {
        super(_origInOutQInfo);
    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {

        JInOutQInfo jInOutQInfo = new JInOutQInfo();

        // Only the original input is read. The output copies the new input, so the original
        // output's qtype and ml play no part.
        JQinfo input = origInOutQInfo.getInputs().get(0);

        // input
        jInOutQInfo.addInput(getNewJQInfoWithConstBuffer(flnDesc, 0, input.getQtype(), input.getFirstMl(), 8));

        // output
        jInOutQInfo.addOutput(new JQinfo(jInOutQInfo.getInputs().get(0)));

        return jInOutQInfo;
    }
}
