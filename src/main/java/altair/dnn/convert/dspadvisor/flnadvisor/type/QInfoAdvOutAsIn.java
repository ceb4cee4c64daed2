/*
 * Makes a step's output use exactly the quantization of its input. It takes whichever of input 0
 * and output 0 getMaxNbitsQinfo picks, turns a multi-value per-axis ml into a per-element array
 * over input 0's shape, and uses that for the single input. The output is then built from that
 * input. Validation requires input 0 and output 0 to pass the 16-bit signed check.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfoWithError;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoServices;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;

public class QInfoAdvOutAsIn extends QInfoAdv {

	/**
	 * Set once by the constructor; true sends the input through getNewJQInfoWithConstBuffer, false
	 * builds a plain JQinfo.
	 */
	boolean addConstBufferToConstInputs;

	public QInfoAdvOutAsIn(JInOutQInfo origInOutQInfo, boolean addConstBufferToConstInputs) {
		super(origInOutQInfo);
		this.addConstBufferToConstInputs = addConstBufferToConstInputs;
	}

	@Override
	public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc_) {

		JInOutQInfo jInOutQInfo = new JInOutQInfo();

		JQinfo input = origInOutQInfo.getInputs().get(0);
		JQinfo output = origInOutQInfo.getOutputs().get(0);

		JQinfo maxNbitsQinfo = QInfoAdv.getMaxNbitsQinfo(input, output);

		double[] mlArray = maxNbitsQinfo.getMls();
		JQinfo.JQinfoShapeType qinfoShapeType = maxNbitsQinfo.getShapeType();

		// per-axis multipliers are expanded to one per element of the input
		if (maxNbitsQinfo.getShapeType().equals(JQinfo.JQinfoShapeType.PER_AXIS) && mlArray.length > 1) {
			int mlAxis = maxNbitsQinfo.getAxis();
			mlArray = QInfoServices.mlBroadcast(maxNbitsQinfo.getMls(), mlAxis,
					flnDesc_.getInputs().get(0).getShape());
			// Broadcasting gives one ml per element, so the shape type has to change with it, or
			// the array would not match the shape type.
			qinfoShapeType = JQinfo.JQinfoShapeType.PER_ELEMENT;
		}

		if (addConstBufferToConstInputs)
			jInOutQInfo.addInput(getNewJQInfoWithConstBuffer(flnDesc_, 0, maxNbitsQinfo.getQtype(), mlArray,
					maxNbitsQinfo.getNbits(), maxNbitsQinfo.getAxis(), qinfoShapeType));
		else
			jInOutQInfo.addInput(new JQinfo(maxNbitsQinfo.getQtype(), mlArray, maxNbitsQinfo.getNbits(),
					maxNbitsQinfo.getAxis(), qinfoShapeType));

		// The output is built from the input just added, so both share one qtype, ml array, bit
		// count, axis and shape type.
		jInOutQInfo.addOutput(new JQinfo(jInOutQInfo.getInputs().get(0)));
		return jInOutQInfo;

	}

	@Override
	public JInOutQInfoWithError validateQinfo(JFlnDesc flnDesc_) {

		JInOutQInfoWithError jInOutQInfo = new JInOutQInfoWithError();
		jInOutQInfo = validate16BitsSigned(flnDesc_, jInOutQInfo, origInOutQInfo.getInputs().get(0), 0, "input");
		jInOutQInfo = validate16BitsSigned(flnDesc_, jInOutQInfo, origInOutQInfo.getOutputs().get(0), 0, "output");
		return jInOutQInfo;

	}

}
