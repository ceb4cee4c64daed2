/*
 * Proposes 8-bit quantization for a one-input, one-output layer and keeps the original qtypes. A
 * constructor flag chooses how input 0 is built.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

public class QInfoAdvInOut8b extends QInfoAdv{

    /**
     * When true, input 0 goes through getNewJQInfoWithConstBuffer with the first ml only. When
     * false, all mls, the axis and the shape type are kept.
     */
    boolean addConstBufferToConstInputs = false;

    public QInfoAdvInOut8b(JInOutQInfo _origInOutQInfo, boolean _addConstBufferToConstInputs) {
        super(_origInOutQInfo);
        addConstBufferToConstInputs = _addConstBufferToConstInputs;
    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        JInOutQInfo jInOutQInfo = new JInOutQInfo();

        // Only input 0 and output 0 are read, so any further inputs or outputs are left out of the
        // result.
        JQinfo input = origInOutQInfo.getInputs().get(0);
        JQinfo output = origInOutQInfo.getOutputs().get(0);

        // input
        if (addConstBufferToConstInputs) {
            jInOutQInfo.addInput(getNewJQInfoWithConstBuffer(flnDesc, 0, input.getQtype(), input.getFirstMl(), 8));
        } else {
            jInOutQInfo.addInput(new JQinfo(input.getQtype(), input.getMls(), 8, input.getAxis(), input.getShapeType()));
        }

        // output
        jInOutQInfo.addOutput(new JQinfo(output.getQtype(), output.getFirstMl(), 8));

        return jInOutQInfo;
    }
}
