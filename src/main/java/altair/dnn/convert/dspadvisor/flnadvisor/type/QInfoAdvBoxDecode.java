/*
 * Advises quantization for box decoding: input 0 becomes signed 8-bit, input 1 becomes signed
 * 16-bit, and the output becomes signed 16-bit. Each tensor keeps only its first ml. validateQinfo
 * checks input 0 against a width of 8 and applies the 16-bit signed check to input 1 and the
 * output.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

public class QInfoAdvBoxDecode extends QInfoAdv {
    public QInfoAdvBoxDecode(JInOutQInfo origInOutQInfo) {
        super(origInOutQInfo);
    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        JInOutQInfo jInOutQInfo=new JInOutQInfo();
        //FIXME Then must be revisit when suporting Per tensor parms
        JQinfo input = origInOutQInfo.getInputs().get(0);
        // Only the first ml is kept, so a per-axis or per-element input becomes a single-scale
        // tensor.
        jInOutQInfo.addInput(new JQinfo(JQinfo.JQInfoType.SIGNED, input.getFirstMl(), 8));
        JQinfo boxes = origInOutQInfo.getInputs().get(1);
        jInOutQInfo.addInput(new JQinfo(JQinfo.JQInfoType.SIGNED, boxes.getFirstMl(), 16));
        JQinfo output0 = origInOutQInfo.getOutputs().get(0);
        jInOutQInfo.addOutput(new JQinfo(JQinfo.JQInfoType.SIGNED, output0.getFirstMl(), 16));
        return jInOutQInfo;
    }

    @Override
    public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc) {
        JInOutQInfoWithError jInOutQInfo = new JInOutQInfoWithError();
        // Input 0 must be exactly 8 bits; this overload takes a single allowed width instead of a
        // list.
        validateNBitsTensor(flnDesc,jInOutQInfo,origInOutQInfo.getInputs().get(0),0,"input",8);
        validate16BitsSigned(flnDesc,jInOutQInfo, origInOutQInfo.getInputs().get(1), 1, "Ancores");
        validate16BitsSigned(flnDesc,jInOutQInfo, origInOutQInfo.getOutputs().get(0), 0, "output");
        return  jInOutQInfo;
    }
}
