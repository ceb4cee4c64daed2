/*
 * Works out the quantization settings for an oriented-box NMS step and checks the original
 * settings against fixed bit widths. calcInOutQTypes rebuilds three inputs and five regular
 * outputs inside a scratch-aware container: boxes and angles keep their first ml at 16 bits
 * signed, scores are pinned to 8-bit unsigned with ml 1.0, and the two remaining outputs get a
 * fixed 16-bit signed ml. validateQinfo checks each of those tensors in the same positions.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithScratch;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

public class QInfoAdvNMSOBB extends QInfoAdv {

	
	public QInfoAdvNMSOBB(JInOutQInfo origInOutQInfo) {
		super(origInOutQInfo);
	}

	@Override
	public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc_) {
		

		JInOutQInfoWithScratch jInOutQInfoWithScratch = new JInOutQInfoWithScratch(origInOutQInfo, flnDesc_, false);

		//Inputs:
		//boxes
		JQinfo inBoxes = origInOutQInfo.getInputs().get(0);
		// Only the first ml of the original boxes input is kept, so any per-axis or per-element ml
		// values collapse to a single one.
		jInOutQInfoWithScratch.setInput(0, new JQinfo(JQinfo.JQInfoType.SIGNED, inBoxes.getFirstMl(), 16));

		//scores
		jInOutQInfoWithScratch.setInput(1, new JQinfo(JQinfo.JQInfoType.UNSIGNED, 1.0, 8));

		//angles
		JQinfo inAngles = origInOutQInfo.getInputs().get(2);
		jInOutQInfoWithScratch.setInput(2, new JQinfo(JQinfo.JQInfoType.SIGNED, inAngles.getFirstMl(), 16));

		//Outputs:

		JQinfo outBoxes = jInOutQInfoWithScratch.getRegularOutputs().get(0).b;
		// Output boxes and angles are read from the scratch container's regular outputs, where the
		// tuple's b holds the JQinfo, not from origInOutQInfo.
		jInOutQInfoWithScratch.setRegularOutput(0, new JQinfo(JQinfo.JQInfoType.SIGNED, outBoxes.getFirstMl(), 16));

		jInOutQInfoWithScratch.setRegularOutput(1,new JQinfo(JQinfo.JQInfoType.UNSIGNED, 1.0, 8));

		// Fixed ml of 2^15, which is 32768, for the 16-bit signed output at index 2; output 4 uses
		// the same value.
		jInOutQInfoWithScratch.setRegularOutput(2,new JQinfo(JQinfo.JQInfoType.SIGNED, Math.pow(2.0, 15.), 16));

		JQinfo outAngles = jInOutQInfoWithScratch.getRegularOutputs().get(3).b;
		jInOutQInfoWithScratch.setRegularOutput(3, new JQinfo(JQinfo.JQInfoType.SIGNED, outAngles.getFirstMl(), 16));
		jInOutQInfoWithScratch.setRegularOutput(4,new JQinfo(JQinfo.JQInfoType.SIGNED, Math.pow(2.0, 15.), 16));
				
		return jInOutQInfoWithScratch.calcJInOutQInfo();
		
	
	}
	
	@Override
	public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc_) {
		JInOutQInfoWithError jInOutQInfo = new JInOutQInfoWithError();
		// Output checks reuse indices 0 to 4 within the output list, so an input and an output can
		// share an index and are told apart only by their label.
		validate16BitsSigned(flnDesc_, jInOutQInfo, origInOutQInfo.getInputs().get(0), 0, "boxes");
		validateNBitsTensor(flnDesc_, jInOutQInfo, origInOutQInfo.getInputs().get(1), 1, "scores", 8);
		validate16BitsSigned(flnDesc_, jInOutQInfo, origInOutQInfo.getInputs().get(2), 2, "angles");
		validate16BitsSigned(flnDesc_, jInOutQInfo, origInOutQInfo.getOutputs().get(0), 0, "boxes");
		validateNBitsTensor(flnDesc_, jInOutQInfo, origInOutQInfo.getOutputs().get(1), 1, "scores", 8);
		validate16BitsSigned(flnDesc_, jInOutQInfo, origInOutQInfo.getOutputs().get(2), 2, "classes");
		validate16BitsSigned(flnDesc_, jInOutQInfo, origInOutQInfo.getOutputs().get(3), 3, "angles");
		validate16BitsSigned(flnDesc_, jInOutQInfo, origInOutQInfo.getOutputs().get(4), 4, "nofMaxNofScoresAboutThr");
		return jInOutQInfo;
	}

}
