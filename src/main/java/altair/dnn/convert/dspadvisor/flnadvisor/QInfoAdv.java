/*
 * Checks an fln's input and output quantization descriptors against DSP limits and builds
 * replacement descriptors. validateQinfo runs the bit-width checks and then the common signedness
 * checks over origInOutQInfo, the descriptors set at construction. One JInOutQInfoWithError is
 * threaded through every step, so failures pile up as messages and clear the valid flag. Protected
 * hooks let subclasses change the allowed bit widths or add const-input checks. The const checks
 * rely on flnDesc input edges sharing positions with the stored inputs.
 */
package altair.dnn.convert.dspadvisor.flnadvisor;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.api.JQinfoWithBuffer;

import java.util.Arrays;
import java.util.List;

public abstract class QInfoAdv {
    /**
     * Starts as a new JInOutQInfo and is replaced by the one-argument constructor; every
     * validation reads inputs and outputs from here, not from the flnDesc passed in.
     */
    protected JInOutQInfo origInOutQInfo = new JInOutQInfo();

    public QInfoAdv(JInOutQInfo origInOutQInfo) {
        this.origInOutQInfo = origInOutQInfo;
    }

    public QInfoAdv() {
    }

    protected JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        // Returns the stored descriptors unchanged and ignores flnDesc, so any computed types must
        // come from an override.
        return origInOutQInfo;
    }

    //validates the qinfo against the DSP restrictions
    public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc){
        // Each step takes and returns the same accumulator, so a failure found early stays invalid
        // and keeps its message while later steps add theirs; nothing here sets valid back to
        // true.
        JInOutQInfoWithError jInOutQInfo = new JInOutQInfoWithError();
        jInOutQInfo = validateNBitsTensor(flnDesc, jInOutQInfo);
        jInOutQInfo = validateNBitsOutputs(flnDesc, jInOutQInfo);
        jInOutQInfo = generalValidations(flnDesc, jInOutQInfo);

        return jInOutQInfo;
    }

    protected JInOutQInfoWithError validateNBitsOutputs(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {
        int idx = 0;
        for (JQinfo qinfo : this.origInOutQInfo.getOutputs()) {
        }
        return jInOutQInfo;
    }

    protected JInOutQInfoWithError validateNBitsTensor(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {
        int idx = 0;
        for (JQinfo jQinfo : this.origInOutQInfo.getInputs()) {
            // idx++ gives each input its position (0, 1, 2 ...) for the message. Only 8 bits is
            // accepted by default, so a 16-bit input at position 1 adds an error naming input
            // number 1 and 16 bits.
            jInOutQInfo = validateNBitsTensor(flnDesc, jInOutQInfo, jQinfo, idx++, "input", 8);
        }
        return jInOutQInfo;
    }

    //validations which are common to all ops
    private JInOutQInfoWithError generalValidations(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo){
        int inIdx = 0;
        for (JQinfo jQinfo : this.origInOutQInfo.getInputs()) {
            // Both checks run on every port but reject only 16- and 32-bit unsigned, so an 8-bit
            // unsigned or any signed tensor passes.
            jInOutQInfo = validate16BitsSigned(flnDesc, jInOutQInfo, jQinfo, inIdx, "input");
            jInOutQInfo = validate32BitsSigned(flnDesc, jInOutQInfo, jQinfo, inIdx, "input");
            inIdx++;
        }

        int outIdx = 0;

        for (JQinfo jQinfo : this.origInOutQInfo.getOutputs()) {
            jInOutQInfo = validate16BitsSigned(flnDesc, jInOutQInfo, jQinfo, outIdx, "output");
            jInOutQInfo = validate32BitsSigned(flnDesc, jInOutQInfo, jQinfo, outIdx, "output");
            outIdx++;
        }
        return jInOutQInfo;
    }

    protected JInOutQInfoWithError validateNBitsTensor( JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo, JQinfo jQinfo, int idx, String portName, int validNBits) {
        return validateNBitsTensor(flnDesc, jInOutQInfo, jQinfo, idx, portName, Arrays.asList(validNBits));
    }

    protected JInOutQInfoWithError validateNBitsTensor( JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo, JQinfo jQinfo, int idx, String portName, List<Integer> validNBits) {
        int origNbits = jQinfo.getNbits();
        // contains compares Integer values, so the list must hold the exact widths allowed; an
        // empty list rejects every width.
        if (!validNBits.contains(origNbits)) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(getErrorMsgNbits(flnDesc, idx, origNbits, portName));
        }
        return jInOutQInfo;
    }

    protected JInOutQInfoWithError validate16BitsSigned( JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo, JQinfo jQinfo, int index, String portName) {
        int inNbits = jQinfo.getNbits();
        // getQtype() must not be null, since equals is called on it.
        if (inNbits == 16 && jQinfo.getQtype().equals(JQinfo.JQInfoType.UNSIGNED)) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(getErrorMsg16bitsUnsigned(flnDesc, index, portName));
        }
        return jInOutQInfo;
    }

    protected JInOutQInfoWithError validateUnsigned( JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo, JQinfo jQinfo, int index, String portName){
        if (jQinfo.getQtype().equals(JQinfo.JQInfoType.SIGNED)) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(getErrorMsg16bitsUnsigned(flnDesc, index, portName));
        }
        return jInOutQInfo;
    }

    protected JInOutQInfoWithError validate32BitsSigned( JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo, JQinfo jQinfo, int index, String portName){
        int inNbits = jQinfo.getNbits();
        if (inNbits == 32 && jQinfo.getQtype().equals(JQinfo.JQInfoType.UNSIGNED)) {
            jInOutQInfo.setValid(false);
            jInOutQInfo.addErrorMessages(getErrorMsg32bitsUnsigned(flnDesc, index, portName));
        }
        return jInOutQInfo;
    }

    protected String getErrorMsg16bitsUnsigned(JFlnDesc flnDesc, int index, String portName) {
        // Every message builder reads the first layer's type, so flnDesc must have at least one
        // layer or get(0) throws.
        return "layer: "+flnDesc.getLayers().get(0).getLayerType() +
                " with flnID: "+flnDesc.getFlnId() + ": " + portName + " " +  index + " does not support 16 bit unsigned";
    }

    protected String getErrorMsg32bitsUnsigned(JFlnDesc flnDesc, int index, String portName) {
        return "layer: "+flnDesc.getLayers().get(0).getLayerType() +
                " with flnID: "+flnDesc.getFlnId() + ": " + portName + " " +  index + " does not support 32 bit unsigned";
    }

    protected String getErrorMsgNbits(JFlnDesc flnDesc, int index, int inNbits, String portName) {
        return "layer: "+flnDesc.getLayers().get(0).getLayerType() +
                " with flnID: "+flnDesc.getFlnId() + ": " + portName + " number " + index + " not support " + inNbits + " number of bits";
    }

    protected JInOutQInfoWithError validateConsts(JFlnDesc flnDesc, JInOutQInfoWithError jInOutQInfo) {
        int idx = 0;
        for (JQinfo jQinfo : this.origInOutQInfo.getInputs()) {
            // idx++ moves past the current edge before the message is built, hence idx - 1 for
            // this input; a flnDesc with fewer input edges than stored inputs throws
            // IndexOutOfBoundsException.
            if(isConst(flnDesc.getInputEdges().get(idx++).first.getSourceLayerType())){
                jInOutQInfo.setValid(false);
                jInOutQInfo.addErrorMessages(getErrorMsgConst(flnDesc,idx - 1));
            }
        }
        return jInOutQInfo;
    }

    protected String getErrorMsgConst(JFlnDesc flnDesc, int index) {
        return "layer: "+flnDesc.getLayers().get(0).getLayerType() +
                " with flnID: "+flnDesc.getFlnId() + ": input number " +  index + " does not support const as input";
    }

    protected String getErrorMsgNotConst(JFlnDesc flnDesc, int index) {
        return "layer: "+flnDesc.getLayers().get(0).getLayerType() +
                " with flnID: "+flnDesc.getFlnId() + ": input number " +  index + " not supported as input, change to const";
    }

    protected JQinfo getNewJQInfoWithConstBuffer( JFlnDesc flnDesc, int inputNum, JQinfo.JQInfoType jqInfoType, double ml, int inNbits) {
        // A const source gets a JQinfoWithBuffer and any other source a plain JQinfo, both built
        // from the same type, ml and bit count.
        if(isConst(flnDesc.getInputEdges().get(inputNum).first.getSourceLayerType())){
            return new JQinfoWithBuffer(jqInfoType, ml, inNbits);
        }else{
            return new JQinfo(jqInfoType, ml, inNbits);
        }
    }

    protected JQinfo getNewJQInfoWithConstBuffer( JFlnDesc flnDesc, int inputNum, JQinfo.JQInfoType jqInfoType, double[] mls, int nbits, int mlAxis, JQinfo.JQinfoShapeType shapeType){
        // Same const-or-not choice as the scalar overload, for an ml array with its axis and shape
        // type.
        if(isConst(flnDesc.getInputEdges().get(inputNum).first.getSourceLayerType())){
            return new JQinfoWithBuffer(jqInfoType, mls, nbits, mlAxis, shapeType);
        }else{
            return new JQinfo(jqInfoType, mls, nbits, mlAxis, shapeType);
        }
    }


    public static JQinfo getMaxNbitsQinfo(JQinfo first, JQinfo second) {
        // The wider bit count wins; on equal width the larger first ml wins; on a full tie first
        // is returned. Example: 8 vs 16 bits picks the 16-bit one, and two 8-bit infos with first
        // ml 0.25 and 0.5 pick the 0.5 one.
        if (second.getNbits() > first.getNbits()) {
            return second;
        } else if (second.getNbits() == first.getNbits()) {
            if (second.getFirstMl() > first.getFirstMl()) {
                return second;
            }
        }
        return first;
    }

    protected static boolean isConst(String type){
        // Switching on a null string throws NullPointerException. Every listed case also starts
        // with CONST_, so the prefix test below gives the same answer for them; a type such as
        // CONST_FOO counts as const too, while INPUT_TYPE does not.
        switch(type){
            case "CONST_FILTER_CONV_TYPE":
            case "CONST_FILTER_FIRST_CONV_TYPE":
            case "CONST_FILTER_DW_CONV":
            case "CONST_FILTER_CONV_GROUP_TYPE":
            case "CONST_BIAS_TYPE":
            case "CONST_BIAS_MATMUL_TYPE":
            case "CONST_FILTER_MATMUL_TYPE":
            case "CONST_TYPE":
            case "CONST_LAYER_NORM_BETA_TYPE":
            case "CONST_LAYER_NORM_GAMMA_TYPE":
            case "CONST_GROUP_NORM_BETA_TYPE":
            case "CONST_GROUP_NORM_GAMMA_TYPE":
            case "CONST_BATCH_NORM_TYPE":
            case "CONST_ANCHORS_BOX_DECODE_TYPE":
            case "CONST_SUB_TYPE":
            case "CONST_ADD_TYPE":
            case "CONST_MUL_TYPE":
            case "CONST_EQUAL":
            case "CONST_DIV":
            case "CONST_MIN_TYPE":
            case "CONST_MAX_TYPE":
            case "CONST_DIV_TYPE":
                return true;
        }
        if (type.startsWith("CONST_")) {
            return true;
        }
        return false;
    }

}
