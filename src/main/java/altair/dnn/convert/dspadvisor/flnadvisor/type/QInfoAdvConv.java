/*
 * Sets and validates quantization for convolution layers whose inputs are, in order, the feature
 * map, weights, bias and an optional residual. The calculation rewrites each input and the first
 * output through a scratch-aware wrapper, then lets that wrapper produce the final in/out info.
 * Validation extends the base checks with per-input bit widths and an 8 or 16 bit signed output.
 * It also requires that the feature map not come from a constant layer.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.FlnAdvisor;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithScratch;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

import java.util.Arrays;
import java.util.List;

public class QInfoAdvConv extends QInfoAdv {
    public QInfoAdvConv(JInOutQInfo origInOutQInfo) {
        super(origInOutQInfo);
    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        JInOutQInfoWithScratch jInOutQInfoWithScratch = new JInOutQInfoWithScratch(origInOutQInfo, flnDesc, false);

        JQinfo input = origInOutQInfo.getInputs().get(0);
        int nBitsInputOrig = input.getNbits();
        // Only on LYNX hardware does the feature map keep its own width; elsewhere a 4-bit input,
        // for example, becomes 8 bits.
        int nBitsUsed = FlnAdvisor.hwName.equals(HwName.LYNX) ? nBitsInputOrig : 8;
        // Keeps only the first multiplier of the input.
        jInOutQInfoWithScratch.setInput(0, new JQinfo(input.getQtype(), input.getFirstMl(), nBitsUsed));

        JQinfo weights = origInOutQInfo.getInputs().get(1);
        jInOutQInfoWithScratch.setInput(1, new JQinfo(weights));

        JQinfo bias = origInOutQInfo.getInputs().get(2);
        jInOutQInfoWithScratch.setInput(2, new JQinfo(bias));

        // The residual slot is set only when the wrapper reports more than three inputs. It is
        // always fixed to 8 bits with its first multiplier.
        if (jInOutQInfoWithScratch.getInputs().size() > 3) {
            JQinfo residual = origInOutQInfo.getInputs().get(3);
            jInOutQInfoWithScratch.setInput(3, new JQinfo(residual.getQtype(), residual.getFirstMl(), 8));
        }

        // Regular outputs are pairs, and the b element holds the quantization info that is
        // rewritten here.
        JQinfo output = jInOutQInfoWithScratch.getRegularOutputs().get(0).b;
        jInOutQInfoWithScratch.setRegularOutput(0, new JQinfo(output.getQtype(), output.getFirstMl(), output.getNbits()));

        JInOutQInfo jInOutQInfo = jInOutQInfoWithScratch.calcJInOutQInfo();
        return jInOutQInfo;
    }

    @Override
    protected JInOutQInfoWithError validateNBitsTensor(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {
        JQinfo jQinfoIfmap = this.origInOutQInfo.getInputs().get(0);
        List<Integer> validNbitsIfmap = Arrays.asList(2, 4, 8);
        // Each failed check marks the result invalid and appends its message instead of returning,
        // so one call reports every bad width.
        if (!validNbitsIfmap.contains(jQinfoIfmap.getNbits())) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(getErrorMsgNbits(flnDesc, 0, jQinfoIfmap.getNbits(), "input"));
        }

        JQinfo jQinfoCoeff = this.origInOutQInfo.getInputs().get(1);
        if (!validNbitsIfmap.contains(jQinfoCoeff.getNbits())) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(getErrorMsgNbits(flnDesc, 1, jQinfoCoeff.getNbits(), "input"));
        }

        // Bias allows only 32 or 8 bits, while the transposed variant also accepts 16.
        List<Integer> validNbitsBias = Arrays.asList(32, 8);
        JQinfo jQinfoBias = this.origInOutQInfo.getInputs().get(2);
        if (!validNbitsBias.contains(jQinfoBias.getNbits())) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(getErrorMsgNbits(flnDesc, 2, jQinfoBias.getNbits(), "input"));
        }

        return jInOutQInfo;
    }

    @Override
    protected JInOutQInfoWithError validateConsts(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {
        // Only the feature map is checked; constant weights or bias are accepted.
        if (isConst(flnDesc.getInputEdges().get(0).first.getSourceLayerType())) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(getErrorMsgConst(flnDesc, 0));
        }
        return jInOutQInfo;
    }

    @Override
    public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc) {
        JInOutQInfoWithError jInOutQInfo = super.validateQinfo(flnDesc);

        // Runs after the base validation, so the constant-input error is added to its results.
        jInOutQInfo = validateConsts(flnDesc, jInOutQInfo);
        return jInOutQInfo;
    }

    @Override
    protected JInOutQInfoWithError validateNBitsOutputs(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {
        jInOutQInfo = validateNBitsTensor(flnDesc, jInOutQInfo, this.origInOutQInfo.getOutputs().get(0), 0, "output", Arrays.asList(8, 16));
        jInOutQInfo = validate16BitsSigned(flnDesc, jInOutQInfo, this.origInOutQInfo.getOutputs().get(0), 0, "output");
        return jInOutQInfo;
    }
}
