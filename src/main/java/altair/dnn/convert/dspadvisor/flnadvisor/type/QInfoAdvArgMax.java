/*
 * Advises quantization for an argmax node: input 0 passes through unchanged and the output is
 * forced to a fixed signed 16-bit type. The two validation hooks accept input 0 only at 8 or 16
 * bits and reject any output that is unsigned and not 8 bits wide.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

import java.util.List;

public class QInfoAdvArgMax extends QInfoAdv {
    public QInfoAdvArgMax(JInOutQInfo origInOutQInfo) {
        super(origInOutQInfo);
    }

    @Override
    //FIXME add special case when InputSize = 8, means operate on bASE dimension
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        JInOutQInfo jInOutQInfo=new JInOutQInfo();
        JQinfo input0 = origInOutQInfo.getInputs().get(0);
        jInOutQInfo.addInput(new JQinfo(input0));
        // The output ignores the original output info and gets SIGNED, ml 2^15 (32768.0) and 16
        // bits, whatever the input width.
        jInOutQInfo.addOutput(new JQinfo(JQinfo.JQInfoType.SIGNED, Math.pow(2, 15),16));
        return jInOutQInfo;
    }

    @Override
    protected JInOutQInfoWithError validateNBitsOutputs(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {
        // i tracks the output position so that each error message names the offending output
        // index.
        int i=0;
        for (JQinfo jQinfo :origInOutQInfo.getOutputs()) {
            // An UNSIGNED output at 16 bits fails here, while an UNSIGNED output at 8 bits or a
            // SIGNED output at any width passes.
            int outNbits = jQinfo.getNbits();
            // Unsigned argMax output is allowed only for 8b
            if ((outNbits != 8) && jQinfo.getQtype().equals(JQinfo.JQInfoType.UNSIGNED)) {
                jInOutQInfo.setValid(false);
                jInOutQInfo.addErrorMessages(getErrorMsg16bitsUnsigned(flnDesc, i, "output"));
            }
            i++;
        }
        return jInOutQInfo;
    }

    @Override
    protected JInOutQInfoWithError validateNBitsTensor(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {
        // Only input 0 is checked, against the allowed widths 8 and 16, through the base overload
        // that takes an explicit list.
        jInOutQInfo=validateNBitsTensor(flnDesc,jInOutQInfo, origInOutQInfo.getInputs().get(0),0,"input", List.of(8,16));
        return jInOutQInfo;
    }
}
