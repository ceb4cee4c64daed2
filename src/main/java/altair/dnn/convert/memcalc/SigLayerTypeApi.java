/*
 * Computes each tensor's memory footprint and builds output tensor info for one layer type.
 * calcMem and calcOutTensorInfo send each descriptor through initialCalcMem and then postCalcMem.
 * initialCalcMem picks a SIMD-aware size when the serialization fits the shape and a plain byte
 * count otherwise; postCalcMem rounds the result to the 32-byte granularity. calcInOutTensorInfos
 * gives default serializations: identity axis order, with the SIMD axis set per input position and
 * last for outputs. Output memory is then recomputed under those serializations.
 */
package altair.dnn.convert.memcalc;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.api.JSemantic;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.MathUtils;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;

public abstract class SigLayerTypeApi {
	
	/**
	 * Sizes are granulated to this byte unit.
	 */
	private static final int MemMinByteGranularity = 32;
	
	protected JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        // Serialization is used only when its axis order has one entry per dimension and the SIMD
        // axis falls inside the rank.
        if ((tensorDesc.getShape().size() == tensorDesc.getSerializationInfo().getAxisOrder().size()) &&
                (tensorDesc.getSerializationInfo().getSimdAxis() < tensorDesc.getShape().size())) {
			return initialCalcMemWithSerInfo(tensorDesc);
		} else { // serialization info does not match the tensor shape
			return initialCalcMemWithoutSerInfo(tensorDesc);
		}
	}

	protected static JMemAssignment initialCalcMemWithoutSerInfo(JTensorDesc tensorDesc) {
		// Integer division, so element widths under 8 bits give 0 bytes per element.
		int nofBytesPerElement = tensorDesc.getJQinfo().getNbits()/8;
		int dynamicSize = MathUtils.ceil(tensorDesc.shapeProduct()*nofBytesPerElement, MemMinByteGranularity);
		// Static space holds one entry per multiplier in the quantization info; both offsets start
		// at 0.
		int staticSize  = MathUtils.ceil(tensorDesc.getJQinfo().getMlSize()*nofBytesPerElement, MemMinByteGranularity);  
		return new JMemAssignment(dynamicSize, staticSize, 0, 0);
	}
	
	protected static JMemAssignment initialCalcMemWithSerInfo(JTensorDesc tensorDesc) {
		JTensorDesc PaddedTensorDesc = Services.getPaddedTensorDesc(tensorDesc);
		// Bits are capped at 32, and NBPV / bits gives the elements per vector; the padded tensor
		// is regrouped along its SIMD axis before sizing.
		int nofBits = Math.min(32, PaddedTensorDesc.getJQinfo().getNbits());
		int simdSize = Constants.NBPV / nofBits;
		int outSimdIdx = PaddedTensorDesc.getSerializationInfo().getSimdAxis();
		JTensorDesc newOutTensorDesc2 = Services.refactor(PaddedTensorDesc, outSimdIdx, simdSize, nofBits, false, 0);
		JMemAssignment memAssignment = Services.getDynamicMemAssigment(newOutTensorDesc2, false);
		
		return memAssignment;
	}
	
	protected JMemAssignment postCalcMem(JMemAssignment ma, JTensorDesc tensorDesc) {
	    return ma.granulate(MemMinByteGranularity);
    }
	
	public List<JMemAssignment> calcMem(List<JTensorDesc> tensorDescs) {
		List<JMemAssignment> JMemAssignments  = new ArrayList<JMemAssignment>();

		// One assignment per descriptor, in input order.
		tensorDescs.forEach((ts) -> JMemAssignments.add(postCalcMem(initialCalcMem(ts), ts)) );

		return JMemAssignments;
	}
	
	/**
	 * A fresh descriptor is built with the given serialization instead of td's own, so memory
	 * reflects the layout being proposed.
	 */
	public JOutTensorInfo calcOutTensorInfo(JTensorDesc td, JSerializationInfo serializationInfo) { 
		List<Integer> newShape = new ArrayList<Integer>(td.getShape());
		JQinfo newQinfo = new JQinfo(td.getJQinfo().getQtype(), td.getJQinfo().getMls(), td.getJQinfo().getNbits(), td.getJQinfo().getAxis(), td.getJQinfo().getShapeType());
		List<JSemantic> newSemantics = new ArrayList<JSemantic>(td.getSemantics());
		JSerializationInfo newSer = new JSerializationInfo(serializationInfo.getAxisOrder(), serializationInfo.getSimdAxis());
		
		JTensorDesc newTd = new JTensorDesc(newShape, newQinfo, newSemantics, newSer, td.getLayout());
		JMemAssignment memAssignment = postCalcMem(initialCalcMem(newTd), newTd);
		return new JOutTensorInfo(memAssignment, newSer);
	}
	
	/**
	 * Descriptors and serialization infos are paired by index, so more infos than descriptors
	 * would index past the descriptor list. Any extra descriptors get the order from getSeries(0,
	 * 1, rank) with SIMD axis 0. For example, 3 descriptors and 1 info give descriptors 1 and 2
	 * that default.
	 */
	public List<JOutTensorInfo> calcOutTensorInfo(List<JTensorDesc> tensorDescs, List<JSerializationInfo> serializationInfos) { 
		List<JOutTensorInfo> outTensorInfos = new ArrayList<JOutTensorInfo>();
		
		for (int i = 0; i < serializationInfos.size(); i++) {
			outTensorInfos.add(calcOutTensorInfo(tensorDescs.get(i), serializationInfos.get(i)));
		}
		if (tensorDescs.size() > serializationInfos.size()) {
			for (int i = serializationInfos.size() ; i < tensorDescs.size(); i++) {
				JTensorDesc desc = tensorDescs.get(i);
				JSerializationInfo ser = new JSerializationInfo(Services.getSeries(0, 1, desc.getShape().size()), 0);
				outTensorInfos.add(calcOutTensorInfo(desc, ser));
			}
		}
		
		return outTensorInfos;
	}
	
	protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
		List<JInTensorInfo> inTensors = calcInSerializationInfo(flnDesc);
		List<JOutTensorInfo> outTensors = calcOutSerializationInfo(flnDesc);
		return new JInOutTensorInfos(inTensors, outTensors);
	}

	/**
	 * Only the first four inputs get serialization info; any further inputs add nothing.
	 */
	protected List<JInTensorInfo> calcInSerializationInfo(JFlnDesc flndesc) {
		List<JInTensorInfo> inTensorInfoList = new ArrayList<JInTensorInfo>();
		JSerializationInfo serializationInfo0;
		JInTensorInfo jTensorInfo;
		if (flndesc.getInputs().size() > 0) {
			JTensorDesc inTensor = flndesc.getInputs().get(0);
			List<Integer> axisOrder0 = new ArrayList<Integer>();
			// The SIMD axis is the last dimension here; a rank-0 shape gives -1.
			int simdAxis0 = inTensor.getShape().size() - 1;
			axisOrder0 = Services.getSeries(0, 1, inTensor.getShape().size());

			serializationInfo0 = new JSerializationInfo(axisOrder0, simdAxis0);
			jTensorInfo = new JInTensorInfo(serializationInfo0);

			inTensorInfoList.add(jTensorInfo);

		}

		if (flndesc.getInputs().size() > 1) {
			JTensorDesc inTensor = flndesc.getInputs().get(1);
			List<Integer> axisOrder1 = new ArrayList<Integer>();

			int numOfelems = inTensor.getShape().size() - 1;
			// The second input uses the second-to-last axis, clamped at 0. Rank 4 gives axis 2,
			// and rank 1 gives 0.
			int simdAxis1 = (numOfelems - 1 < 0) ? 0 : numOfelems - 1;

			axisOrder1 = Services.getSeries(0, 1, inTensor.getShape().size());

			JSerializationInfo serializationInfo1 = new JSerializationInfo(axisOrder1, simdAxis1);
			jTensorInfo = new JInTensorInfo(serializationInfo1);
			inTensorInfoList.add(jTensorInfo);
		}

		if (flndesc.getInputs().size() > 2) {
			// The third input always gets order [0] with SIMD axis 0, whatever its shape.
			List<Integer> axisOrder2 = new ArrayList<Integer>();
			int simdAxis2 = 0;
			axisOrder2.add(0);
			JSerializationInfo serializationInfo2 = new JSerializationInfo(axisOrder2, simdAxis2);
			jTensorInfo = new JInTensorInfo(serializationInfo2);
			inTensorInfoList.add(jTensorInfo);
		}

		if (flndesc.getInputs().size() > 3) {
			JTensorDesc inTensor = flndesc.getInputs().get(3);
			int simdAxis3 = inTensor.getShape().size() - 1;

			List<Integer> axisOrder3 = Services.getSeries(0, 1, inTensor.getShape().size());
			JSerializationInfo serializationInfo3 = new JSerializationInfo(axisOrder3, simdAxis3);
			jTensorInfo = new JInTensorInfo(serializationInfo3);

			inTensorInfoList.add(jTensorInfo);
		}
		return inTensorInfoList;
	}

	/**
	 * Every output uses its last axis as the SIMD axis. The lists passed on are of equal length,
	 * so calcOutTensorInfo never takes its default branch from here.
	 */
	protected List<JOutTensorInfo> calcOutSerializationInfo(JFlnDesc flndesc) {
		List<JSerializationInfo> serializationInfoList = new ArrayList<JSerializationInfo>();
		JSerializationInfo serializationInfo;
		List<JTensorDesc> tensorDescs = new ArrayList<>();
		for (JTensorDesc outTensor : flndesc.getOutputs()) {
			int simdAxis = outTensor.getShape().size() - 1;

			List<Integer> axisOrder = Services.getSeries(0, 1, outTensor.getShape().size());
			serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
			serializationInfoList.add(serializationInfo);
			tensorDescs.add(
					new JTensorDesc(outTensor.getShape(), outTensor.getJQinfo(), outTensor.getSemantics(), serializationInfo, outTensor.getLayout()));
		}

		return calcOutTensorInfo(tensorDescs, serializationInfoList);
	}

}
