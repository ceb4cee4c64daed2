/*
 * Lays out a layer whose input and output exchange their first two axes while axis 2 stays last
 * and axis 1 is the SIMD axis on both sides. initialCalcMem sizes a three-dimensional tensor after
 * granulating axis 0 to 32 and refactoring it, and any other rank as a one-dimensional tensor of
 * its first dimension only. calcInOutTensorInfos takes the output memory from calcMem.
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
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PadTranspose extends SigLayerTypeApi {
	

	@Override
	public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {

		int nofDims = tensorDesc.getShape().size();
		JTensorDesc newTensorDesc;
		if (nofDims == 3) {
			JTensorDesc descNew = tensorDesc.granulateDim(0,32);
			//update SIMD to this being the minimal and not padding
			int packNum = 1;
			newTensorDesc=Services.refactor(descNew,packNum,packNum*32, 8,false, 0);
		}else {
			newTensorDesc=new JTensorDesc(Arrays.asList(tensorDesc.getShape().get(0)),tensorDesc.getJQinfo(),tensorDesc.getSemantics());
		}
		return Services.getDynamicMemAssigment(newTensorDesc,true);
	}

	@Override
	public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
		boolean validInput = false;
		// Axis 1 is the SIMD axis for both input and output, whatever order is chosen.
		int simdAxis = 1;
		List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
		List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
		List<Integer> inAxisOrder = new ArrayList<>();
		List<Integer> outAxisOrder = new ArrayList<>();
		if (flnDesc.getInputs().size() > 0) {
			JTensorDesc inTensor=flnDesc.getInputs().get(0);
			List<Integer> curAxisOrder = inTensor.getSerializationInfo().getAxisOrder();
			// The input order is kept only when axes 0 and 1 fill its first two slots, that is
			// when axis 2 is last.
			if (curAxisOrder.size() == 3 && curAxisOrder.get(2) == 2) {
				inAxisOrder.add( curAxisOrder.get(0));
				inAxisOrder.add(curAxisOrder.get(1));
				validInput = true ;
			}
		}
		// Without inputs, or with an order whose last slot is not axis 2, the input falls back to
		// [1,0,2].
		if(!validInput) {
			inAxisOrder= new ArrayList<>(Arrays.asList(1, 0));	
		}
		inAxisOrder.add(2);
		JSerializationInfo inSerializationInfo = new JSerializationInfo(inAxisOrder, simdAxis);
		JInTensorInfo jTensorInfo = new JInTensorInfo(inSerializationInfo);
		inTensorInfoList.add(jTensorInfo);

		List<JSerializationInfo> outSerializationInfoList = new ArrayList<>();
		// The output lists the input's first two axes in reverse, e.g. input [0,1,2] gives output
		// [1,0,2] and the fallback [1,0,2] gives [0,1,2].
		outAxisOrder.add(inAxisOrder.get(1));
		outAxisOrder.add(inAxisOrder.get(0));
		outAxisOrder.add(2);

		JSerializationInfo outSerializationInfo = new JSerializationInfo(outAxisOrder,  simdAxis);
		outSerializationInfoList.add(outSerializationInfo);
		// Only the first output's memory is used; any further outputs get no tensor info.
		List<JMemAssignment>  memList= calcMem(flnDesc.getOutputs());
		
		outTensorInfoList.add(new JOutTensorInfo(memList.get(0), outSerializationInfoList.get(0)));
		return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
	}
}
