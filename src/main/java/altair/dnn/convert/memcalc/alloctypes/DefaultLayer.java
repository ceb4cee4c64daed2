/*
 * Uses the Elementwise layout and memory rules with nothing added.
 */
package altair.dnn.convert.memcalc.alloctypes;

public class DefaultLayer extends Elementwise {

}
