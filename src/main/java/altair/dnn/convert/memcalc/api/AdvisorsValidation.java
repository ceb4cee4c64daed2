package altair.dnn.convert.memcalc.api;

import java.util.List;

/**
 * Allows advisors to return result of {@link DspAdvisorApi#calcInOutTensorInfos(JFlnDesc)} indicating whether
 * the advised tensorinfos are valid or not. Allows for advisor to provide reason for invalid code
 * (can be used to log reason for invalid DSP decisions, for e.g. when a layout is not supported for a operator)
 */
public interface AdvisorsValidation {
    /**
     * The validity flag and the message list have separate setters; nothing here ties one to the
     * other.
     */
    boolean isValid();
    void setValid(boolean val);
    List<String> getErrorMessages();
    void setErrorMessages(List<String> messages);
}
