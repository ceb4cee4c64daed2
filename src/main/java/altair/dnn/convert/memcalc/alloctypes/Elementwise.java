package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.SigLayerTypeApi;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;

public class Elementwise extends SigLayerTypeApi {

    @Override
    public JMemAssignment initialCalcMem(JTensorDesc tensorDesc) {
        int nofBits  = tensorDesc.getJQinfo().getNbits();
        // One 256-bit vector holds 256/nbits elements; the tensor is refactored along its own SIMD
        // axis.
        int simdSize = Constants.NBPV / nofBits;
        int outSimdIdx = tensorDesc.getSerializationInfo().getSimdAxis();
        JTensorDesc newOutTensorDesc2 = Services.refactor(tensorDesc, outSimdIdx, simdSize, nofBits, false , 0);
        JMemAssignment memAssignment= Services.getDynamicMemAssigment(newOutTensorDesc2, false);
        return memAssignment;
    }

    @Override
    protected JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {

        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();

        for (JTensorDesc desc: flnDesc.getInputs() ) {
            JSerializationInfo inSer = new JSerializationInfo(desc.getSerializationInfo().getAxisOrder(), desc.getSerializationInfo().getSimdAxis());
            inTensorInfoList.add( new  JInTensorInfo(inSer));
        }

        // elementwise copy in to out, copy the serialization info and the mem info for each output-in pair
        List<JOutTensorInfo> outTensorInfoList =new ArrayList<>();// intenser is for in intensors, outtenser is  for outstansers

        for (JTensorDesc desc: flnDesc.getOutputs() ) {
            int nofDimsOut = desc.getShape().size();
            // Fallback when no input can lend its format: identity order with SIMD on axis 0.
            JSerializationInfo calcSer= new JSerializationInfo(Services.getSeries(0, 1, nofDimsOut), 0);
            int firstNonConstInputIndex = Services.getFirstNonConstInputIndex(flnDesc);// get first non const inputIndex
            // An index of -1 means every input is constant, so the fallback is kept.
            if( flnDesc.getInputs().size() > 0 && firstNonConstInputIndex > -1
                && flnDesc.getInputs().get(firstNonConstInputIndex).getShape().size() == nofDimsOut) {// this checks if there is an input with same size as output, if none found for example constant input add new serinfo
                // Shares the input's serialization object when ranks match, so input and output
                // keep the same layout.
                calcSer = inTensorInfoList.get(firstNonConstInputIndex).getSerializationInfos().get(0);// if the input and output shape and size matches then copy formatting else consider it to be a new tensors
            }

            JTensorDesc calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), calcSer);
            // Memory is computed per output with the chosen serialization.
            outTensorInfoList.add(new JOutTensorInfo(initialCalcMem(calcTensorDesc), calcTensorDesc.getSerializationInfo()));
        }
        return new JInOutTensorInfos( inTensorInfoList, outTensorInfoList);
    }
}
