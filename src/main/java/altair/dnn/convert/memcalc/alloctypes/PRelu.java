/*
 * Builds its input and output tensor infos directly through the inherited getjInOutTensorInfos.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;

public class PRelu extends ElementWiseWithLUTGeneral {

	@Override
	protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
		return getjInOutTensorInfos(flnDesc);
	}

}
