/*
 * Advises quantization for two-input elementwise ops. calcInOutQTypes gives both inputs and the
 * output one common width and broadcasts any per-axis ml array to per-element over that input's
 * shape. validateQinfo allows 16-bit inputs only for a fixed set of significant layer types and
 * applies the 16-bit signed check to every input. isSupport16bit reads the global
 * FlnAdvisor.hwName, so results depend on that static setting at call time.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.FlnAdvisor;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoServices;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// FIXME support const parms and outputs and Handle cases : const Op Const
public class QInfoAdvBinary extends QInfoAdv {
    public QInfoAdvBinary(JInOutQInfo origInOutQInfo) {
        super(origInOutQInfo);
    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        JInOutQInfo jInOutQInfo=new JInOutQInfo();
        //FIXME Then must be revisit when suporting Per tensor parms
        JQinfo input0 = origInOutQInfo.getInputs().get(0);
        JQinfo input1 = origInOutQInfo.getInputs().get(1);
        JQinfo output = origInOutQInfo.getOutputs().get(0);

        //FIXME check if the selection of max nbit is the behaviour we want
        int maxNbits = Collections.max(Arrays.asList(input0.getNbits(), input1.getNbits(), output.getNbits()));
        // When 16-bit is unsupported, the width collapses to 8 even if a tensor was wider; for
        // LYNX with DIV_TYPE, inputs 16 and 8 therefore become 8.
        maxNbits = isSupport16bit(flnDesc)?maxNbits:8;

        // Any width other than 8 forces all three tensors SIGNED; at 8 each keeps its original
        // qtype.
        JQinfo.JQInfoType input0Type = (maxNbits != 8) ? JQinfo.JQInfoType.SIGNED : input0.getQtype();
        JQinfo.JQInfoType input1Type = (maxNbits != 8) ? JQinfo.JQInfoType.SIGNED : input1.getQtype();
        JQinfo.JQInfoType outputType = (maxNbits != 8) ? JQinfo.JQInfoType.SIGNED : output.getQtype();

        boolean bothInputsAreConsts = isConst(flnDesc.getInputEdges().get(0).first.getSourceLayerType()) && isConst(flnDesc.getInputEdges().get(1).first.getSourceLayerType());
        double[] input0MlArray = input0.getMls();
        JQinfo.JQinfoShapeType input0UsedShapeType=input0.getShapeType();
        // A PER_AXIS input is expanded to one ml per element of that input's shape and then tagged
        // PER_ELEMENT, keeping the axis.
        if (input0.getShapeType().equals(JQinfo.JQinfoShapeType.PER_AXIS)) {
            input0UsedShapeType= JQinfo.JQinfoShapeType.PER_ELEMENT;
            input0MlArray = QInfoServices.mlBroadcast(input0.getMls(), input0.getAxis(), flnDesc.getInputs().get(0).getShape());
        }
        double[] input1MlArray = input1.getMls();
        JQinfo.JQinfoShapeType input1UsedShapeType=input1.getShapeType();
        if (input1.getShapeType().equals(JQinfo.JQinfoShapeType.PER_AXIS)) {
            input1UsedShapeType= JQinfo.JQinfoShapeType.PER_ELEMENT;
            input1MlArray = QInfoServices.mlBroadcast(input1.getMls(), input1.getAxis(), flnDesc.getInputs().get(1).getShape());
        }

        jInOutQInfo.addInput(new JQinfo(input0Type, input0MlArray, maxNbits,input0.getAxis(),input0UsedShapeType));
        jInOutQInfo.addInput(new JQinfo(input1Type, input1MlArray, maxNbits,input1.getAxis(),input1UsedShapeType));
        // The output always gets a single ml (its first), never an array.
        jInOutQInfo.addOutput(new JQinfo(outputType, output.getFirstMl(), maxNbits));

        return jInOutQInfo;
    }

    @Override
    public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc) {
        // Only the first significant layer type decides whether 16-bit inputs are allowed.
        String significantLayerType = flnDesc.getSignificantlayertype().get(0);
        List<String> allowed16Bits=Arrays.asList("MUL_TYPE","ADD_TYPE","SUB_TYPE","MIN_TYPE","MAX_TYPE","EQUAL","DIV_TYPE");
        int i=0;
        JInOutQInfoWithError jInOutQInfo = new JInOutQInfoWithError();

        for (JQinfo jQinfo :origInOutQInfo.getInputs()) {
            int inNbits = jQinfo.getNbits();
             // An 8-bit input always passes this test, and 16-bit is rejected for any type outside
             // allowed16Bits. Widths other than 8 and 16 pass this test and are left to
             // validate16BitsSigned.
             if (inNbits ==16 && !allowed16Bits.contains(significantLayerType)) {
                 jInOutQInfo.setValid(false);
                 jInOutQInfo.addErrorMessages(getErrorMsgNbits(flnDesc, i, inNbits, "input"));
             }
            jInOutQInfo=validate16BitsSigned(flnDesc,jInOutQInfo,jQinfo,i,"input");
            i++;
        }

        return jInOutQInfo;

    }

    /**
     * DIV for LYNX is not supported in 16b
     */
    protected boolean isSupport16bit(JFlnDesc flnDesc) {
        // Only the LYNX and DIV_TYPE pair disables 16-bit; every other hardware or layer type
        // returns true.
        if (FlnAdvisor.hwName.equals(HwName.LYNX) && (flnDesc.getSignificantlayertype().get(0).equals("DIV_TYPE"))) {
            return false;
        }
        return true;
    }
}
