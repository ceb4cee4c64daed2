/*
 * Proposes 8-bit quantization for a matrix multiply with two operand inputs. It builds the result
 * through JInOutQInfoWithScratch from the original info and finishes with calcJInOutQInfo.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithScratch;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.services.Tuple;

public class QInfoAdvMatrixMul extends QInfoAdv {

    public QInfoAdvMatrixMul(JInOutQInfo _origInOutQInfo) {
        super(_origInOutQInfo);
    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {

        JInOutQInfoWithScratch jInOutQInfoWithScratch =
                new JInOutQInfoWithScratch(origInOutQInfo, flnDesc, false);

        // input
        JQinfo input = origInOutQInfo.getInputs().get(0);
        // Both operands keep their qtype and first ml at 8 bits, so any mls beyond the first are
        // dropped.
        jInOutQInfoWithScratch.setInput(0, new JQinfo(input.getQtype(), input.getFirstMl(), 8));

        // weights
        JQinfo weights = origInOutQInfo.getInputs().get(1);
        jInOutQInfoWithScratch.setInput(1, new JQinfo(weights.getQtype(), weights.getFirstMl(), 8));

        // output
        JQinfo output = jInOutQInfoWithScratch.getRegularOutputs().get(0).b;
        // The output comes from the helper rather than directly from origInOutQInfo. It is
        // narrowed to 8 bits and keeps its qtype and first ml.
        jInOutQInfoWithScratch.setRegularOutput(0, new JQinfo(output.getQtype(), output.getFirstMl(), 8));

        return jInOutQInfoWithScratch.calcJInOutQInfo();
    }
}
