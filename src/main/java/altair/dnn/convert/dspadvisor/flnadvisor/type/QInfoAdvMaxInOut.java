/*
 * Gives the input and the output one shared bit width, the larger of the two originals. Validation
 * checks both originals for width 8 or 16 and then passes each to validate16BitsSigned.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

import java.util.List;

public class QInfoAdvMaxInOut extends QInfoAdv{

    public QInfoAdvMaxInOut(JInOutQInfo _origInOutQInfo) {
        super(_origInOutQInfo);
    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        JInOutQInfo jInOutQInfo = new JInOutQInfo();

        JQinfo input = origInOutQInfo.getInputs().get(0);
        JQinfo output = origInOutQInfo.getOutputs().get(0);

        // For example, an 8-bit input with a 16-bit output gives 16 on both sides, while two 8-bit
        // tensors stay at 8.
        int maxNbits = Math.max(input.getNbits(), output.getNbits());

        // Any width other than 8 forces SIGNED on both sides. Only at 8 are the original qtypes
        // kept, so an unsigned 8-bit input stays unsigned.
        JQinfo.JQInfoType inputType = maxNbits != 8 ? JQinfo.JQInfoType.SIGNED : input.getQtype();
        JQinfo.JQInfoType outputType = maxNbits != 8 ? JQinfo.JQInfoType.SIGNED : output.getQtype();

        // input
        jInOutQInfo.addInput(new JQinfo(inputType, input.getMls(),
                maxNbits, input.getAxis(), input.getShapeType()));

        // output
        jInOutQInfo.addOutput(new JQinfo(outputType, output.getFirstMl(),
                maxNbits));

        return jInOutQInfo;
    }

    @Override
    public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc) {

        // Starts from a fresh result and does not call super.validateQinfo. The checks match those
        // in QInfoAdvInOut16b.
        JInOutQInfoWithError jInOutQInfo = new JInOutQInfoWithError();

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
