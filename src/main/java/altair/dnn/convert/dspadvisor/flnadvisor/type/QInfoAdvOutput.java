/*
 * Uses the default behaviour of QInfoAdvDoNothing, but overrides the two-argument
 * validateNBitsTensor hook. The override checks every input of the original info with the 16-bit
 * signed check, labelled "input" and indexed by its position in the list.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

public class QInfoAdvOutput extends QInfoAdvDoNothing {

	public QInfoAdvOutput(JInOutQInfo origInOutQInfo) {
		super(origInOutQInfo);
	}


	@Override
	protected JInOutQInfoWithError validateNBitsTensor(JFlnDesc flnDesc_, JInOutQInfoWithError jInOutQInfo) {
		int i = 0;
		for (JQinfo jQinfo : origInOutQInfo.getInputs())
			jInOutQInfo = validate16BitsSigned(flnDesc_, jInOutQInfo, jQinfo, i++, "input");
		return jInOutQInfo;
	}

}
