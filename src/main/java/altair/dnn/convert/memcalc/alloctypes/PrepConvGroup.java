/*
 * Sizes the constant coefficients of a grouped convolution as separate mantissa and exponent areas
 * and fixes the input layout to sequential axes with SIMD on axis 2. initialCalcMem accepts rank 5
 * or 4, reading group size from axis 2 and group count from the last axis.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.MathUtils;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;

public class PrepConvGroup extends ConstFilterCommon {

	/**
	 * Multiplier applied to the mantissa size from ConstFilterConvDw for rank-5 tensors.
	 */
	private static final int NUM_OF_MASKS = 8;

	@Override
	public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
		int nofDims = tensorDesc.getShape().size();
		if (nofDims == 5) {
			int groupSize = tensorDesc.getShape().get(2);
			int groups = tensorDesc.getShape().get(nofDims - 1);
			int ch = groups * groupSize;
			int coeffMantSize = ConstFilterConvDw.calcCoeffMantSize(tensorDesc) * NUM_OF_MASKS;
			// Exponent size depends only on total channels, groups times group size, through
			// MathUtils.ceil with 32.
			int coeffExpSize = MathUtils.ceil(ch,32);
			return new JMemAssignment(coeffMantSize, coeffExpSize, 0,0);
		} else if (nofDims == 4) {
			// Rank 4 reads axes 0 and 1 as kH and kW; its mantissa multiplies a 32-granular
			// kW*groupSize term by kH and by the 32-granular channel count.
			int kH = tensorDesc.getShape().get(0);
			int kW = tensorDesc.getShape().get(1);
			int groupSize = tensorDesc.getShape().get(2);
			int groups = tensorDesc.getShape().get(nofDims - 1);
			int ch = groups * groupSize;
			int coeffMantSize =  MathUtils.ceil(kW*groupSize,32)*kH*MathUtils.ceil(ch,32);
			int coeffExpSize = MathUtils.ceil(ch,32);
			return new JMemAssignment(coeffMantSize, coeffExpSize, 0,0);
		} else {
			// Any rank other than 4 or 5 throws, so callers must pass one of those.
			throw new RuntimeException("expecting 5d, got " + tensorDesc);
		}
	}

	@Override
	protected List<JInTensorInfo> calcInSerializationInfo(JFlnDesc flndesc) {
		List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
		
		JTensorDesc inTensor=flndesc.getInputs().get(0);

		int numOfelems = inTensor.getShape().size();

		// Axis 2, the group-size axis, is the SIMD axis; only input 0 gets tensor info.
		int simdAxis1 = 2;
		List<Integer> axisOrder1 = Services.getSeries(0, 1, numOfelems);
		JSerializationInfo serializationInfo1 = new JSerializationInfo(axisOrder1, simdAxis1);
		JInTensorInfo jTensorInfo1 = new JInTensorInfo(serializationInfo1);
		inTensorInfoList.add(jTensorInfo1);

		return inTensorInfoList;
	}

}
