/*
 * Chooses the allocation type that handles a convolution fused layer and the one that handles its
 * constant filter, and sizes the activation lookup table. getConvSlt sends group convolutions to
 * ConvGroup. Otherwise it picks a regular, dynamic-filter or first-layer variant, and isOptConv
 * reads the window and first layer and hands plain numbers to isOptConvCheck for that test.
 * getConvWeightsSlt applies the same kernel and channel limits before it compares filter sizes.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.DspAdvisor;
import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.layers.JConstLayer;
import altair.dnn.convert.memcalc.api.layers.JConvLayer;
import altair.dnn.convert.memcalc.api.layers.JLayer;
import altair.dnn.convert.memcalc.services.Services;

import java.util.Arrays;
import java.util.List;

public class ConvGeneral {
	/**
	 * True when some layer has type CONV_TYPE and the first layer's group count is not 1; the
	 * first layer is cast to JConvLayer only once such a layer is found.
	 */
	static boolean isGroupConv(JFlnDesc flnDesc) {
		for (JLayer layer : flnDesc.getLayers())
			if (layer.getLayerType().equals("CONV_TYPE") && ((JConvLayer) flnDesc.getLayers().get(0)).getGroupsNum() != 1)
				return true;
		return false;
	}

	/**
	 * Dilation is always read from the first layer, so that layer must be a JConvLayer.
	 */
	static boolean isDilated(JFlnDesc flnDesc) {
		int dH = ((JConvLayer) flnDesc.getLayers().get(0)).getDilationH();
		int dW = ((JConvLayer) flnDesc.getLayers().get(0)).getDilationW();
		return isDilated(dH, dW);
	}

	public static boolean isDilated(int dH, int dW) {
		return (dW > 1 || dH > 1);
	}

	/**
	 * Calls get() on the window without checking it, so the window must be present. Channels and
	 * width sit at indices 0 and 2 for C_H_W input and at 2 and 1 otherwise, and the width
	 * includes left and right padding before the size test.
	 */
	static boolean isOptConv(JFlnDesc flnDesc) {
		int kh = flnDesc.getWindowOpt().get().getKh();
		int kw = flnDesc.getWindowOpt().get().getKw();
		int sh = flnDesc.getWindowOpt().get().getSh();
		int sw = flnDesc.getWindowOpt().get().getSw();
		JTensorDesc inputDesc = flnDesc.getInputs().get(0);
		List<Integer> inputShape = inputDesc.getShape();
		int ichIdx = inputDesc.getLayout().equals(JLayout.C_H_W) ? 0 : 2;
		int wIdx = inputDesc.getLayout().equals(JLayout.C_H_W) ? 2 : 1;
		int inChs = inputShape.get(ichIdx);
		int W = inputShape.get(wIdx);
		int WPadded = W + flnDesc.getWindowOpt().get().getpLeft() + flnDesc.getWindowOpt().get().getpRight();
		int dH = ((JConvLayer) flnDesc.getLayers().get(0)).getDilationH();
		int dW = ((JConvLayer) flnDesc.getLayers().get(0)).getDilationW();
		boolean isConvGroup = isGroupConv(flnDesc);
		boolean isOptConvCheck = isOptConvCheck(WPadded, kh, kw, sh, sw, dH, dW, inChs);
		return !isConvGroup && (isOptConvCheck);
	}

	/**
	 * True only when every condition holds: square kernel, equal strides no larger than the
	 * kernel, few input channels, no dilation, and a minimum tile that fits under 8192.
	 */
	public static boolean isOptConvCheck(int wPadded, int kh, int kw, int sh, int sw, int dh, int dw, int inChs) {
		int WCeil32 = Services.roundUp(wPadded, 32);
		int kHDivisor = (sh == 2 && sw == 2) || kh > 3 ? 2 : 1;
		int kHUsed = Services.roundUp(kh, kHDivisor);
		boolean isStrideOne = sh == 1 && sw == 1;
		// Stride 1 allows kernels from 1 and up to 31 input channels; any other equal stride needs
		// a kernel of at least 2 and allows only 8 channels.
		int minKernel = isStrideOne ? 1 : 2;
		boolean firstConvKernel = (kh >= minKernel && kh <= 8 && kh == kw);
		boolean firstConvStride = (sh == sw && sh <= kh && sw <= kw);
		int maxIchFirstConv = isStrideOne ? 31 : 8;
		boolean firstConvInChannels = (inChs <= maxIchFirstConv);
		// With wPadded 64, kh = kw = 3 and stride 1, the divisor is 1, so the tile is 64 * 3 =
		// 192, under 8192, and the check passes; a 2x2 stride or a kernel over 3 rounds kh with
		// divisor 2 first.
		int firstConvMinTileSize = WCeil32 * kHUsed;
		int l1VecSize = 8192;//L1_VEC_SIZE
		boolean inputSizeCond = firstConvMinTileSize < l1VecSize;
		boolean isDilated = isDilated(dh, dw);
		if (firstConvKernel && firstConvStride && firstConvInChannels && inputSizeCond && !isDilated) return true;
		else return false;
	}

	/**
	 * Group convolutions return before the serialization is inspected, so ConvGroup never takes
	 * the first-conv path.
	 */
	public static SigLayerTypeApi getConvSlt(JFlnDesc flnDesc) {
		if (isGroupConv(flnDesc)) return new ConvGroup();
		JTensorDesc inputDesc = flnDesc.getInputs().get(0);
		List<Integer> regularConvAxisOrder = inputDesc.getLayout().equals(JLayout.C_H_W) ? Arrays.asList(1, 2, 0) : Arrays.asList(0, 1, 2);
		int regularConvSimdAxis = inputDesc.getLayout().equals(JLayout.C_H_W) ? 0 : 2;
		// For C_H_W input the expected order is [1, 2, 0] with SIMD axis 0, otherwise [0, 1, 2]
		// with SIMD axis 2; an input already in that form keeps the regular types.
		boolean regularConvSer = inputDesc.getSerializationInfo().getAxisOrder().equals(regularConvAxisOrder) && (inputDesc.getSerializationInfo().getSimdAxisOpt().get() == regularConvSimdAxis);
		boolean dynFilter = flnDesc.getInputs().get(1).getLayerType().equals("CONST_FILTER_CONVDYN_TYPE");
		if (regularConvSer) {
			if(dynFilter) return new ConvDyn();
			return new Conv();
		} else if (isOptConv(flnDesc) && !dynFilter) {
			return new FirstConv();
		} else {
			if(dynFilter) return new ConvDyn();
			return new Conv();
		}
	}

	/**
	 * A constant whose first target is a transposed convolution gets its own type before any shape
	 * is read.
	 */
	public static SigLayerTypeApi getConvWeightsSlt(JFlnDesc flnDesc) {
		JTensorDesc desc =  flnDesc.getOutputs().get(0);
		List<Integer> weightsShape = desc.getShape();
		JConstLayer jConstLayer = (JConstLayer) flnDesc.getLayers().get(0);
		List<JLayer> targetLayers = jConstLayer.getTargetLayers();
		if(!targetLayers.isEmpty() && targetLayers.get(0).getLayerType().equals("CONV_TRANSPOSE_TYPE"))
			return new ConstFilterConvTranspose();
		// C_H_W weights hold input channels, kh and kw at indices 1, 2 and 3; other layouts hold
		// kh, kw and input channels at 0, 1 and 2.
		int kh = desc.getLayout().equals(JLayout.C_H_W) ? weightsShape.get(2) : weightsShape.get(0);
		int kw = desc.getLayout().equals(JLayout.C_H_W) ? weightsShape.get(3) : weightsShape.get(1);
		int inCh = desc.getLayout().equals(JLayout.C_H_W) ? weightsShape.get(1) : weightsShape.get(2);
		// These are the stride-1 limits of isOptConvCheck, so only filters that a first
		// convolution could use are sized both ways.
		if (kh >= 1 && kh <= 8 && kh == kw && inCh <= 31) {
			JSerializationInfo serInfo = new JSerializationInfo(Services.getSeries(0, 1, 4), 2);
			if (desc.getLayout().equals(JLayout.C_H_W))
				serInfo = new JSerializationInfo(Arrays.asList(2, 3, 1, 0), 1);
			JTensorDesc tensorDesc = new JTensorDesc(weightsShape, desc.getJQinfo(), desc.getSemantics(), serInfo, desc.getLayout());
			ConstFilterConv regularConvFilter = new ConstFilterConv();
			ConstFilterFirstConv firstConvFilter = new ConstFilterFirstConv();
			// The regular size is computed on a copy of the descriptor carrying regular-conv
			// serialization; the first-conv type is returned whenever its size is greater than or
			// equal to that one.
			int regularConvFilterSize = regularConvFilter.initialCalcMem(tensorDesc).getStaticSize();
			int firstConvFilterSize = firstConvFilter.calcMem(flnDesc).get(0).getStaticSize();
			if (firstConvFilterSize >= regularConvFilterSize)
				return new ConstFilterFirstConv();
			else return new ConstFilterConv();
		} else return new ConstFilterConv();

	}

	public static int getLutBytesize(JFlnDesc flnDesc) {
		// The base is 32 bytes on LYNX and 0 elsewhere; a second layer that is neither RELU_TYPE
		// nor RELUX_TYPE raises it to 640 on LYNX or 512 elsewhere.
		int lutByteSize = DspAdvisor.hwName.equals(HwName.LYNX) ? 32 : 0;
		if (flnDesc.getLayers().size() > 1) {
			String actFuncLayerType = flnDesc.getLayers().get(1).getLayerType();
			if (!Arrays.asList("RELU_TYPE", "RELUX_TYPE").contains(actFuncLayerType))
				lutByteSize = DspAdvisor.hwName.equals(HwName.LYNX) ? 640 : 512;
		}
		return lutByteSize;
	}

}
