/*
 * Inherits every MatMul calculation without overriding any of it.
 */
package altair.dnn.convert.memcalc.alloctypes;

public class MatMulBias extends MatMul {
}
