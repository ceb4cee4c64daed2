/*
 * Single-method contract for turning a layer description into input and output q-info.
 */
package altair.dnn.convert.dspadvisor.flnadvisor;

import altair.dnn.convert.memcalc.api.JFlnDesc;

public interface FlnAdvisorApi {
    JInOutQInfo calcInOutQTypes(JFlnDesc flnDesc);
}
