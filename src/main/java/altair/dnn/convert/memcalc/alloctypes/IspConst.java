/*
 * Calculates memory and output serialization for a constant layer. initialCalcMem refactors the
 * tensor along its SIMD axis, using as many lanes as Constants.NBPV holds values of the tensor's
 * bit width, and returns a static assignment for the result. calcOutSerializationInfo resets each
 * output's axis order to the series from Services.getSeries while keeping its SIMD axis. It then
 * passes the rebuilt descriptors to calcOutTensorInfo.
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

public class IspConst extends SigLayerTypeApi {

    @Override
    protected JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        int nbits = tensorDesc.getJQinfo().getNbits();
        // Lanes per vector are Constants.NBPV divided by the bit width in integer division, and a
        // bit width of zero throws ArithmeticException.
        var simd = Constants.NBPV / nbits;
        // The serialization must already name a SIMD axis, because the optional value is read with
        // get.
        int simdIdx = tensorDesc.getSerializationInfo().getSimdAxisOpt().get();
        var newTensorDesc = Services.refactor(tensorDesc, simdIdx, simd, nbits, false, simdIdx);
        return Services.getStaticMemAssigment(newTensorDesc, true);
    }

    @Override
    protected List<JOutTensorInfo> calcOutSerializationInfo(JFlnDesc flndesc) {
        List<JSerializationInfo> serializationInfoList = new ArrayList<>();
        List<JTensorDesc> tensorDescs = new ArrayList<>();

        for (JTensorDesc outTensor : flndesc.getOutputs()) {
            int nofDims = outTensor.getShape().size();
            int simdAxis = outTensor.getSerializationInfo().getSimdAxis();
            List<Integer> axisOrder = Services.getSeries(0, 1, nofDims);
            JSerializationInfo serializationInfo = new JSerializationInfo(axisOrder, simdAxis);
            serializationInfoList.add(serializationInfo);
            // The rebuilt descriptor keeps shape, quantization, semantics and layout, so only the
            // serialization changes; both lists stay in output port order for calcOutTensorInfo.
            tensorDescs.add(new JTensorDesc(outTensor.getShape(), outTensor.getJQinfo(), outTensor.getSemantics(), serializationInfo, outTensor.getLayout()));
        }

        return calcOutTensorInfo(tensorDescs, serializationInfoList);
    }

}
