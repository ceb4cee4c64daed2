/*
 * Behaves exactly like QInfoAdvDoNothing; it adds no overrides.
 */
package altair.dnn.convert.dspadvisor.flnadvisor.type;

import altair.dnn.convert.dspadvisor.flnadvisor.JInOutQInfo;

public class QInfoAdvConst extends QInfoAdvDoNothing {
    public QInfoAdvConst(JInOutQInfo origInOutQInfo) {
        super(origInOutQInfo);
    }
}
