/*
 * Result an advisor returns from calcInOutTensorInfos: one info per input and one per output, plus
 * a validity flag and a message. A new instance starts valid with an empty message, and the
 * setters let an advisor mark it invalid and say why. Both lists are kept by reference.
 */
package altair.dnn.convert.memcalc.api;

import java.util.List;

public class JInOutTensorInfos {
    /*************************Instance Members*************************/
    private boolean valid;
    private String message;
    private List<JOutTensorInfo> outTensorInfos;
    private List<JInTensorInfo> inTensorInfos;

    /***************************Constructor*****************************/
    public JInOutTensorInfos(List<JInTensorInfo> inTensorInfos, List<JOutTensorInfo> outTensorInfos) {
        this.outTensorInfos = outTensorInfos;
        this.inTensorInfos = inTensorInfos;
        this.valid = true;
        this.message = "";
    }

    /****************************Getter*********************************/
    public List<JOutTensorInfo> getOutTensorInfos() {
        return outTensorInfos;
    }
    public List<JInTensorInfo> getInTensorInfos() { return inTensorInfos;}
    public boolean isValid() {
        return valid;
    }
    public String getMessage() {
        return message;
    }

    /******************************Setter*******************************/
    public void setIsValid(Boolean isValid){
        this.valid = isValid;
    }
    public void setMessage(String resMessage){
        this.message = resMessage;
    }
}
