/*
 * Lays out a layer with no inputs and one described output. An 8-bit three-dimensional output gets
 * a fixed axis order with post-padding on its H axis only, chosen by whether its layout is H_W_C.
 * Every other output goes through calcOutSerializationInfoGeneral, which picks the SIMD axis that
 * minimises memory and stores it first. In each case memory comes from the inherited
 * initialCalcMem applied to a descriptor carrying the new serialization.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaceHolder extends SigLayerTypeApi {
	
	@Override
	public List<JInTensorInfo> calcInSerializationInfo(JFlnDesc flndesc) {
		List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
		return inTensorInfoList;
	}
	
	@Override
	public List<JOutTensorInfo> calcOutSerializationInfo(JFlnDesc flndesc) {
		JTensorDesc tensorDesc=flndesc.getOutputs().get(0);

		//special handling to pre-arrange 8 bit 3D input
		if(tensorDesc.getShape().size()==3 && tensorDesc.getJQinfo().getNbits() == 8) {
			JLayout layout = tensorDesc.getLayout();
			if(layout.equals(JLayout.H_W_C)) 
			{
				// H is axis 0 in this layout - currently H padding only is supported !!!
				int hAxis=0;
				int origH=tensorDesc.getShape().get(hAxis);
				// Only H gets post-padding, in the amount Services.getPadRequired returns for its
				// length with argument 2; pre-padding is zero on all three axes.
				int hPad=Services.getPadRequired(origH, 2);
				List<Integer> postPad=Services.getConstList(3,0);
				postPad.set(hAxis, hPad);
				// Order [1,0,2] lists axis 1 first and makes it the SIMD axis.
				JSerializationInfo ser=new JSerializationInfo(Arrays.asList(1,0,2),Arrays.asList(0,0,0),postPad, 1);
				JTensorDesc newDesc=new JTensorDesc(tensorDesc.getShape(),tensorDesc.getJQinfo(),tensorDesc.getSemantics(),ser,tensorDesc.getLayerType(),tensorDesc.getLayout());
				JMemAssignment  memAssignment=super.initialCalcMem(newDesc);
				return Arrays.asList(new JOutTensorInfo(memAssignment,ser));
			}
			else 
			{
				// H is assumed at axis 1 for other layouts - currently H padding only is supported !!!
				int hAxis=1;
				int origH=tensorDesc.getShape().get(hAxis);
				int hPad=Services.getPadRequired(origH, 2);
				List<Integer> postPad=Services.getConstList(3,0);
				postPad.set(hAxis, hPad);
				// Here order [2,1,0] lists axis 2 first and makes it the SIMD axis; unlike the
				// H_W_C case, the descriptor is built without the layer type.
				JSerializationInfo ser=new JSerializationInfo(Arrays.asList(2,1,0),Arrays.asList(0,0,0),postPad, 2);
				JTensorDesc newDesc=new JTensorDesc(tensorDesc.getShape(),tensorDesc.getJQinfo(),tensorDesc.getSemantics(),ser,tensorDesc.getLayout());
				JMemAssignment  memAssignment=super.initialCalcMem(newDesc);
				return Arrays.asList(new JOutTensorInfo(memAssignment,ser));
				
			}
		}
		return calcOutSerializationInfoGeneral(flndesc);
	}	
	
	public List<JOutTensorInfo> calcOutSerializationInfoGeneral(JFlnDesc flndesc) {
		List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
		
		JTensorDesc outTensor = flndesc.getOutputs().get(0);
		List<Integer> outShape = outTensor.getShape();
		int simdAxis = outTensor.getSerializationInfo().getSimdAxis();
		int simdSize = Constants.NBPV / outTensor.getJQinfo().getNbits();
		// The output shape is passed as both input and output with no padding flags, so only size
		// decides the axis.
		simdAxis = Services.getSimdAxisThatMinimizeMemConsump(outShape, outShape, simdAxis, simdSize, new ArrayList<Boolean>());

		// The SIMD axis leads and the rest follow in ascending order, e.g. rank 4 with SIMD axis 2
		// gives [2,0,1,3].
		List<Integer> newAxisOrder = new ArrayList<>();
		newAxisOrder.add(simdAxis);
		for (int i = 0; i < outShape.size(); i++) {
			if (i != simdAxis) {
				newAxisOrder.add(i);
			}
		}
		JSerializationInfo serializationInfo = new JSerializationInfo(newAxisOrder, simdAxis);
		
		JTensorDesc newDesc=new JTensorDesc(outTensor.getShape(),outTensor.getJQinfo(),outTensor.getSemantics(),serializationInfo,outTensor.getLayerType(),outTensor.getLayout());
		JMemAssignment jMemAssignment = super.initialCalcMem(newDesc);
		JOutTensorInfo jTensorInfo = new JOutTensorInfo(jMemAssignment, serializationInfo);
		outTensorInfoList.add(jTensorInfo);

		return outTensorInfoList;
	}
	
}
