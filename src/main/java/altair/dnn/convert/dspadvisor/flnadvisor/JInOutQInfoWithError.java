/*
 * Extends the in/out q-info holder with a validity flag and an error-message list, so a validation
 * step can report a failure and its reasons.
 */
package altair.dnn.convert.dspadvisor.flnadvisor;

import java.util.ArrayList;
import java.util.List;

public class JInOutQInfoWithError extends JInOutQInfo {


    private List<String> error = new ArrayList<>();
    /**
     * Starts as valid and becomes invalid only through setValid(false).
     */
    private Boolean isValid = true;
    
    @Override
    public boolean isValid() {
        return isValid;
    }
    @Override
    public void setValid(boolean valid) {
        isValid = valid;
    }
    @Override
    public List<String> getErrorMessages() {
        return error;
    }
    @Override
    public void setErrorMessages(List<String> errorMessages) {
        error = errorMessages;
    }

    /**
     * Appends to whichever list is currently held, including one passed earlier to
     * setErrorMessages.
     */
    public void addErrorMessages(String errorMessages) {
        error.add(errorMessages);
    }
}
