/*
 * Chooses the quantization advisor for a constant by the layer type of its first output and
 * returns that advisor's result. Binary element-wise types go to QInfoAdvConstBinary and
 * BATCH_NORM_TYPE goes to QInfoAdvConstBatchNorm. Everything else, including a null layer type,
 * goes to QInfoAdvConst seeded with the descriptor's own quantization info.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoServices;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JTensorDesc;

public class QInfoAdvConstGeneral extends QInfoAdv {
    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        if (isConstBinary(flnDesc)) {
            return new QInfoAdvConstBinary().calcInOutQTypes(flnDesc);
        } else if (isConstBatchNorm(flnDesc)) {
            return new QInfoAdvConstBatchNorm().calcInOutQTypes(flnDesc);
        } else {
            // Only this branch passes original in/out info into a constructor; the other two
            // advisors are built with none.
            JInOutQInfo origJInOutQInfo = QInfoServices.flnDescToJInOutQinfo(flnDesc);
            return new QInfoAdvConst(origJInOutQInfo).calcInOutQTypes(flnDesc);
        }
    }

    /**
     * Matches exact, case-sensitive strings. A null layer type yields false rather than throwing,
     * so it falls through to the general branch.
     */
    private static boolean isConstBinary(JFlnDesc flnDesc) {
        return flnDesc.getOutputs().get(0).getLayerType() != null && (flnDesc.getOutputs().get(0).getLayerType().equals("MUL_TYPE") ||
                flnDesc.getOutputs().get(0).getLayerType().equals("ADD_TYPE") ||
                flnDesc.getOutputs().get(0).getLayerType().equals("SUB_TYPE") ||
                flnDesc.getOutputs().get(0).getLayerType().equals("MIN_TYPE") ||
                flnDesc.getOutputs().get(0).getLayerType().equals("MAX_TYPE") ||
                flnDesc.getOutputs().get(0).getLayerType().equals("DIV_TYPE") ||
                flnDesc.getOutputs().get(0).getLayerType().equals("EQUAL") ||
                flnDesc.getOutputs().get(0).getLayerType().equals("DIV"));
    }

    private static boolean isConstBatchNorm(JFlnDesc flnDesc) {
        return flnDesc.getOutputs().get(0).getLayerType() != null && flnDesc.getOutputs().get(0).getLayerType().equals("BATCH_NORM_TYPE");
    }
}
