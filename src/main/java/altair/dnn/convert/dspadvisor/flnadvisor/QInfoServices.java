/*
 * Converts an fln description into input and output quantization lists, and stretches an ml array
 * to a full tensor shape; both are static helpers with no shared state.
 */
package altair.dnn.convert.dspadvisor.flnadvisor;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JFlnEdge;
import altair.dnn.convert.memcalc.api.JPair;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.api.JTensorInfo;
import altair.dnn.convert.memcalc.services.IndexGenerator;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QInfoServices {
    public static JInOutQInfo flnDescToJInOutQinfo(JFlnDesc flnDesc) {
        List<JQinfo> inJQInfos = new ArrayList<>();
        // Adds one entry per input edge in edge order, so position i matches input edge i; output
        // entries likewise follow the output edge groups.
        for (JPair<JFlnEdge, JTensorInfo> inEdge : flnDesc.getInputEdges()) {
            inJQInfos.add(inEdge.second.getJQinfo());
        }
        List<JQinfo> outJQInfos = new ArrayList<>();
        for (JPair<List<JFlnEdge>, JTensorInfo> outEdge : flnDesc.getOutputEdges()) {
            outJQInfos.add(outEdge.second.getJQinfo());
        }

        JInOutQInfo jInOutQInfo = new JInOutQInfo();
        jInOutQInfo.setInputs(inJQInfos);
        jInOutQInfo.setOutputs(outJQInfos);

        return jInOutQInfo;
    }

    public static double[] mlBroadcast(double[] origMl, int mlAxis, List<Integer> requiredShape) {
        int nofDims = requiredShape.size();
        int totalSizeShape = Services.vecProduct(requiredShape);
        // A single ml is copied into every slot: shape [2, 3] with ml {0.5} gives six 0.5 values.
        if(origMl.length==1){
            double[] mlOutArray = new double[totalSizeShape];
            Arrays.fill(mlOutArray,origMl[0]);
            return mlOutArray;
        }
        // A full-size array is returned as the same array, not a copy.
        if(origMl.length == totalSizeShape){
            return origMl;
        }
        double[] newMls = new double[totalSizeShape];
        // The shape is reordered for the index generator, and each generated index is mapped
        // through the same reorder so its mlAxis coordinate picks the origMl entry; origMl must
        // hold at least requiredShape.get(mlAxis) values or the read throws.
        List<Integer> reverseRequiredShape = Services.reorder(requiredShape, Services.getSeries(nofDims - 1, -1, nofDims));
        IndexGenerator indexGen = IndexGenerator.getNativeIdxGen(reverseRequiredShape);

        for (int outIdx = 0; outIdx < indexGen.getTotalSize(); outIdx++) {
            indexGen.incIndex();
            List<Integer> bigIndicesReversed = indexGen.getCurIndices();
            List<Integer> bigIndices = Services.reorder(bigIndicesReversed, Services.getSeries(nofDims - 1, -1, nofDims));
            int mlArrayIndex = bigIndices.get(mlAxis);
            double origMlVal = origMl[mlArrayIndex];
            newMls[outIdx] = origMlVal;
        }
        return newMls;
    }
}
