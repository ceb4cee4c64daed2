/*
 * Holds the input and output JQinfo lists for one layer. It answers the validation contract as
 * always valid with no errors; JInOutQInfoWithError overrides that to carry a real flag and
 * messages.
 */
package altair.dnn.convert.dspadvisor.flnadvisor;

import altair.dnn.convert.memcalc.api.AdvisorsValidation;
import altair.dnn.convert.memcalc.api.JQinfo;

import java.util.ArrayList;
import java.util.List;

public class JInOutQInfo implements AdvisorsValidation {

    /**
     * The getters return these live lists, so a caller that adds to a returned list changes this
     * object.
     */
    private List<JQinfo> inputs = new ArrayList<>();
    private List<JQinfo> outputs = new ArrayList<>();

    public List<JQinfo> getInputs() {
        return inputs;
    }

    public void setInputs(List<JQinfo> inputs) {
        this.inputs = inputs;
    }

    public List<JQinfo> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<JQinfo> outputs) {
        this.outputs = outputs;
    }

    public void addInput(JQinfo jQinfo) {
        inputs.add(jQinfo);
    }

    public void addOutput(JQinfo jQinfo) {
        outputs.add(jQinfo);
    }


    /**
     * Always true, so a plain instance never stops FlnAdvisor after validation.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Ignored, so a plain instance cannot be marked invalid.
     */
    @Override
    public void setValid(boolean valid) {
        // no impl
    }

    /**
     * Returns a new empty list on each call, so anything added to it is not kept.
     */
    @Override
    public List<String> getErrorMessages() {
        return new ArrayList<>();
    }

    @Override
    public void setErrorMessages(List<String> errorMessages) {
        // no impl
    }

}
