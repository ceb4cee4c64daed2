/*
 * Five layout constants: NONE plus four underscore-joined letter sequences.
 */
package altair.dnn.convert.memcalc.api;

public enum JLayout {
    NONE,
    H_W_C,
    C_H_W,
    B_H_W_C,
    B_C_H_W,
}
