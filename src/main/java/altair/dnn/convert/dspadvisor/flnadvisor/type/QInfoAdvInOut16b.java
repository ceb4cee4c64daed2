/*
 * Moves a one-input, one-output layer to signed 16 bits on both sides. Validation checks the
 * original input and output for width 8 or 16 and then passes each to validate16BitsSigned.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

import java.util.List;

public class QInfoAdvInOut16b extends QInfoAdv{

    public QInfoAdvInOut16b(JInOutQInfo _origInOutQInfo) {
        super(_origInOutQInfo);

    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        JInOutQInfo jInOutQInfo = new JInOutQInfo();

        JQinfo input = origInOutQInfo.getInputs().get(0);
        JQinfo output = origInOutQInfo.getOutputs().get(0);

        // input
        jInOutQInfo.addInput(new JQinfo(JQinfo.JQInfoType.SIGNED, input.getMls(), 16, input.getAxis(), input.getShapeType()));

        // output
        jInOutQInfo.addOutput(new JQinfo(JQinfo.JQInfoType.SIGNED, output.getFirstMl(), 16));

        return jInOutQInfo;
    }

    @Override
    public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc) {

        // Starts from a fresh result and never calls super.validateQinfo, so only the four checks
        // below apply to this type.
        JInOutQInfoWithError jInOutQInfo = new JInOutQInfoWithError();

        // The width checks come first and the 16-bit checks follow. Each call returns the updated
        // result, which is reassigned before the next call.
        jInOutQInfo = validateNBitsTensor(flnDesc, jInOutQInfo,
                origInOutQInfo.getInputs().get(0), 0, "input", List.of(8, 16));

        jInOutQInfo = validateNBitsTensor(flnDesc, jInOutQInfo,
                origInOutQInfo.getOutputs().get(0), 0, "output", List.of(8, 16));

        jInOutQInfo = validate16BitsSigned(flnDesc, jInOutQInfo,
                origInOutQInfo.getInputs().get(0), 0, "input");

        jInOutQInfo = validate16BitsSigned(flnDesc, jInOutQInfo,
                origInOutQInfo.getOutputs().get(0), 0, "output");

        return jInOutQInfo;
    }
}
