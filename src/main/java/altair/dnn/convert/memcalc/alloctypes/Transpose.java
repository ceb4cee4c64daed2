/*
 * Lays out a transpose. Every input gets the transposed axis order, taken from the layer's axes
 * attribute or else the first input's current order, and keeps its own simd axis. Outputs get an
 * order built by Services.getSeries over their rank, with the simd axis placed where the input's
 * simd axis lands in the transposed order. Output memory comes from the inherited initialCalcMem,
 * and TransformType's calculation is replaced entirely.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Services;

import java.util.ArrayList;
import java.util.List;

public class Transpose extends TransformType {

    @Override
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {
        List<Integer> newAxisOrder;

        if(flnDesc.getAxesOpt().isPresent()){

            newAxisOrder = flnDesc.getAxesOpt().get();
        }
        else{
            newAxisOrder = flnDesc.getInputs().get(0).getSerializationInfo().getAxisOrder();

        }

        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        for(int i = 0 ; i < flnDesc.getInputs().size(); i++){
            inTensorInfoList.add(new JInTensorInfo(new JSerializationInfo(newAxisOrder, flnDesc.getInputs().get(i).getSerializationInfo().getSimdAxis())));
        }

        List<JOutTensorInfo> outTensorInfoList = new ArrayList<>();
        int inSimdIdx = flnDesc.getInputs().get(0).getSerializationInfo().getSimdAxis(); // get simd axis info
        // Example: with order [0,2,1] and input simd axis 2, indexOf gives 1, so output axis 1
        // carries the simd data.
        int outSimdIdx = newAxisOrder.indexOf(inSimdIdx); // position of the simd axis in the new axis order
        for(JTensorDesc desc : flnDesc.getOutputs()){
            List<Integer> axisOrder = Services.getSeries(0, 1, desc.getShape().size());
            JSerializationInfo calcSer = new JSerializationInfo(axisOrder, outSimdIdx);
            JTensorDesc calcTensorDesc = new JTensorDesc(desc.getShape(), desc.getJQinfo(), desc.getSemantics(), calcSer);
            outTensorInfoList.add(new JOutTensorInfo(initialCalcMem(calcTensorDesc), calcTensorDesc.getSerializationInfo()));
        }

        return new JInOutTensorInfos(inTensorInfoList, outTensorInfoList);
    }
    
}
