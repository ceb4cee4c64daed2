/*
 * Proposes quantization for a layer norm with input, gamma and beta. JInOutQInfoWithScratch is
 * built from the original info and the layer description, selected entries are replaced, and
 * calcJInOutQInfo produces the result. Validation checks only input 0, which must be exactly 8
 * bits.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithScratch;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.services.Tuple;

public class QInfoAdvLayerNorm extends QInfoAdv {

    public QInfoAdvLayerNorm(JInOutQInfo _origInOutQInfo) {
        super(_origInOutQInfo);
    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {

        // The helper starts from origInOutQInfo. setInput and setRegularOutput replace entries
        // before calcJInOutQInfo assembles the final info.
        JInOutQInfoWithScratch jInOutQInfoWithScratch =
                new JInOutQInfoWithScratch(origInOutQInfo, flnDesc, false);

        // input
        JQinfo input = origInOutQInfo.getInputs().get(0);
        // The input is forced to 8 bits with its first ml, while gamma and beta are copied with
        // their original widths.
        jInOutQInfoWithScratch.setInput(0, new JQinfo(input.getQtype(), input.getFirstMl(), 8));

        // gamma
        JQinfo gamma = origInOutQInfo.getInputs().get(1);
        jInOutQInfoWithScratch.setInput(1, new JQinfo(gamma));

        // beta
        JQinfo beta = origInOutQInfo.getInputs().get(2);
        jInOutQInfoWithScratch.setInput(2, new JQinfo(beta));

        // output
        JQinfo output = jInOutQInfoWithScratch.getRegularOutputs().get(0).b;
        jInOutQInfoWithScratch.setRegularOutput(0, output);

        return jInOutQInfoWithScratch.calcJInOutQInfo();
    }

    /**
     * Overrides the inherited width hook with a single check that input 0 is exactly 8 bits.
     * Gamma, beta and the output are not checked here.
     */
    @Override
    protected JInOutQInfoWithError validateNBitsTensor(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {

        // Check input
        jInOutQInfo = validateNBitsTensor(flnDesc, jInOutQInfo,
                origInOutQInfo.getInputs().get(0), 0, "input", 8);

        return jInOutQInfo;
    }
}
