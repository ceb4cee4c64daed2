/*
 * Derives the output quantization info for a constant that feeds a binary operation, and returns
 * only an output entry with no inputs. A per-axis multiplier list is broadcast over the output
 * shape into a per-element one. Any other shape type is rebuilt with its fields unchanged.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoServices;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;

import java.util.List;

public class QInfoAdvConstBinary extends QInfoAdv {
    /**
     * When false, a per-tensor output with exactly one multiplier is also broadcast to
     * per-element. At its default of true, only PER_AXIS takes the broadcast branch.
     */
    protected boolean supportPerTensor = true;

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        JInOutQInfo jInOutQInfo = new JInOutQInfo();
        JTensorDesc outDesc = flnDesc.getOutputs().get(0);
        JQinfo outputOrigQinfo = outDesc.getJQinfo();
        List<Integer> outShape = outDesc.getShape();
        int nofDims = outShape.size();
        boolean perTensorBroadcast = !this.supportPerTensor && outputOrigQinfo.getShapeType().equals(JQinfo.JQinfoShapeType.PER_TENSOR) && outDesc.getJQinfo().getMls().length == 1;
        JQinfo outCalcQinfo;
        if (!outputOrigQinfo.getShapeType().equals(JQinfo.JQinfoShapeType.PER_AXIS) && !perTensorBroadcast) {
            outCalcQinfo = new JQinfo(outputOrigQinfo.getQtype(), outputOrigQinfo.getMls(), outputOrigQinfo.getNbits(), outputOrigQinfo.getAxis(), outputOrigQinfo.getShapeType());
        } else {
            int mlAxis = outputOrigQinfo.getAxis();
            double[] newMls = QInfoServices.mlBroadcast(outputOrigQinfo.getMls(), mlAxis, outShape);
            // The result is always PER_ELEMENT with axis 0, whatever axis the original used.
            outCalcQinfo = new JQinfo(outputOrigQinfo.getQtype(), newMls, outputOrigQinfo.getNbits(), 0, JQinfo.JQinfoShapeType.PER_ELEMENT);
        }

        jInOutQInfo.addOutput(outCalcQinfo);
        return jInOutQInfo;
    }
}
