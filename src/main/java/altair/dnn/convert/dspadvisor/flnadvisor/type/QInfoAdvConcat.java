/*
 * Advises quantization for concat: every input takes the output's bit width. Each input's ml is
 * drawn toward the output ml unless the two are too far apart, and the output is copied unchanged.
 * Both validation hooks apply only the 16-bit signed check, to every input and to the single
 * output.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

public class QInfoAdvConcat extends QInfoAdv {
    public QInfoAdvConcat(JInOutQInfo origInOutQInfo) {
        super(origInOutQInfo);
    }

    // If the output ml is too far above an input ml, the input takes the output ml
    // FIXME put as common?
    public final double  MAX_ML_RATIO=256;

    // Output and input must be equal bits
    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        JInOutQInfo jInOutQInfo=new JInOutQInfo();
        JQinfo outQinfo = origInOutQInfo.getOutputs().get(0);
        double outMl=outQinfo.getFirstMl();
        int i=0;
        for (JQinfo jQinfo :origInOutQInfo.getInputs()) {
            // The width comes from the output, not the input, so an 8-bit input feeding a 16-bit
            // output is advised as 16-bit.
            int inNbits = outQinfo.getNbits();
            JQinfo.JQInfoType inType=JQinfo.JQInfoType.SIGNED;
            if (inNbits==8) {
                // At 8 bits an UNSIGNED output makes every input UNSIGNED; otherwise each input
                // keeps its own qtype. At any other width inputs are SIGNED.
                inType = outQinfo.getQtype().equals(JQinfo.JQInfoType.UNSIGNED)?JQinfo.JQInfoType.UNSIGNED:jQinfo.getQtype();
            }
            // An input ml of 0 makes the ratio infinite, or NaN if both are 0; both fail the test
            // below, so the input takes outMl.
            double mlRatio=outMl/jQinfo.getFirstMl();
            // For example, with outMl 1024, an input ml of 2 gives ratio 512, which is at least
            // 256, so the input takes 1024. An input ml of 8 gives ratio 128 and keeps min(8,
            // 1024) = 8.
            double inMl = (mlRatio<MAX_ML_RATIO)? Math.min(jQinfo.getFirstMl(), outQinfo.getFirstMl()):outMl;
            // i is advanced after each use so the helper receives the input's position.
            jInOutQInfo.addInput(getNewJQInfoWithConstBuffer(flnDesc,i++,inType,inMl,inNbits));
        }
        jInOutQInfo.addOutput(new JQinfo(outQinfo));
        return jInOutQInfo;
    }

    @Override
    protected JInOutQInfoWithError validateNBitsTensor(JFlnDesc flnDesc,JInOutQInfoWithError jInOutQInfo) {
        int i=0;
        for (JQinfo jQinfo :origInOutQInfo.getInputs()) {
            jInOutQInfo=validate16BitsSigned(flnDesc,jInOutQInfo,jQinfo,i++,"input");
        }
        return jInOutQInfo;
    }

    @Override
    protected JInOutQInfoWithError validateNBitsOutputs(JFlnDesc flnDesc,JInOutQInfoWithError jInOutQInfo) {
        // Only output 0 is checked, even if more outputs exist.
        jInOutQInfo=validate16BitsSigned(flnDesc,jInOutQInfo,origInOutQInfo.getOutputs().get(0),0,"output");
        return jInOutQInfo;
    }
}
