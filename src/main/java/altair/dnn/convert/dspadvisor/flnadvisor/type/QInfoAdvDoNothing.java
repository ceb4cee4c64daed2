/*
 * Leaves quantization to the base advisor's calculation and replaces the base validation with a
 * lighter one.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

public class QInfoAdvDoNothing extends QInfoAdv {
    public QInfoAdvDoNothing(JInOutQInfo origInOutQInfo) {
        super(origInOutQInfo);
    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        return super.calcInOutQTypes(flnDesc);
    }

    @Override
    public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc) {
        // Starts from a fresh result rather than super.validateQinfo, so the only checks are
        // validate16BitsSigned on the first input and the first output. An empty list skips its
        // check.
        JInOutQInfoWithError jInOutQInfo = new JInOutQInfoWithError();

        if (this.origInOutQInfo.getInputs().size() > 0) {
            jInOutQInfo = validate16BitsSigned(flnDesc, jInOutQInfo, this.origInOutQInfo.getInputs().get(0), 0, "input");
        }

        if (this.origInOutQInfo.getOutputs().size() > 0) {
            jInOutQInfo = validate16BitsSigned(flnDesc, jInOutQInfo, this.origInOutQInfo.getOutputs().get(0), 0, "output");
        }
        return jInOutQInfo;
    }
}
