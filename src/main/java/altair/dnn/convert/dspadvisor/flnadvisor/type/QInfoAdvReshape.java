/*
 * Keeps a reshape's quantization unchanged apart from reducing input 0 to its first ml. Regular
 * output 0 is then built from that input inside a scratch-aware container. Validation only checks
 * input 0 against the 16-bit signed check; outputs are not checked.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithScratch;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

public class QInfoAdvReshape extends QInfoAdv {

	public QInfoAdvReshape(JInOutQInfo origInOutQInfo) {
		super(origInOutQInfo);
	}

	@Override
	public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc_) {

		JInOutQInfoWithScratch jInOutQInfoWithScratch = new JInOutQInfoWithScratch(origInOutQInfo, flnDesc_, true);

		JQinfo input = origInOutQInfo.getInputs().get(0);
		// Qtype and bit count come straight from the original input; any ml values after the first
		// are dropped.
		jInOutQInfoWithScratch.setInput(0, new JQinfo(input.getQtype(), input.getFirstMl(), input.getNbits()));

		jInOutQInfoWithScratch.setRegularOutput(0, new JQinfo(jInOutQInfoWithScratch.getInputs().get(0)));

		return jInOutQInfoWithScratch.calcJInOutQInfo();
	}

	@Override
	public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc_) {
		
		JInOutQInfoWithError jInOutQInfo = new JInOutQInfoWithError();
		jInOutQInfo = validate16BitsSigned(flnDesc_, jInOutQInfo, origInOutQInfo.getInputs().get(0), 0, "input");
		return jInOutQInfo;
		
	}

}
