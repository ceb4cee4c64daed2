/*
 * Two data format constants; JFlnDesc may carry one as an Optional.
 */
package altair.dnn.convert.memcalc.api;

public enum JDataFormat {
    HWC, CHW
}
