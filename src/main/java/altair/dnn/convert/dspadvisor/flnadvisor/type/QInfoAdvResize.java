/*
 * Forces a resize step to 8 bits on both input 0 and regular output 0, keeping each one's qtype
 * and first ml. Both tensors are read from the scratch container, not from origInOutQInfo. No
 * validateQinfo override is present, so the inherited validation applies.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithScratch;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.services.Tuple;

public class QInfoAdvResize extends QInfoAdv {

	public QInfoAdvResize(JInOutQInfo origInOutQInfo) {
		super(origInOutQInfo);
	}

	@Override
	public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc_) {
		
		JInOutQInfoWithScratch jInOutQInfoWithScratch = new JInOutQInfoWithScratch(origInOutQInfo, flnDesc_, true);

		JQinfo input = jInOutQInfoWithScratch.getInputs().get(0);
		jInOutQInfoWithScratch.setInput(0, new JQinfo(input.getQtype(), input.getFirstMl(), 8));

		Tuple<Integer, JQinfo> output = jInOutQInfoWithScratch.getRegularOutputs().get(0);
		// The output's qtype and ml are taken from its own entry in the scratch container, not
		// from the input, so input and output can differ in ml.
		jInOutQInfoWithScratch.setRegularOutput(0, new JQinfo(output.b.getQtype(), output.b.getFirstMl(), 8));

		return jInOutQInfoWithScratch.calcJInOutQInfo();
	}
}
