/*
 * Adds nothing to OutputAsInput; all behaviour is inherited from it.
 */
package altair.dnn.convert.memcalc.alloctypes;

public class GenTypeExtended extends OutputAsInput
{
}
