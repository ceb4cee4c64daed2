/*
 * Computes static memory for a convolution filter. initialCalcMem first brings the descriptor into
 * the H_W_C layout. For a four-dimensional filter it then pads the output channels, possibly the
 * kernel height and width, and the input channel axis, before requesting a static assignment. Any
 * other rank is treated as a fully connected filter reduced to one dimension.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.DspAdvisor;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;
import altair.dnn.convert.memcalc.services.Tuple;

import java.util.Arrays;
import java.util.List;

public class ConstFilterConv extends ConstFilterCommon {

    @Override
    public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {

        JTensorDesc fixedTensorDesc;
        if (!layoutHWC(tensorDesc)) {
            fixedTensorDesc = unfixedToFixedTD(tensorDesc);
        } else {
            fixedTensorDesc = new JTensorDesc(tensorDesc);
        }

        JTensorDesc newTensorDesc;
        List<Integer> layoutAxisOrder;
        int simd;
        int nofDims = fixedTensorDesc.getShape().size();

        if (nofDims == 4) {
            simd = 2;

            //1. compensating alignments
            JTensorDesc descRoundUpOch = fixedTensorDesc.granulateDim(3, 32);
            JTensorDesc descRoundUpOchkHkW = descRoundUpOch;
            layoutAxisOrder = Services.getSeries(0, 1, descRoundUpOch.getShape().size());

            int origKh = descRoundUpOch.getShape().get(layoutAxisOrder.indexOf(0));
            int origKw = descRoundUpOch.getShape().get(layoutAxisOrder.indexOf(1));

            // Kernel granularity applies only when both sides exceed 3, at least one side is not a
            // multiple of 3, and neither side is 5 or 7. A 4x4 kernel qualifies, while 6x6 (both
            // multiples of 3) and 7x4 do not.
            if (origKh > 3 && origKw > 3 && (Math.floorMod(origKh, 3) != 0 || Math.floorMod(origKw, 3) != 0)
                    && origKh != 5 && origKw != 5 && origKw != 7 && origKh != 7) {
                Tuple<Integer, Integer> kernelGranularity = Services.getKernelGranularity(origKh, origKw);
                int kHGranularity = kernelGranularity.a;
                int kWGranularity = kernelGranularity.b;

                JTensorDesc descRoundUpOchkH = descRoundUpOch.granulateDim(0, kHGranularity);
                descRoundUpOchkHkW = descRoundUpOchkH.granulateDim(1, kWGranularity);
            }

            // 2. Rolling Window
            int weightsNbits = descRoundUpOchkHkW.getJQinfo().getNbits();
            int ichGrainSize;
            if (DspAdvisor.hwName.equals(HwName.LYNX)) {
                // On LYNX, the input channel grain is the per-vector bit count divided by the
                // weight bit width of the original descriptor; on other hardware it is 32.
                ichGrainSize = Constants.NBPV / tensorDesc.getJQinfo().getNbits();
            } else {
                ichGrainSize = 32;
            }
            JTensorDesc newTensorDescNoSer = Services.refactor(descRoundUpOchkHkW, 2, ichGrainSize, weightsNbits, true, 3);
            // The serialization uses the identity axis order with SIMD on axis 2, the input
            // channel axis refactored above.
            newTensorDesc = new JTensorDesc(newTensorDescNoSer.getShape(), newTensorDescNoSer.getJQinfo(), newTensorDescNoSer.getSemantics(),
                    new JSerializationInfo(layoutAxisOrder, simd), newTensorDescNoSer.getLayout());

        } else {
            // FC filter case
            newTensorDesc = new JTensorDesc(Arrays.asList(fixedTensorDesc.getShape().get(0)),
                    fixedTensorDesc.getJQinfo(), fixedTensorDesc.getSemantics());

        }

        return Services.getStaticMemAssigment(newTensorDesc, false);
    }
}
