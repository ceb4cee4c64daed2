/*
 * Passes through output 0 of the original info as the only entry and adds no inputs. The same
 * JQinfo object is added rather than a new one, so later changes to it show in both.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

public class QInfoAdvPlaceholder extends QInfoAdv {

	public QInfoAdvPlaceholder(JInOutQInfo origInOutQInfo) {
		super(origInOutQInfo);
	}

	@Override
	public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc_) {

		JInOutQInfo jInOutQInfo = new JInOutQInfo();

		JQinfo output = origInOutQInfo.getOutputs().get(0);
		jInOutQInfo.addOutput(output);

		return jInOutQInfo;
	}

}
