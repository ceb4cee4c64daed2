package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;

public class QInfoAdvCast extends QInfoAdvDoNothing {
    public QInfoAdvCast(JInOutQInfo origInOutQInfo) {
        super(origInOutQInfo);
    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {
        // When the input carries more mls than the output, the output takes over the input mls
        if (flnDesc.getInputs().get(0).getJQinfo().getMls().length > flnDesc.getOutputs().get(0).getJQinfo().getMls().length) {
            JInOutQInfo jInOutQInfo = new JInOutQInfo();
            //FIXME consider using only 1 element ml. Advantage nicer. But then, we miss scenario when its an PW. Its more fool proof
            JQinfo inQinfo = flnDesc.getInputs().get(0).getJQinfo();
            JQinfo outQinfoOrig = flnDesc.getOutputs().get(0).getJQinfo();
            // The new output keeps its own type and width but takes the input's mls, axis and
            // shape type. For example, a 4-ml per-axis input and a 1-ml output give a 4-ml output.
            JQinfo outQinfoNew = new JQinfo(outQinfoOrig.getQtype(), inQinfo.getMls(), outQinfoOrig.getNbits(), inQinfo.getAxis(), inQinfo.getShapeType());
            // The input qinfo from flnDesc is added as is, not copied.
            jInOutQInfo.addInput(inQinfo);
            jInOutQInfo.addOutput(outQinfoNew);
            return jInOutQInfo;
        } else {
            // This branch works from origInOutQInfo, while the branch above reads the qinfo from
            // flnDesc.
            return new QInfoAdvDoNothing(origInOutQInfo).calcInOutQTypes(flnDesc);
        }

    }
}
