/*
 * Gives all of an unstack step's tensors one shared bit count: the widest among the original
 * outputs. Each output keeps its own first ml but takes the input's qtype. validateQinfo returns a
 * new error holder without running any checks.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

public class QInfoAdvUnstack extends QInfoAdv {

	public QInfoAdvUnstack(JInOutQInfo origInOutQInfo) {
		super(origInOutQInfo);
	}

	@Override
	public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc_) {

		JInOutQInfo jInOutQInfo = new JInOutQInfo();

		int maxNbits = 0;
		// For example, outputs of 8 and 16 bits give 16 for the input and all outputs; with no
		// outputs the width stays 0.
		for (JQinfo jQinfo : origInOutQInfo.getOutputs())
			maxNbits = Math.max(maxNbits, jQinfo.getNbits());

		JQinfo origIn = origInOutQInfo.getInputs().get(0);
		jInOutQInfo.addInput(getNewJQInfoWithConstBuffer(flnDesc_, 0, origIn.getQtype(), origIn.getFirstMl(), maxNbits));

		for (JQinfo outJQinfo : origInOutQInfo.getOutputs())
			jInOutQInfo.addOutput(new JQinfo(origIn.getQtype(), outJQinfo.getFirstMl(), maxNbits));

		return jInOutQInfo;
	}

	@Override
	public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc_) {
		JInOutQInfoWithError jInOutQInfo = new JInOutQInfoWithError();
		return jInOutQInfo;
	}

}
