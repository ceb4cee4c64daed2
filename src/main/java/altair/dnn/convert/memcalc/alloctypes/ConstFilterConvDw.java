/*
 * Computes the coefficient buffer size for depthwise or grouped convolution filters.
 * initialCalcMem reads the kernel height, kernel width, group size and channel count from the
 * shape according to its layout. It then chooses between an optimal and a regular sizing based on
 * hardware, kernel, group size and weight bits, and returns that size as the second field of the
 * memory assignment, with the other fields zero. calcCoeffMantSize is a separate sizing that reads
 * the kernel from axes 0 and 1.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.DspAdvisor;
import altair.dnn.convert.memcalc.api.HwName;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.MathUtils;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Tuple;

import java.util.Arrays;
import java.util.Collections;

public class ConstFilterConvDw extends ConstFilterCommon {

    /**
     * Each padded kernel cell is multiplied by this phase count in calcCoeffMantSize and in the
     * regular sizing.
     */
    private static final int KERNEL_NUM_OF_PHASES = 4;

    @Override
    public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        int weightsNbits = tensorDesc.getJQinfo().getNbits();
        int coeffMantSize = calcCoeffMantSize4Dims(tensorDesc, weightsNbits);

        return new JMemAssignment(0, coeffMantSize, 0, 0);
    }


    public static int calcCoeffMantSize(JTensorDesc tensorDesc) {

        int nofDims = tensorDesc.getShape().size();
        int kH = tensorDesc.getShape().get(0);
        int kW = tensorDesc.getShape().get(1);

        int groupSize = tensorDesc.getShape().get(2);
        int groups = tensorDesc.getShape().get(nofDims - 1);
        int ch = groupSize * groups;
        // coeff paddings
        int paddindKH = Collections.min(Arrays.asList(4 - kH % 4, 6 - kH % 6, kH % 4, kH % 6));
        int paddindKW = Collections.min(Arrays.asList(4 - kW % 4, 6 - kW % 6, kW % 4, kW % 6));
        if (kH == 1 && kW == 1) {
            paddindKH = 3;
            paddindKW = 3;
        }

        int newKH = (kH + paddindKH) / 2;
        int newKW = (kW + paddindKW) / 2;

        int numOfTotalInChPadded = MathUtils.ceil(ch, 32) * groupSize;
        int coeffMantSize = newKH * newKW * KERNEL_NUM_OF_PHASES * numOfTotalInChPadded;
        return coeffMantSize;

    }

    private static Tuple<Integer, Integer> getKernelPadding (int kernelH, int kernelW) {
        int paddingH = 0;
        int paddingW = 0;

        // A non-square kernel first pads its shorter side up to the longer one. For a 3x5 kernel,
        // H gets 2, and then both sides get getKernelPadding(5) = 1, giving paddings (3, 1) and a
        // padded 6x6 kernel.
        if (kernelH != kernelW) {
            paddingH += kernelH < kernelW ? (kernelW - kernelH) : 0;
            paddingW += kernelW < kernelH ? (kernelH - kernelW) : 0;
        }

        int biggerKernelSize = kernelH < kernelW ? kernelW : kernelH;
        int biggerKenelPadding = getKernelPadding(biggerKernelSize);
        paddingH += biggerKenelPadding;
        paddingW += biggerKenelPadding;

        return new Tuple<Integer, Integer>(paddingH, paddingW);
    }

    private static int getKernelPadding (int kernelSize) {
        // Sizes above 8 give a padded size of 12, sizes 7 and 8 give 8, sizes 1 and 2 give 4, and
        // the rest round up to the next even number, so 3 becomes 4 and 5 becomes 6.
        if (kernelSize > 8) {
            return 12 - kernelSize;
        } else if (kernelSize > 6) {
            return 8 - kernelSize;
        } else if (kernelSize == 2) {
            return 2;
        } else if (kernelSize == 1) {
            return 3;
        }

        return kernelSize % 2;
    }

    public static int calcCoeffMantSize4Dims(JTensorDesc tensorDesc, int weightsNbits) {
        // C_H_W filters hold channels, group size, kH and kW on axes 0 to 3; other layouts hold
        // kH, kW, group size and channels.
        int kH   = tensorDesc.getLayout().equals(JLayout.C_H_W) ? tensorDesc.getShape().get(2): tensorDesc.getShape().get(0);
        int kW   = tensorDesc.getLayout().equals(JLayout.C_H_W) ? tensorDesc.getShape().get(3): tensorDesc.getShape().get(1);
        int groupSize = tensorDesc.getLayout().equals(JLayout.C_H_W) ? tensorDesc.getShape().get(1): tensorDesc.getShape().get(2);
        int ch   = tensorDesc.getLayout().equals(JLayout.C_H_W) ? tensorDesc.getShape().get(0): tensorDesc.getShape().get(3);

        boolean groupSize1 = groupSize == 1;
        boolean groupSize2 = groupSize == 2;
        boolean groupSize4 = groupSize == 4;
        // The optimal path covers 3x3 kernels with group size 1 or 2 (or 4 at 4 bits), and 5x5
        // kernels with group size 1 (or 2 at 4 bits).
        boolean kernelIs3Supported = kH == 3 && kW == 3 && (groupSize1 || groupSize2 || (groupSize4 && weightsNbits == 4));
        boolean kernelIs5Supported = kH == 5 && kW == 5 && (groupSize1 || (groupSize2 && weightsNbits == 4));
        // true if we have optimal solution: support kernel 3 with group sizes {1,2,4} and kernel 5 with group sizes {1,2}
        boolean kernelSupportOptimalSolution = kernelIs3Supported || kernelIs5Supported;

        if (DspAdvisor.hwName.equals(HwName.LYNX) && kernelSupportOptimalSolution) {

            if (weightsNbits == 4) {
                // both optimal and regular maybe needed in Lynx
                return Math.max(calcConvGrOptimalSolutionMantSize(ch, groupSize),
                        calcConvGrRegularSolutionMantSize(kH, kW, ch, groupSize, weightsNbits));
            }

            // only optimal needed in Lynx, regular is not needed
            return calcConvGrOptimalSolutionMantSize(ch, groupSize);
        }

        // regular solution for other hardware, or for non-optimal group size / kernel size in Lynx
        return calcConvGrRegularSolutionMantSize(kH, kW, ch, groupSize, weightsNbits);
    }

    public static int calcConvGrOptimalSolutionMantSize (int ch, int groupSize) {
        int simdSize = 32;
        // The result depends only on ch: it is twice 32 times MathUtils.ceil(ch, 32).
        int ochPadded = MathUtils.ceil(ch, simdSize);
        int coeffMantSize = simdSize * ochPadded * 2;
        return coeffMantSize;
    }

    public static int calcConvGrRegularSolutionMantSize (int kH, int kW, int ch, int groupSize, int weightsNbits) {

        Tuple<Integer, Integer> paddindK = getKernelPadding(kH, kW);
        int paddindKH = paddindK.a;
        int paddindKW = paddindK.b;

        int newKH = (kH + paddindKH) / 2;
        int newKW = (kW + paddindKW) / 2;

        int ByteSizeInBits = 8;
        double sizeInBytesFactor = (double) weightsNbits / ByteSizeInBits; // 0.5 for s4
        int factor = Constants.NBPV / weightsNbits;

        // Channels are ceiled to 32, scaled by group size, and then ceiled to the number of
        // weights per vector. The product is scaled by bits over 8 and truncated to an int, so for
        // 4-bit weights it is halved.
        int numOfTotalInChPadded = MathUtils.ceil(MathUtils.ceil(ch, 32) * groupSize, factor);
        int coeffMantSize = (int)(newKH * newKW * KERNEL_NUM_OF_PHASES * numOfTotalInChPadded * sizeInBytesFactor);

        return coeffMantSize;
    }

}
