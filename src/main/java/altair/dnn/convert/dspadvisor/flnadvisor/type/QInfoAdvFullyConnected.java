/*
 * Proposes and validates quantization for a fully connected layer with three inputs (activations,
 * weights, bias) and one output. calcInOutQTypes builds a new JInOutQInfo from origInOutQInfo and
 * forces only the activation input to 8 bits. Each validation override adds a message to the
 * shared JInOutQInfoWithError and clears its valid flag instead of stopping, so one call can
 * report several problems. validateQinfo runs the inherited validation and then the constant-input
 * check.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JFlnEdge;
import altair.dnn.convert.memcalc.api.JPair;
import altair.dnn.convert.memcalc.api.JQinfo;

import java.util.Arrays;
import java.util.List;

public class QInfoAdvFullyConnected extends QInfoAdv{

    public QInfoAdvFullyConnected(JInOutQInfo _origInOutQInfo) {
        super(_origInOutQInfo);
    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        JInOutQInfo jInOutQInfo = new JInOutQInfo();

        // input
        JQinfo input = origInOutQInfo.getInputs().get(0);
        // Keeps the qtype and only the first ml of the input, so per-axis mls are dropped. The
        // width becomes 8 even though validation accepts 2, 4 or 8 for the original.
        jInOutQInfo.addInput(new JQinfo(input.getQtype(), input.getFirstMl(), 8));

        // weights
        JQinfo weights = origInOutQInfo.getInputs().get(1);
        // Weights and bias are copied as they are and keep their original bit widths.
        jInOutQInfo.addInput(new JQinfo(weights));

        // bias
        JQinfo bias = origInOutQInfo.getInputs().get(2);
        jInOutQInfo.addInput(new JQinfo(bias));

        // output
        JQinfo output = origInOutQInfo.getOutputs().get(0);
        // The output keeps its own width, and only its first ml is carried over.
        jInOutQInfo.addOutput(new JQinfo(output.getQtype(), output.getFirstMl(), output.getNbits()));

        return jInOutQInfo;
    }

    @Override
    protected JInOutQInfoWithError validateNBitsTensor(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {

        // Check input
        JQinfo jQinfoIfmap = origInOutQInfo.getInputs().get(0);
        List<Integer> validNbitsIfmap = Arrays.asList(2, 4, 8);
        // A failed check marks the result invalid but still lets the later checks run.
        if (!validNbitsIfmap.contains(jQinfoIfmap.getNbits())) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(
                    getErrorMsgNbits(flnDesc, 0, jQinfoIfmap.getNbits(), "input"));
        }

        // Check coefficients
        JQinfo jQinfoCoeff = origInOutQInfo.getInputs().get(1);
        // Coefficients are checked against the same 2, 4 or 8 list as the input, and the error is
        // reported at index 1 under the label input.
        if (!validNbitsIfmap.contains(jQinfoCoeff.getNbits())) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(
                    getErrorMsgNbits(flnDesc, 1, jQinfoCoeff.getNbits(), "input"));
        }

        // Check bias
        List<Integer> validNbitsBias = Arrays.asList(32, 8);
        JQinfo jQinfoBias = origInOutQInfo.getInputs().get(2);
        // Bias may be 32 or 8 bits, so a 16-bit bias adds an error at index 2.
        if (!validNbitsBias.contains(jQinfoBias.getNbits())) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(
                    getErrorMsgNbits(flnDesc, 2, jQinfoBias.getNbits(), "input"));
        }

        return jInOutQInfo;
    }

    @Override
    protected JInOutQInfoWithError validateConsts(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {

        // Only the first input's edge is checked. If its source layer is a constant, the layer is
        // rejected; weights and bias are not checked here.
        if (isConst(flnDesc.getInputEdges().get(0).first.getSourceLayerType())) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(
                    getErrorMsgConst(flnDesc, 0));
        }

        return jInOutQInfo;
    }

    @Override
    public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc) {
        JInOutQInfoWithError jInOutQInfo = super.validateQinfo(flnDesc);

        // The const check runs after the inherited validation, so its message follows any messages
        // added there.
        jInOutQInfo = validateConsts(flnDesc, jInOutQInfo);

        return jInOutQInfo;
    }

    @Override
    protected JInOutQInfoWithError validateNBitsOutputs(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {

        int i = 0;
        // i++ gives each output its position (0 for the first, 1 for the next), which goes into
        // the error report.
        for (JQinfo jQinfo:origInOutQInfo.getOutputs()) {
            jInOutQInfo = validate16BitsSigned(flnDesc, jInOutQInfo, jQinfo, i++, "output");
        }

        return jInOutQInfo;
    }
}
