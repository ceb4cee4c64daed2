/*
 * Reuses QInfoAdvMaxInOut's result and then appends the original input 1 unchanged, so it lands
 * after the inputs the parent produced. validateQinfo only returns the parent's validation result.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

public class QInfoAdvPreluMaxInOut extends QInfoAdvMaxInOut {

	public QInfoAdvPreluMaxInOut(JInOutQInfo origInOutQInfo) {
		super(origInOutQInfo);
	}

	@Override
	public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc_) {
		JInOutQInfo jInOutQInfo  = super.calcInOutQTypes(flnDesc_);
		jInOutQInfo.addInput(origInOutQInfo.getInputs().get(1));
		return jInOutQInfo;
	}

	@Override
	public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc_) {
		JInOutQInfoWithError jInOutQInfo  = super.validateQinfo(flnDesc_);
		return jInOutQInfo;
	}

	
}
