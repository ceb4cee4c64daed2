package altair.dnn.convert.dspadvisor.flnfusionadvisor;

import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.api.JTensorInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class FlnFusionAdvisor {
	
	/**
	 *  
	 * @param convOutTensorInfo conv output 
	 * @param addOutTensorInfo add output
	 * @param resInputTensorInfo residual tensor to add
	 * @param dh conv dilation 
	 * @param dw conv dilation
	 * @return true if residual fusion is supported
	 */
	public boolean addResidual(List<String> layerTypes, JTensorInfo convOutTensorInfo, Optional<JTensorInfo> reluOutTensorInfoOpt,
							   JTensorInfo addOutTensorInfo, JTensorInfo resInputTensorInfo, boolean addInputFromConst, int dh, int dw) {
		// Bits are checked on the add output, unless exactly three layers are fused, the third is
		// a ReLU type and its output info is present; then they are checked on the ReLU output.
		JTensorInfo lastLayerOutTensorInfo = addOutTensorInfo;
		if(layerTypes.size() == 3) { //check for ReLU fusion
			String lastLayerType = layerTypes.get(2);
			List<String> reluTypes = Arrays.asList("RELU_TYPE", "RELUX_TYPE");
			if(reluTypes.contains(lastLayerType) && reluOutTensorInfoOpt.isPresent()) {
				lastLayerOutTensorInfo = reluOutTensorInfoOpt.get();
			}
		}
		
		// Shapes must be exactly equal, so a residual that would need broadcasting disables
		// fusion.
		boolean noBC = convOutTensorInfo.getShape().equals(resInputTensorInfo.getShape());
		//ml should be 1:
		boolean oneMl = resInputTensorInfo.getJQinfo().getMlSize() == 1;
		//nbits:
		int resNumOfBits = resInputTensorInfo.getJQinfo().getNbits();
		boolean resNumOfBitsIs8 = resNumOfBits == 8;
		
		int lastLayerNumOfBits = lastLayerOutTensorInfo.getJQinfo().getNbits();
		boolean lastLayerNumOfBitsIs8 = lastLayerNumOfBits == 8;
				
		boolean bitsCondition = resNumOfBitsIs8 && lastLayerNumOfBitsIs8;
		//qtype:
		boolean convOutTensorSigned = convOutTensorInfo.getJQinfo().getQtype() == JQinfo.JQInfoType.SIGNED;
		//dilation:
		boolean noDilation = (dh == 1 && dw == 1);
		
		// Every condition must hold; a constant add input always disables fusion.
		return noBC && oneMl && !addInputFromConst && bitsCondition && convOutTensorSigned && noDilation;
	}
	
	
	/**
	 * Any bit width except 16 allows nonlinear fusion.
	 */
	public boolean nonLinFusion(JTensorInfo lastLayerOutTensorInfo) {
		return lastLayerOutTensorInfo.getJQinfo().getNbits() != 16;
	}
	

}
