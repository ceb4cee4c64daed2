/*
 * Sets an L2-norm reduction's input 0 and output 0 to 16-bit signed, keeping the first ml of each
 * original tensor. The input goes through getNewJQInfoWithConstBuffer and the output is a plain
 * JQinfo. The two validation hooks accept 8 or 16 bits for every input and output instead of one
 * fixed width.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

import java.util.List;

public class QInfoAdvReduceL2Norm extends QInfoAdv {

	public QInfoAdvReduceL2Norm(JInOutQInfo origInOutQInfo) {
		super(origInOutQInfo);
	}

	@Override
	public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc_) {
		
		
		JInOutQInfo jInOutQInfo = new JInOutQInfo();

		JQinfo input = origInOutQInfo.getInputs().get(0);
		JQinfo output = origInOutQInfo.getOutputs().get(0);

		// The 16-bit width is applied to both tensors whatever their original widths; validation
		// accepts 8-bit originals because they are widened here.
		int numberOfBits =  16;
		
		jInOutQInfo.addInput(getNewJQInfoWithConstBuffer(flnDesc_ ,0, JQinfo.JQInfoType.SIGNED, input.getFirstMl(),
				numberOfBits));
		jInOutQInfo.addOutput(new JQinfo(JQinfo.JQInfoType.SIGNED, output.getFirstMl(), numberOfBits));

		return jInOutQInfo;

		
	}

	@Override
	protected JInOutQInfoWithError validateNBitsTensor(JFlnDesc flnDesc_, JInOutQInfoWithError jInOutQInfo) {
		int i = 0;
		for (JQinfo jQinfo : origInOutQInfo.getInputs())
			jInOutQInfo = validateNBitsTensor(flnDesc_, jInOutQInfo, jQinfo, i++, "input", List.of(8, 16));

		return jInOutQInfo;
	}

	@Override
	protected JInOutQInfoWithError validateNBitsOutputs(JFlnDesc flnDesc_, JInOutQInfoWithError jInOutQInfo) {
		int i = 0;
		for (JQinfo jQinfo : origInOutQInfo.getOutputs())
			jInOutQInfo = validateNBitsTensor(flnDesc_, jInOutQInfo, jQinfo, i++, "output", List.of(8, 16));

		return jInOutQInfo;
	}


	
}
