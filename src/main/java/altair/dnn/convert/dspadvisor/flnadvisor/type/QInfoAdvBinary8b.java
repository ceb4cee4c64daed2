/*
 * Advises quantization for two-input ops that always run at 8 bits. Both inputs and the output
 * keep their original qtypes while their width is set to 8. A PER_AXIS input has its ml array
 * broadcast to per-element over that input's shape. No validation hook is overridden, so the
 * checks are those of QInfoAdv.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoServices;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

public class QInfoAdvBinary8b extends QInfoAdv {
    public QInfoAdvBinary8b(JInOutQInfo origInOutQInfo) {
        super(origInOutQInfo);
    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        JInOutQInfo jInOutQInfo = new JInOutQInfo();
        JQinfo input0 = origInOutQInfo.getInputs().get(0);
        JQinfo input1 = origInOutQInfo.getInputs().get(1);
        JQinfo output = origInOutQInfo.getOutputs().get(0);

        double[] input0MlArray = input0.getMls();
        JQinfo.JQinfoShapeType input0UsedShapeType=input0.getShapeType();
        // The broadcast uses flnDesc's shape for the matching input index, so flnDesc input order
        // must match origInOutQInfo input order.
        if (input0.getShapeType().equals(JQinfo.JQinfoShapeType.PER_AXIS)) {
            input0UsedShapeType = JQinfo.JQinfoShapeType.PER_ELEMENT;
            input0MlArray = QInfoServices.mlBroadcast(input0.getMls(), input0.getAxis(), flnDesc.getInputs().get(0).getShape());
        }
        double[] input1MlArray = input1.getMls();
        JQinfo.JQinfoShapeType input1UsedShapeType=input1.getShapeType();
        if (input1.getShapeType().equals(JQinfo.JQinfoShapeType.PER_AXIS)) {
            input1UsedShapeType = JQinfo.JQinfoShapeType.PER_ELEMENT;
            input1MlArray = QInfoServices.mlBroadcast(input1.getMls(), input1.getAxis(), flnDesc.getInputs().get(1).getShape());
        }

        jInOutQInfo.addInput(new JQinfo(input0.getQtype(), input0MlArray, 8, input0.getAxis(), input0UsedShapeType));
        jInOutQInfo.addInput(new JQinfo(input1.getQtype(), input1MlArray, 8, input1.getAxis(), input1UsedShapeType));
        // The output gets only its first ml, even when the original carried several.
        jInOutQInfo.addOutput(new JQinfo(output.getQtype(), output.getFirstMl(), 8));
        return jInOutQInfo;
    }
}
