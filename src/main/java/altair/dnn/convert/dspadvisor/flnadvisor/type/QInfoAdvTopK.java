/*
 * Sets a top-k step's single input to 8 bits through getNewJQInfoWithConstBuffer, using its first
 * ml. Output 0 is built from the original output 0, and output 1 is added as 32-bit signed with ml
 * 2^31, which is 2147483648. The output bit-width hook is overridden to do nothing, so outputs are
 * not bit-checked.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

public class QInfoAdvTopK extends QInfoAdv {

	public QInfoAdvTopK(JInOutQInfo origInOutQInfo) {
		super(origInOutQInfo);
	}

	@Override
	public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc_) {
		
		JInOutQInfo jInOutQInfo = new JInOutQInfo();
		
		JQinfo input = origInOutQInfo.getInputs().get(0);
		jInOutQInfo.addInput(getNewJQInfoWithConstBuffer(flnDesc_ ,0, input.getQtype(), input.getFirstMl(), 8));		

		jInOutQInfo.addOutput(new JQinfo (origInOutQInfo.getOutputs().get(0)));
		// Output 1's ml and width are fixed and do not depend on any original tensor.
		jInOutQInfo.addOutput(new JQinfo(JQinfo.JQInfoType.SIGNED, Math.pow(2, 31), 32));		

		return jInOutQInfo;
	}

	@Override
	protected JInOutQInfoWithError validateNBitsOutputs(JFlnDesc flnDesc_, JInOutQInfoWithError jInOutQInfo) {
		return jInOutQInfo;
	}



}
