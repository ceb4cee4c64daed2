/*
 * Builds the input and output tensor infos for a layer, and sizes the memory of each output. Every
 * input and output gets the axis-order series from Services.getSeries(0, 1, rank) with SIMD axis
 * 0. Each output except the last is sized from its own descriptor by outputCalcMem. The last
 * output instead holds a scratch area, sized from the first input by scratchCalcMem. Both sizing
 * methods add the same 96-unit static extra.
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
import java.util.List;

public class Nms extends SigLayerTypeApi {

	@Override
	protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
		// Compute input tensors mem
		List<JInTensorInfo> inputs = new ArrayList<>();
		for (JTensorDesc jTensorDesc : flnDesc.getInputs()) {
			JInTensorInfo inTensorInfo = this.calcInTensorInfo(jTensorDesc);
			inputs.add(inTensorInfo);
		}

		List<JOutTensorInfo> outputs = new ArrayList<>();
		int nofOutputs = flnDesc.getOutputs().size();

		for (int outIdx = 0; outIdx < nofOutputs; outIdx++) {
			JTensorDesc tensorDesc = flnDesc.getOutputs().get(outIdx);
			JSerializationInfo outSer = calcOutSerializationInfo(tensorDesc);
			JTensorDesc outTensorDesc = new JTensorDesc(tensorDesc.getShape(), tensorDesc.getJQinfo(), tensorDesc.getSemantics(), outSer);
			JMemAssignment outMem;
			// Only the last output is sized from input 0, so a node with outputs needs at least
			// one input. With zero outputs the loop body never runs.
			if(outIdx == nofOutputs - 1) { // scratchMem is located in the last output.
				JTensorDesc boxesDescOrig = flnDesc.getInputs().get(0);
				JInTensorInfo boxesInTensorInfo = this.calcInTensorInfo(boxesDescOrig);
				// The boxes descriptor is rebuilt with the serialization that calcInTensorInfo
				// assigns, so scratchCalcMem refactors the layout the layer will actually read.
				JTensorDesc boxesDescWithSer = new JTensorDesc(boxesDescOrig.getShape(), boxesDescOrig.getJQinfo(), boxesDescOrig.getSemantics(), boxesInTensorInfo.getSerializationInfos().get(0));
				outMem = this.scratchCalcMem(boxesDescWithSer); // Calc mem of boxes
			} else {
				outMem = this.outputCalcMem(outTensorDesc);    // Calc mem of the other outputs.
			}
			JOutTensorInfo outTensorInfo = new JOutTensorInfo(outMem, outSer);
			outputs.add(outTensorInfo);
		}
		return new JInOutTensorInfos(inputs, outputs);
	}


	/**
	 * The element width comes from the quant info, except for rank-2 tensors, which are forced to
	 * 16 bits. The lane count is Constants.NBPV divided by that width. The descriptor is
	 * refactored on axis 0 with that lane count, and its dynamic assignment is taken.
	 */
	public JMemAssignment outputCalcMem(JTensorDesc tensorDesc) {
		int nofDims = tensorDesc.getShape().size();
		int nBits = tensorDesc.getJQinfo().getNbits();
		if (nofDims == 2) { // 2-D outputs are held in 16 bits
			nBits = 16;
		}
		int simd = Constants.NBPV / nBits;

		int simdIdx = 0;
		JTensorDesc newTensorDesc = Services.refactor(tensorDesc, simdIdx, simd, nBits, false, simdIdx);
		JMemAssignment memAssignment = Services.getDynamicMemAssigment(newTensorDesc,true);
		int tableMantSize = 32 * 1;
		int tableExpSize = 32 * 1;
		int inputExp = 32;
		// The static extra is 32 + 32 + 32 = 96. It is added on top of the static size from the
		// dynamic assignment, and the last two fields are set to 0.
		int totalExtraStatic = tableMantSize + tableExpSize + inputExp;
		JMemAssignment memAssigment = new JMemAssignment(memAssignment.getDynamicSize(), memAssignment.getStaticSize() + totalExtraStatic, 0, 0);

		return memAssigment;
	}

	/**
	 * Refactors the boxes on axis 0 twice: once as 16 lanes of 16 bits and once as 32 lanes of 8
	 * bits. The dynamic size is 6 times the first dim of the 16-bit view plus the first dim of the
	 * 8-bit view. For example, first dims of 10 and 5 give 60 + 5 = 65.
	 */
	public JMemAssignment scratchCalcMem(JTensorDesc inBoxes) {
		int simdIdx = 0;

		JTensorDesc newTensorDesc16Bits = Services.refactor(inBoxes, simdIdx, 16, 16, false, simdIdx);
		JTensorDesc newTensorDesc8Bits = Services.refactor(inBoxes, simdIdx, 32, 8, false, simdIdx);
		int tableMantSize = 32 * 1;
		int tableExpSize = 32 * 1;
		int inputExp = 32;
		int totalExtraStatic = tableMantSize + tableExpSize + inputExp;

		int totalDynamicSize = 2 * 3 * newTensorDesc16Bits.getShape().get(0) + newTensorDesc8Bits.getShape().get(0);

		// The static size is 32 plus the 96 extra, so 128.
		JMemAssignment memAssigment = new JMemAssignment(totalDynamicSize, 32 + totalExtraStatic, 0, 0);

		return memAssigment;
	}


	/**
	 * Inputs get the getSeries(0, 1, rank) axis order with SIMD axis 0, and no other serialization
	 * steps.
	 */
	protected JInTensorInfo calcInTensorInfo(JTensorDesc inTensor) {
		int nofDims = inTensor.getShape().size();
		JSerializationInfo serializationInfo = new JSerializationInfo(Services.getSeries(0, 1, nofDims), 0);
		JInTensorInfo jTensorInfo = new JInTensorInfo(serializationInfo);
		return jTensorInfo;
	}

	/**
	 * Outputs use the same serialization as inputs, so no reordering is needed between the input
	 * and output layouts.
	 */
	protected JSerializationInfo calcOutSerializationInfo(JTensorDesc tensor) {
		int nofDims = tensor.getShape().size();
		JSerializationInfo serializationInfo = new JSerializationInfo(Services.getSeries(0, 1, nofDims), 0);
		return serializationInfo;
	}






}
