/*
 * Sets fixed quantization for non-max suppression: boxes are signed 16 bits, scores are unsigned 8
 * bits with ml 1.0, and three class, index and count outputs have fixed widths. The boxes keep the
 * first ml of their original, and every other entry ignores the original values. The result goes
 * through JInOutQInfoWithScratch. validateQinfo checks each original tensor against the width
 * expected at its position.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithScratch;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.services.Tuple;

public class QInfoAdvNMS extends QInfoAdv{

    public QInfoAdvNMS(JInOutQInfo _origInOutQInfo) {
        super(_origInOutQInfo);
    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {

        JInOutQInfoWithScratch jInOutQInfoWithScratch =
                new JInOutQInfoWithScratch(origInOutQInfo, flnDesc, false);

        // bboxes
        JQinfo inBoxes = origInOutQInfo.getInputs().get(0);
        // Only the first ml of the original boxes is kept, and the width becomes signed 16.
        jInOutQInfoWithScratch.setInput(0, new JQinfo(JQinfo.JQInfoType.SIGNED, inBoxes.getFirstMl(), 16));

        // scores
        jInOutQInfoWithScratch.setInput(1, new JQinfo(JQinfo.JQInfoType.UNSIGNED, 1.0, 8));

        // common
        @SuppressWarnings("UnnecessaryLocalVariable")
        JQinfo outBoxes = jInOutQInfoWithScratch.getRegularOutputs().get(0).b;
        // The output boxes keep the first ml of the helper's regular output 0 and are set to
        // signed 16.
        jInOutQInfoWithScratch.setRegularOutput(0, new JQinfo(JQinfo.JQInfoType.SIGNED, outBoxes.getFirstMl(), 16));

        // The scores output repeats the fixed unsigned 8-bit, ml 1.0 format of the scores input.
        // The three outputs set by index below use signed 16 with ml 2^15 for outputs 2 and 4, and
        // signed 32 with ml 2^31 for output 3.
        jInOutQInfoWithScratch.setRegularOutput(1, new JQinfo(JQinfo.JQInfoType.UNSIGNED, 1.0, 8));

        // outClasses
        jInOutQInfoWithScratch.setRegularOutput(2, new JQinfo(JQinfo.JQInfoType.SIGNED, Math.pow(2, 15), 16));

        // outIndices
        jInOutQInfoWithScratch.setRegularOutput(3, new JQinfo(JQinfo.JQInfoType.SIGNED, Math.pow(2, 31), 32));

        // nofMaxNofScoresAboutThr
        jInOutQInfoWithScratch.setRegularOutput(4, new JQinfo(JQinfo.JQInfoType.SIGNED, Math.pow(2, 15), 16));

        return jInOutQInfoWithScratch.calcJInOutQInfo();
    }

    @Override
    public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc) {

        // Starts fresh without calling super.validateQinfo. The calls below are not reassigned, so
        // the returned object is the one passed to each call and holds whatever they record on it.
        JInOutQInfoWithError jInOutQInfo = new JInOutQInfoWithError();

        validate16BitsSigned(flnDesc, jInOutQInfo,
                origInOutQInfo.getInputs().get(0), 0, "boxes");

        // Scores at index 1 must be exactly 8 bits on both sides. Boxes, classes and the count
        // output go through validate16BitsSigned, and the indices output goes through
        // validate32BitsSigned.
        validateNBitsTensor(flnDesc, jInOutQInfo,
                origInOutQInfo.getInputs().get(1), 1, "scores", 8);

        validate16BitsSigned(flnDesc, jInOutQInfo,
                origInOutQInfo.getOutputs().get(0), 0, "boxes");

        validateNBitsTensor(flnDesc, jInOutQInfo,
                origInOutQInfo.getOutputs().get(1), 1, "scores", 8);

        validate16BitsSigned(flnDesc, jInOutQInfo,
                origInOutQInfo.getOutputs().get(2), 2, "classes");

        validate32BitsSigned(flnDesc, jInOutQInfo,
                origInOutQInfo.getOutputs().get(3), 3, "outIndices");

        validate16BitsSigned(flnDesc, jInOutQInfo,
                origInOutQInfo.getOutputs().get(4), 4, "nofMaxNofScoresAboutThr");

        return jInOutQInfo;
    }
}
