/*
 * Derives the output quantization info for a constant convolution operand and always returns a
 * single PER_AXIS entry. The multiplier axis is the last dimension, except for 4-D tensors in
 * C_H_W layout, where it is dimension 0. When the original multipliers are fewer than that axis
 * needs, they are broadcast to fill it.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoAdv;
import altair.dnn.convert.dspadvisor.flnadvisor.QInfoServices;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;

public class QInfoAdvConstConv extends QInfoAdv {
    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        JInOutQInfo jInOutQInfo = new JInOutQInfo();
        JTensorDesc outDesc = flnDesc.getOutputs().get(0);
        JQinfo outputOrigQinfo = outDesc.getJQinfo();
        List<Integer> outShape = outDesc.getShape();

        boolean convWeightsMode = outShape.size() == 4;

        int nofDims = outShape.size();
        // mlShapeOut keeps the getConstList entries except at mlAxis, which takes that dimension's
        // size. For example, a C_H_W output of shape [64,3,3,3] gets 64 at index 0, so a single
        // original multiplier needs broadcasting.
        List<Integer> mlShapeOrig = Services.getConstList(nofDims, 1);
        List<Integer> mlShapeOut = new ArrayList<>(mlShapeOrig);
        int mlAxis = nofDims - 1;
        if (convWeightsMode && outDesc.getLayout().equals(JLayout.C_H_W)) {
            mlAxis = 0;
        }
        mlShapeOut.set(mlAxis, outShape.get(mlAxis));
        boolean needBroadCast = Services.vecProduct(mlShapeOut) > outputOrigQinfo.getMls().length;
        JQinfo.JQinfoShapeType outMlShapeType = JQinfo.JQinfoShapeType.PER_AXIS;
        JQinfo outCalcQinfo;
        if (needBroadCast) {
            int axis = outputOrigQinfo.getAxis();
            // Broadcasting uses the original axis, but the result is stored under mlAxis.
            double[] newMls = QInfoServices.mlBroadcast(outputOrigQinfo.getMls(), axis, mlShapeOut);
            outCalcQinfo = new JQinfo(outputOrigQinfo.getQtype(), newMls, outputOrigQinfo.getNbits(), mlAxis, outMlShapeType);
        } else {
            outCalcQinfo = new JQinfo(outputOrigQinfo.getQtype(), outputOrigQinfo.getMls(), outputOrigQinfo.getNbits(), mlAxis, outMlShapeType);
        }

        jInOutQInfo.addOutput(outCalcQinfo);
        return jInOutQInfo;
    }
}
