/*
 * Declares nothing of its own; all behaviour comes from SigLayerTypeApi.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;

public class GenType extends SigLayerTypeApi
{
}
