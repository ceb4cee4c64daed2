/*
 * Proposes and validates quantization for a gather layer with data input 0, an indices input 1 and
 * output 0. The data input and the output get identical descriptors, and validation limits both
 * originals to 8 or 16 bits.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

import java.util.List;

public class QInfoAdvGather extends QInfoAdv{

    public QInfoAdvGather(JInOutQInfo _origInOutQInfo) {
        super(_origInOutQInfo);

    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        JInOutQInfo jInOutQInfo = new JInOutQInfo();

        JQinfo inputOrig = origInOutQInfo.getInputs().get(0);
        JQinfo outputOrig = origInOutQInfo.getOutputs().get(0);

        // input
        JQinfo maxNbitsQinfo = getMaxNbitsQinfo(inputOrig, outputOrig);
        jInOutQInfo.addInput(new JQinfo(maxNbitsQinfo));

        // indices
        jInOutQInfo.addInput(new JQinfo(JQinfo.JQInfoType.SIGNED, Math.pow(2, 31), 32));

        // output
        jInOutQInfo.addOutput(new JQinfo(maxNbitsQinfo));

        return jInOutQInfo;
    }

    @Override
    protected JInOutQInfoWithError validateNBitsTensor(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {
        jInOutQInfo = validateNBitsTensor(flnDesc, jInOutQInfo,
                origInOutQInfo.getInputs().get(0), 0, "input",
                List.of(8, 16));
        return jInOutQInfo;
    }

    @Override
    protected JInOutQInfoWithError validateNBitsOutputs(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {
        jInOutQInfo = validateNBitsTensor(flnDesc, jInOutQInfo,
                origInOutQInfo.getOutputs().get(0), 0, "output",
                List.of(8, 16));
        return jInOutQInfo;
    }
}
