/*
 * Sets and validates quantization for transposed convolution layers, whose inputs are the feature
 * map, weights, bias and an optional residual. Unlike the plain convolution advisor, it builds the
 * result directly from the original info without a scratch wrapper. Validation adds per-input
 * bit-width checks and forbids a constant feature map. Outputs are checked with
 * validate16BitsSigned only.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.FlnAdvisor;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

import java.util.Arrays;
import java.util.List;

public class QInfoAdvConvTranspose extends QInfoAdv {
    public QInfoAdvConvTranspose(JInOutQInfo origInOutQInfo) {
        super(origInOutQInfo);
    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        // Inputs are appended in the original order, so each result index matches the original
        // input index.
        JInOutQInfo jInOutQInfo = new JInOutQInfo();
        JQinfo input = this.origInOutQInfo.getInputs().get(0);

        int nBitsInputOrig = input.getNbits();
        // On LYNX the feature map keeps its width; on other hardware it becomes 8 bits.
        int nBitsUsed = FlnAdvisor.hwName.equals(HwName.LYNX) ? nBitsInputOrig : 8;
        jInOutQInfo.addInput(new JQinfo(input.getQtype(), input.getFirstMl(), nBitsUsed));

        JQinfo weigths = this.origInOutQInfo.getInputs().get(1);
        jInOutQInfo.addInput(new JQinfo(weigths));

        JQinfo bias = this.origInOutQInfo.getInputs().get(2);
        jInOutQInfo.addInput(new JQinfo(bias));

        // A fourth input is treated as a residual and fixed to 8 bits with its first multiplier.
        if (origInOutQInfo.getInputs().size() > 3) {
            JQinfo residual = this.origInOutQInfo.getInputs().get(3);
            jInOutQInfo.addInput(new JQinfo(residual.getQtype(), residual.getFirstMl(), 8));
        }

        JQinfo output = this.origInOutQInfo.getOutputs().get(0);
        // The output keeps its type and width but only its first multiplier.
        jInOutQInfo.addOutput(new JQinfo(output.getQtype(), output.getFirstMl(), output.getNbits()));

        return jInOutQInfo;
    }

    @Override
    protected JInOutQInfoWithError validateNBitsTensor(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {
        JQinfo jQinfoIfmap = this.origInOutQInfo.getInputs().get(0);
        // Feature map and weights share the 2, 4 or 8 bit list, so a 16-bit feature map fails
        // here.
        List<Integer> validNbitsIfmap = Arrays.asList(2, 4, 8);
        if (!validNbitsIfmap.contains(jQinfoIfmap.getNbits())) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(getErrorMsgNbits(flnDesc, 0, jQinfoIfmap.getNbits(), "input"));
        }

        JQinfo jQinfoCoeff = this.origInOutQInfo.getInputs().get(1);
        if (!validNbitsIfmap.contains(jQinfoCoeff.getNbits())) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(getErrorMsgNbits(flnDesc, 1, jQinfoCoeff.getNbits(), "input"));
        }

        // Bias also accepts 16 bits here.
        List<Integer> validNbitsBias = Arrays.asList(32, 16, 8);
        JQinfo jQinfoBias = this.origInOutQInfo.getInputs().get(2);
        if (!validNbitsBias.contains(jQinfoBias.getNbits())) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(getErrorMsgNbits(flnDesc, 2, jQinfoBias.getNbits(), "input"));
        }

        return jInOutQInfo;
    }

    @Override
    protected JInOutQInfoWithError validateConsts(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {
        // Only input 0 coming from a constant layer is rejected.
        if (isConst(flnDesc.getInputEdges().get(0).first.getSourceLayerType())) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(getErrorMsgConst(flnDesc, 0));
        }
        return jInOutQInfo;
    }

    @Override
    public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc) {
        JInOutQInfoWithError jInOutQInfo = super.validateQinfo(flnDesc);

        jInOutQInfo = validateConsts(flnDesc, jInOutQInfo);
        return jInOutQInfo;
    }

    @Override
    protected JInOutQInfoWithError validateNBitsOutputs(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {
        int i = 0;
        // Every output is checked, indexed from 0. There is no allowed-width list like the one the
        // convolution advisor uses.
        for (JQinfo jQinfo: this.origInOutQInfo.getOutputs()) {
            jInOutQInfo = validate16BitsSigned(flnDesc, jInOutQInfo, jQinfo, i++, "output");
        }
        return jInOutQInfo;
    }
}
