/*
 * Advises quantization for batch norm, with input 0 as the data tensor and inputs 1 and 2 as
 * constants. calcInOutQTypes widens all four tensors to the largest bit count among them.
 * validateQinfo checks that the edge kinds match that layout and that the constants' width equals
 * max(input 0, output). It then runs the 16-bit signed check on every tensor. Errors collect in
 * one result object, so a single call can report several problems.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

import java.util.Arrays;
import java.util.Collections;

public class QInfoAdvBatchNorm extends QInfoAdv {
    public QInfoAdvBatchNorm(JInOutQInfo origInOutQInfo) {
        super(origInOutQInfo);
    }

    @Override
    // Output and input must be equal bits
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        JInOutQInfo jInOutQInfo=new JInOutQInfo();
        JQinfo input0 = origInOutQInfo.getInputs().get(0);
        JQinfo input1 = origInOutQInfo.getInputs().get(1);
        JQinfo input2 = origInOutQInfo.getInputs().get(2);
        JQinfo output = origInOutQInfo.getOutputs().get(0);

        // Constants count toward the max here but not in validateQinfo. For example, input 8,
        // consts 16 and output 8 give 16 here, with all four rewritten to 16 bits.
        int maxNbits = Collections.max(Arrays.asList(input0.getNbits(), input1.getNbits(), input2.getNbits(), output.getNbits()));
        // At 16 bits the data input and the output are forced SIGNED, while the two constants keep
        // their own qtype at every width.
        JQinfo.JQInfoType jqInfo0Type = (maxNbits == 16) ?  JQinfo.JQInfoType.SIGNED : input0.getQtype();
        JQinfo.JQInfoType jqInfo1Type = input1.getQtype();
        JQinfo.JQInfoType jqInfo2Type = input2.getQtype();
        JQinfo.JQInfoType jqInfoOutType = (maxNbits == 16) ?  JQinfo.JQInfoType.SIGNED : output.getQtype();
        jInOutQInfo.addInput(new JQinfo(jqInfo0Type, input0.getMls(), maxNbits,input0.getAxis(),input0.getShapeType()));
        jInOutQInfo.addInput(new JQinfo(jqInfo1Type, input1.getMls(), maxNbits,input1.getAxis(),input1.getShapeType()));
        jInOutQInfo.addInput(new JQinfo(jqInfo2Type, input2.getMls(), maxNbits,input2.getAxis(),input2.getShapeType()));
        // The output keeps only its first ml, whereas the inputs keep their full ml arrays with
        // axis and shape type.
        jInOutQInfo.addOutput(new JQinfo(jqInfoOutType, output.getFirstMl(), maxNbits));
        return jInOutQInfo;
    }

    @Override
    public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc) {
        JInOutQInfoWithError jInOutQInfo = new JInOutQInfoWithError();
        // Expected Inputs types: <Sym>, <Const>, <Const>
        if (isConst(flnDesc.getInputEdges().get(0).first.getSourceLayerType())) {
            // The first input edge must come from a non-constant source layer; a constant there is
            // reported as an error.
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(getErrorMsgConst(flnDesc, 0));
        }
        // Inputs 1 and 2 must each come from a constant source layer, and each failure adds its
        // own message.
        if (!isConst(flnDesc.getInputEdges().get(1).first.getSourceLayerType())) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(getErrorMsgNotConst(flnDesc,1));
        }
        if (!isConst(flnDesc.getInputEdges().get(2).first.getSourceLayerType())) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(getErrorMsgNotConst(flnDesc,2));
        }

        JQinfo input0 = origInOutQInfo.getInputs().get(0);
        JQinfo output = origInOutQInfo.getOutputs().get(0);
        // The max ignores the constants, so input 8, output 8 and consts 16 give 8 and trigger the
        // width error below.
        int maxNbits = Collections.max(Arrays.asList(input0.getNbits(), output.getNbits()));

        // Either constant differing from that width fails this check; the message carries no
        // tensor indices.
        if ((origInOutQInfo.getInputs().get(1).getNbits() != maxNbits) ||
                (origInOutQInfo.getInputs().get(2).getNbits() != maxNbits)) {
            jInOutQInfo.setValid(false);
            //FIXME add data to Error
            jInOutQInfo.addErrorMessages("BatchNorm Const.Nbits should be equal to Max(Input.Nbits,output.Nbits");
        }
        // Indices restart at 0 for the output, so "input" or "output" plus the index identifies
        // each tensor.
        jInOutQInfo=validate16BitsSigned(flnDesc,jInOutQInfo, origInOutQInfo.getInputs().get(0), 0, "input");
        jInOutQInfo=validate16BitsSigned(flnDesc,jInOutQInfo, origInOutQInfo.getInputs().get(1), 1, "input");
        jInOutQInfo=validate16BitsSigned(flnDesc,jInOutQInfo, origInOutQInfo.getInputs().get(2), 2, "input");
        jInOutQInfo=validate16BitsSigned(flnDesc,jInOutQInfo, origInOutQInfo.getOutputs().get(0), 0, "output");

        return jInOutQInfo;
    }
}
