/*
 * A QInfoAdvConstBinary that clears supportPerTensor at construction and otherwise delegates
 * calcInOutQTypes unchanged to its parent.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;
import altair.dnn.convert.memcalc.api.JFlnDesc;

public class QInfoAdvConstBatchNorm  extends QInfoAdvConstBinary{
    public QInfoAdvConstBatchNorm() {
        this.supportPerTensor =false;
    }

    @Override
    public JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc) {

        return super.calcInOutQTypes(flnDesc);
    }
}
