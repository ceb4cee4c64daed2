/*
 * Works out padding quantization so that input 0 and regular output 0 match. It takes the larger
 * of their bit counts and keeps the input's first ml. The output is then copied from the chosen
 * input inside a scratch-aware container. Validation requires input 0 and output 0 to pass the
 * 16-bit signed check.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithScratch;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

public class QInfoAdvPad extends QInfoAdv {

	public QInfoAdvPad(JInOutQInfo origInOutQInfo) {
		super(origInOutQInfo);
	}

	@Override
	public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc_) {
		
		JInOutQInfoWithScratch jInOutQInfoWithScratch = new JInOutQInfoWithScratch(origInOutQInfo, flnDesc_, true);

		int regularOutputIndex = 0;
		
		JQinfo input = origInOutQInfo.getInputs().get(0);
		JQinfo output = origInOutQInfo.getOutputs().get(regularOutputIndex);
		
		int maxNbits = Math.max(input.getNbits(), output.getNbits());
		
		// At exactly 8 bits the input's own qtype is kept; any other width becomes SIGNED. For
		// example, an 8-bit unsigned input with a 16-bit output gives 16-bit SIGNED.
		JQinfo.JQInfoType qTypeUsed = (maxNbits==8) ? input.getQtype(): JQinfo.JQInfoType.SIGNED;
		jInOutQInfoWithScratch.setInput(0, new JQinfo (qTypeUsed, input.getFirstMl(), maxNbits));
		
		jInOutQInfoWithScratch.setRegularOutput(regularOutputIndex, new JQinfo(jInOutQInfoWithScratch.getInputs().get(0)));

		return jInOutQInfoWithScratch.calcJInOutQInfo();
	}

	@Override
	public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc_) {
		
		JInOutQInfoWithError jInOutQInfo = new JInOutQInfoWithError();

		jInOutQInfo = validate16BitsSigned(flnDesc_, jInOutQInfo, origInOutQInfo.getInputs().get(0), 0, "input");
		jInOutQInfo = validate16BitsSigned(flnDesc_, jInOutQInfo, origInOutQInfo.getOutputs().get(0), 0, "output");
		
		return jInOutQInfo;

	}

}
