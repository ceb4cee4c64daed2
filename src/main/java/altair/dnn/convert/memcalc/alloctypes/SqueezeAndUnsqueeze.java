/*
 * Computes layouts for squeeze and unsqueeze layers, where the output's dimensions larger than 1
 * are assumed to match the input's in the same order. calcInSerializationInfo keeps each input's
 * axis order and may move its SIMD axis. calcOutSerializationInfo then maps the first input's
 * physical order and SIMD axis onto the output dimensions and passes the result to
 * calcOutTensorInfo.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqueezeAndUnsqueeze extends GenType {
    @Override
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        List<JInTensorInfo> inTensorResult = calcInSerializationInfo(flnDesc);
        return new JInOutTensorInfos(inTensorResult, calcOutSerializationInfo(inTensorResult,flnDesc));
    }

    @Override
    public List<JInTensorInfo> calcInSerializationInfo(JFlnDesc flndesc) {
        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        for (JTensorDesc inTensor : flndesc.getInputs()) {
            int simdAxis = inTensor.getSerializationInfo().getSimdAxis();
            int requiredBytesCurSimdAxis = Services.requiredByteSizeForInputs(flndesc,   simdAxis);
            // The SIMD axis is recomputed only when the current one gives a SIMD size of 1 or
            // requires more than 4194240 bytes per requiredByteSizeForInputs, and never for an
            // all-ones tensor. An empty flag list is passed because no dimension is sliced.
            if((Services.getSimdSize(inTensor) == 1 || requiredBytesCurSimdAxis > 4194240) && !Services.isAllOnes(inTensor)){
                int simdSize = Constants.NBPV / inTensor.getJQinfo().getNbits();
                simdAxis = Services.getSimdAxisThatMinimizeMemConsump(inTensor.getShape(), simdAxis, simdSize,Arrays.asList(new Boolean[0]));
            }
            JSerializationInfo serializationInfo = new JSerializationInfo(inTensor.getSerializationInfo().getAxisOrder(), simdAxis);
            JInTensorInfo jTensorInfo = new JInTensorInfo(serializationInfo);
            inTensorInfoList.add(jTensorInfo);
        }
        return inTensorInfoList;
    }

    public List<JOutTensorInfo> calcOutSerializationInfo(List<JInTensorInfo> inTensorResult, JFlnDesc flndesc) {
        List<JSerializationInfo> serializationInfoList = new ArrayList<>();

        List<Integer> inputAxisOrder = inTensorResult.get(0).getSerializationInfos().get(0).getAxisOrder();
        int nofDimsIn = inputAxisOrder.size();
        int inSimdAxis = inTensorResult.get(0).getSerializationInfos().get(0).getSimdAxis();
        List<Integer> inShape = new ArrayList<>(flndesc.getInputs().get(0).getShape());
        List<Integer>  outShape = new ArrayList<>(flndesc.getOutputs().get(0).getShape());
        List<Integer>  outAxisOrder = new ArrayList<>();
        int nofDimsOut = outShape.size();
        int outSimdAxis = 0;

        //special case
        if(Services.isAllOnes(flndesc.getOutputs().get(0))){
            JSerializationInfo serializationInfo = new JSerializationInfo(Services.getSeries(0,1,nofDimsOut), 0);
            serializationInfoList.add(serializationInfo);
            return calcOutTensorInfo(flndesc.getOutputs(), serializationInfoList);
        }

        // Entry i counts the input dimensions before i whose size is above 1; input [1,4,1,6]
        // gives [0,0,1,1].
        List<Integer>  nofNonOnesBeforeIdxList = new ArrayList<>();
        for(int idx = 0; idx < nofDimsIn; idx++)
        {
            int curCnt = 0;
            for(int prevIdx = 0; prevIdx < idx; prevIdx++)
            {
                if(inShape.get(prevIdx) > 1)
                    curCnt++;
            }
            nofNonOnesBeforeIdxList.add(curCnt);
        }

        // Each input axis larger than 1, taken in physical order, maps to the output dimension
        // larger than 1 that has the same count of such dimensions before it. With input
        // [1,4,1,6], order [3,1,0,2] and output [4,1,6], axis 3 maps to 2 and axis 1 maps to 0.
        // The output SIMD axis follows the input's, and stays 0 if the input SIMD axis has size 1.
        for(int inOrder = 0; inOrder < nofDimsIn; inOrder++)
        {
            int curInAxis = inputAxisOrder.get(inOrder);
            int curInSize = inShape.get(curInAxis);
            if(curInSize > 1) {

                int nofNonOnesBeforeIdxInput = nofNonOnesBeforeIdxList.get(curInAxis);
                int outNonOnesCnt = 0;
                for (int outIdx = 0; outIdx < nofDimsOut; outIdx++) {
                    int curOutSize = outShape.get(outIdx);
                    if (nofNonOnesBeforeIdxInput == outNonOnesCnt && curOutSize > 1) {
                        outAxisOrder.add(outIdx);
                        if (inSimdAxis == curInAxis)
                            outSimdAxis = outIdx;
                        break;
                    }
                    if (curOutSize > 1)
                        outNonOnesCnt++;
                }
            }
        }
        // Output dimensions of size 1 are appended innermost in ascending order, which completes
        // the example above as [2,0,1].
        for (int outIdx = 0; outIdx < nofDimsOut; outIdx++){
            int curOutSize = outShape.get(outIdx);
            if (curOutSize == 1) {
                outAxisOrder.add(outIdx);
            }
        }
        JSerializationInfo serializationInfo = new JSerializationInfo(outAxisOrder, outSimdAxis);
        serializationInfoList.add(serializationInfo);
        return calcOutTensorInfo(flndesc.getOutputs(), serializationInfoList);
    }
}
