/*
 * Stateless checks that decide whether a layer fits the accelerator's limits. They cover
 * grouped-convolution sizes, a multiply-then-add pair that can stand in for batch norm, whether a
 * convolution needs scratch memory, whether nonlinear coefficients may be decomposed, and whether
 * a filter must be zero-padded. Each method is independent and reads only its arguments, plus the
 * static checks in Conv and ConvGeneral.
 */
package altair.dnn.convert.dspadvisor.layeradvisor;

import altair.dnn.convert.memcalc.alloctypes.Conv;
import altair.dnn.convert.memcalc.alloctypes.ConvGeneral;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.api.JTensorInfo;
import altair.dnn.convert.memcalc.api.layers.JConvLayer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class LayerAdvisor {

	/**
	 * Valid only if ciPerConv is 1, 2, 4 or 8, both kernel sizes are in 1..12, and coPerConv is a
	 * whole multiple of ciPerConv of at least 1. For example, ciPerConv 4 with coPerConv 12 gives
	 * 3.0 and passes, while coPerConv 6 gives 1.5 and fails.
	 */
	public boolean isValidConvGroup(int kh, int kw, int nofGroups, int ciPerConv, int coPerConv) {
		Set<Integer> validGroupSizes = new HashSet<Integer>(Arrays.asList(1, 2, 4, 8));
		Set<Integer> validK = new HashSet<Integer>(IntStream.rangeClosed(1, 12).boxed().collect(Collectors.toList()));

		boolean validGroupSize = validGroupSizes.contains(ciPerConv);
		boolean legalKH = validK.contains(kh);
		boolean legalKW = validK.contains(kw);

		double depthMultiplier = (double) coPerConv / ciPerConv;
		boolean symC = depthMultiplier >= 1 && Math.floor(depthMultiplier) == depthMultiplier;

		boolean valid = (validGroupSize && legalKH && symC && legalKW);

		return valid;
	}
	
	
	public boolean isValidBatchNorm(JTensorInfo inputTensorInfo, 
									   JTensorInfo mulConstTensorInfo,
									   JTensorInfo addConstTensorInfo,
									   JTensorInfo mulOutTensorInfo,
									   JTensorInfo addOutTensorInfo) {
		// Both constants must share one shape that broadcasts onto the input, and the add output
		// must keep the input's shape.
		boolean shapesOKforReplacment =  
				 mulConstTensorInfo.getShape().equals(addConstTensorInfo.getShape()) && 
				 constShapeOK(mulConstTensorInfo.getShape(), inputTensorInfo.getShape()) &&  
				 inputTensorInfo.getShape().equals(addOutTensorInfo.getShape());  
		

		boolean nbitsOK = inputTensorInfo.getJQinfo().getNbits() == 8 &&
						  mulConstTensorInfo.getJQinfo().getNbits() == 8 &&
						  addConstTensorInfo.getJQinfo().getNbits() == 8 && 
						  addOutTensorInfo.getJQinfo().getNbits() == 8;
		
		// Only the add output's bit width is tested; the multiply output is checked for signedness
		// alone.
		boolean qInfoOKforReplacment = nbitsOK &&
					mulOutTensorInfo.getJQinfo().getQtype() == JQinfo.JQInfoType.SIGNED;
		
		return shapesOKforReplacment && qInfoOKforReplacment;
	}
	
	/**
	 * An all-ones shape of any rank passes as a scalar. Otherwise exactly one entry may differ
	 * from 1, the ranks must match, and that entry must equal the input's size on the same axis.
	 * Because only one entry differs from 1, indexOf finds its position. For example, [1,56,1]
	 * against [1,56,7] passes.
	 */
	private boolean constShapeOK(List<Integer> constShape, List<Integer> inputShape) {
		List<Integer> nonScalarDims = constShape.stream().filter(i -> i != 1).collect(Collectors.toList());
		if(nonScalarDims.isEmpty()) return true;  //only 1's, scalar
		if(nonScalarDims.size() != 1) return false;  //more than one non-1 dimension
		int dim = constShape.indexOf(nonScalarDims.get(0)); //example: const shape = [1, 56, 1], dim = 1
		return constShape.size() == inputShape.size() && constShape.get(dim).equals(inputShape.get(dim));
	}

	public boolean conv2dHasScratch(JConvLayer conv, int ci, int co) {
		boolean isGrConv = conv.getGroupsNum() > 1;
		// Scratch memory is needed for a grouped convolution or when the small-channel output
		// optimisation applies.
		boolean isOutSimdOpt = Conv.isSmallNumOfChannelsOpt(ci, co, 
				conv.getWindow().getSh(), conv.getWindow().getSw(), conv.getWindow().getKh(), conv.getWindow().getKw(),
				ConvGeneral.isDilated(conv.getDilationH(), conv.getDilationW()), 8 /*fixed*/); 
		return isGrConv || isOutSimdOpt;
	}
	
	private int getExpFromMl(double ml) {
		// Ceiling of log2(ml); for example, ml 5 gives log2 of about 2.32, so 3.
		return (int) Math.ceil(Math.log(ml) / Math.log(2));
	}
	
	public boolean isNonLinCoeffDecompAllowed(List<Double> mlsCoeff, double mlifmap, List<Double> mlsbias) {
		
		// decomposition is allowed only if, for every coefficient, the exponent after
		// the psum back-off is not below the exponent of the matching bias ml.
		final int convOfmapBits = 32;
		final int ifmapNumOfBits = 8;
		final int coeffNBits = 8;

		// 32 - 8 - 8 + 1 = 17 bits of partial-sum headroom.
		int backoffPsum = convOfmapBits - ifmapNumOfBits - coeffNBits + 1;

		int ifmapExp = getExpFromMl(mlifmap);
		int i = 0;
		for(double mlCoeff : mlsCoeff) {
			int biasAfterOpt = getExpFromMl(mlCoeff) + ifmapExp + backoffPsum;
			// mlsbias is read by the same index as mlsCoeff, so it needs at least as many entries.
			// For example, coefficient exponent 3 plus ifmap exponent 1 plus 17 gives 21; a bias
			// exponent of 22 refuses decomposition.
			boolean needOpt = biasAfterOpt < getExpFromMl(mlsbias.get(i++));
			if(needOpt) {
				return false;
			}
		}
		
		return true;
	}

	
	/**
	 * Grouped convolutions are always padded. On the optimised path, a kernel side above 3 is
	 * split by 2 and padded when odd, so kh 5 pads and kh 3 does not. Otherwise a kernel side
	 * above 3, a non-square kernel, or dilation pads.
	 */
	public boolean isConv2DFilterPaddedWithZero(int groupsNum, int kh, int kw, int sh, int sw, int dh, int dw, int ci) {
		boolean isConvGroup = (groupsNum > 1);
		boolean isOptConv = ConvGeneral.isOptConvCheck(1, kh, kw, sh, sw, dh, dw, ci);
		if (isConvGroup) {
			return true;
		} else if (isOptConv) {
			int nofPhasesH = 1;
			int nofPhasesW = 1;
			int kHDivisor = (kh > 3) ? 2 : nofPhasesH;
			int kWDivisor = (kw > 3) ? 2 : nofPhasesW;
			if (Math.floorMod(kh, kHDivisor) != 0) {
				return true;
			} else if (Math.floorMod(kw, kWDivisor) != 0) {
				return true;
			} else {
				return false;
			}
		} else {
			boolean isBigKernel = (kh > 3) || (kw > 3);
			boolean isSymetricKernel = (kh == kw);
			boolean isDilation = ConvGeneral.isDilated(dh, dw);
			if (isBigKernel || !isSymetricKernel || isDilation) {
				return true;
			} else {
				return false;
			}
		}
		
	}
	
	/**
	 * Padding is reported for every input.
	 */
	public boolean isConv2DTransposeFilterPaddedWithZero(int kh, int kw, int sh, int sw, int dh, int dw, int ci) {
		return true;
	}
	
}
