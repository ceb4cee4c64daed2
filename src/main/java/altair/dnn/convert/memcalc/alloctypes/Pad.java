/*
 * Chooses the memory layout for a padding layer, in which the input and the padded output share
 * one serialization and a second output holds scratch. calcInOutTensorInfos marks the grown axes
 * with getPaddingIndices and may move the SIMD axis. It then may reorder axes so that the first
 * grown axis, found by getFirstPaddingSlice, is stored first. For rank above three it may also
 * place the SIMD axis next to it. Scratch is sized by calcMemScratch only for one-dimensional
 * tensors.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Pad extends SigLayerTypeApi {
	
	/**
	 * Reads input 0, output 0 as the padded tensor and output 1 as scratch; the returned outputs
	 * keep that order.
	 */
	@Override
	protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
		JTensorDesc inDesc = flnDesc.getInputs().get(0);
		JTensorDesc outDesc = flnDesc.getOutputs().get(0);
		JTensorDesc scratchDesc = flnDesc.getOutputs().get(1);
		
		//scratch uses its own sequential axis order with simd on axis 0
		JSerializationInfo scratchSer = new JSerializationInfo(Services.getSeries(0, 1, scratchDesc.getShape().size()), 0);
		
		List<Boolean> paddingIndices = getPaddingIndices(flnDesc);

		JSerializationInfo inOrigSer = inDesc.getSerializationInfo();
		int origSimdAxis = inOrigSer.getSimdAxis();
		int newSimdAxis = origSimdAxis;
		
		List<Integer> inShape = inDesc.getShape();
		List<Integer> outShape = outDesc.getShape();
		int nofDims = inShape.size();
		int simdSize = Constants.NBPV / inDesc.getJQinfo().getNbits();
		// Measured with the unchanged SIMD axis and used only in the threshold test below.
		int totalByteSize = Services.requiredByteSizeForInputsAndOutputs(flnDesc,newSimdAxis);
		int byteSizeThr=7388480;
		// The SIMD axis is re-chosen when it is padded while some other axis is not (rank above
		// one), or when the tensors pass the byte threshold.
		if ((paddingIndices.get(origSimdAxis) && nofDims > 1 && paddingIndices.contains(false)) || totalByteSize > byteSizeThr) {
			newSimdAxis = Services.getSimdAxisThatMinimizeMemConsump(inShape, outShape, origSimdAxis, simdSize,
					paddingIndices);
		}
		
		JSerializationInfo newSer = new JSerializationInfo(inOrigSer.getAxisOrder(), newSimdAxis);
		
		//refactor output tensor to handle out of bounds axis
		JTensorDesc newOutTensorDesc = new JTensorDesc(outShape, outDesc.getJQinfo(), outDesc.getSemantics(), newSer);
		// A pad with no grown axis yields 0 here, so it is laid out as if axis 0 grew.
		int padIndex = getFirstPaddingSlice(flnDesc);
		int memInc = Services.getPhyMemInc(newOutTensorDesc, padIndex);
		// When stepping the padded axis costs at least MAX_MEM_INC, it swaps places with the axis
		// stored first, e.g. order [0,1,2] with pad axis 2 becomes [2,1,0]; the SIMD axis is
		// unchanged.
		if (memInc >= Constants.MAX_MEM_INC) {
			int phPadIdx = Services.logicIdxToPhyIdx(newOutTensorDesc, padIndex);
			int logicIdxInFirstAxis = newOutTensorDesc.getSerializationInfo().getAxisOrder().get(0);
			List<Integer> newAxisOrder = new ArrayList<>(newOutTensorDesc.getSerializationInfo().getAxisOrder());
			newAxisOrder.set(0, padIndex);
			newAxisOrder.set(phPadIdx, logicIdxInFirstAxis);
			newSer = new JSerializationInfo(newAxisOrder, newSer.getSimdAxis());
		}

		if(newOutTensorDesc.getShape().size() > 3) {
			// Positions are read from newOutTensorDesc, which holds the order before the swap
			// above.
			int phPadIdx = Services.logicIdxToPhyIdx(newOutTensorDesc, padIndex);
			int phSimdIdx = Services.logicIdxToPhyIdx(newOutTensorDesc, newSimdAxis);
			int lastDim = newOutTensorDesc.getShape().size() - 1;
			boolean simdIdxAndPadIdxSequential = (phSimdIdx + 1 == phPadIdx) || (phSimdIdx == phPadIdx + 1);
			boolean simdIdxOrPadIdxFirst = (phPadIdx == 0) || (phSimdIdx == 0);
			boolean simdIdxOrPadIdxLast = (phPadIdx == lastDim) || (phSimdIdx == lastDim);
			//if padIdx or simdIdx are the first or last axis or they are sequential, this step is not required
			if (!simdIdxAndPadIdxSequential && !simdIdxOrPadIdxFirst && !simdIdxOrPadIdxLast) {
				// Two swaps put the padded axis in slot 0 and the SIMD axis in slot 1, e.g.
				// [0,1,2,3,4] with pad axis 1 and SIMD axis 3 becomes [1,0,2,3,4], then
				// [1,3,2,0,4].
				List<Integer> newAxisOrder = new ArrayList<>(newSer.getAxisOrder());
				newAxisOrder.set(0, padIndex);
				int logicIdxInFirstAxis = newOutTensorDesc.getSerializationInfo().getAxisOrder().get(0);
				newAxisOrder.set(phPadIdx, logicIdxInFirstAxis);
				int logicIdxInSecondAxis = newAxisOrder.get(1);
				int phSimdIdxNew = newAxisOrder.indexOf(newSimdAxis);
				newAxisOrder.set(1, newSimdAxis);
				newAxisOrder.set(phSimdIdxNew, logicIdxInSecondAxis);
				newSer = new JSerializationInfo(newAxisOrder, newSer.getSimdAxis());
			}
		}
		
		//memory for the scratch depends on the size of the dimensions that is increased, not on the output dimension
		JMemAssignment scratchMemAssigment;
		// Only a one-dimensional pad sizes scratch from its grown length; higher ranks get a fixed
		// assignment.
		if (nofDims == 1) {
			int nBits = inDesc.getJQinfo().getNbits();
			scratchMemAssigment = calcMemScratch(inDesc.getShape().get(0), outDesc.getShape().get(0), nBits);
		} else {
			scratchMemAssigment = new JMemAssignment(32, 32, 0, 0);
		}

		JOutTensorInfo outTensorInfoScarcth = new JOutTensorInfo(scratchMemAssigment, scratchSer);
		
		List<JInTensorInfo> inputs = Arrays.asList(new JInTensorInfo(newSer));
		// Input and output share newSer, so output memory reflects both reorderings.
		JMemAssignment outMemAssigment = super.initialCalcMem(new JTensorDesc(outShape, outDesc.getJQinfo(),
				outDesc.getSemantics(), newSer));
		List<JOutTensorInfo> outputs = Arrays.asList(new JOutTensorInfo(outMemAssigment, newSer), outTensorInfoScarcth);
		
		return new JInOutTensorInfos(inputs, outputs);
		
	}
	
	/**
	 * One flag per input axis, true only where the output dimension is larger.
	 */
	private List<Boolean> getPaddingIndices(JFlnDesc flnDesc) {
		List<Integer> inShape = flnDesc.getInputs().get(0).getShape();
		List<Integer> outShape = flnDesc.getOutputs().get(0).getShape();
		int nofDims = inShape.size();
		
		List<Boolean> paddingIndices = new ArrayList<>();
		for (int dimIdx = 0; dimIdx < nofDims; dimIdx++) {
			if (inShape.get(dimIdx) < outShape.get(dimIdx)) {
				paddingIndices.add(true);
			} else {
				paddingIndices.add(false);
			}
		}
		return paddingIndices;
	}
	
	private int getFirstPaddingSlice(JFlnDesc flnDesc) {
		List<Integer> inShape = flnDesc.getInputs().get(0).getShape();
		List<Integer> outShape = flnDesc.getOutputs().get(0).getShape();
		int nofDims = inShape.size();

		for (int dimIdx = 0; dimIdx < nofDims; dimIdx++) {
			if (inShape.get(dimIdx) < outShape.get(dimIdx)) {
				return dimIdx;
			}
		}
		return 0;
	}
	
	/**
	 * calculates scratch memory for pad operation - scratch memory is used only to hold constant
	 * element that should be added to input array in order to obtain padding 
	 */
	public static JMemAssignment calcMemScratch(int inDimSize, int outDimSize, int nBits) {
		int simd = Constants.NBPV / nBits;
		// Scratch holds only the added elements: the growth, rounded by Services.roundUp to the
		// per-vector element count, converted to bytes with 32 bytes added.
		int nofElements = Services.roundUp(outDimSize - inDimSize, simd);
		int nofBytesPerElement = nBits / 8;
		JMemAssignment memAssignment = new JMemAssignment(nofElements * nofBytesPerElement + 32, 32, 0, 0);
		return memAssignment;
	}
}
