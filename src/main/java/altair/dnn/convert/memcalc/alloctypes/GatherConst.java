/*
 * Sizes and serializes the outputs of a constant gather. Memory is static and split into SIMD
 * groups of NBPV / nbits elements along the SIMD axis. Each output moves its last axis to the
 * front and uses it as the SIMD axis. It is rebuilt as a descriptor with that serialization and
 * passed to calcOutTensorInfo.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;

public class GatherConst extends SigLayerTypeApi
{

  @Override
  protected JMemAssignment initialCalcMem(final JTensorDesc tensorDesc)
  {

    final int nbits = tensorDesc.getJQinfo().getNbits(); 
    // Integer division, so nbits of zero throws ArithmeticException.
    final int simd = Constants.NBPV / nbits;
    // Requires a SIMD axis in the descriptor's serialization; an empty Optional makes get throw.
    final int simdIdx = tensorDesc.getSerializationInfo().getSimdAxisOpt().get();
    final JTensorDesc newTensorDesc = Services.refactor(tensorDesc, simdIdx, simd,
                                                        nbits, false, simdIdx);
    return Services.getStaticMemAssigment(newTensorDesc,true);
  }

 
  @Override
  protected List<JOutTensorInfo> calcOutSerializationInfo(JFlnDesc flndesc) {

	  
	  final List<JSerializationInfo> serializationInfoList = new ArrayList<>(); 
	  final List<JTensorDesc> tensorDescs = new ArrayList<>();
	  for (JTensorDesc outTensor : flndesc.getOutputs()) {
		    final int nofDims = outTensor.getShape().size();
		    // The last axis is the SIMD axis and goes first, e.g. three dimensions give [2, 0, 1].
		    final int simdAxis = nofDims - 1;
		    final List<Integer> axisOrder = Services.getSeries(0, 1, nofDims);
		    axisOrder.remove(axisOrder.indexOf(simdAxis));
		    axisOrder.add(0, simdAxis);
		    final JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
		    serializationInfoList.add(serializationInfo);
            tensorDescs.add(new JTensorDesc(outTensor.getShape(),outTensor.getJQinfo(),outTensor.getSemantics(),serializationInfo, outTensor.getLayout()));

	  }

	  // Both lists are filled in output order, so index i of one matches index i of the other.
	  return this.calcOutTensorInfo(tensorDescs,serializationInfoList);

  }



  
}
