/*
 * Lays out layers that merge or split dimensions. It finds pairs of input and output axes that
 * line up, then picks the pair whose input needs the fewest bytes according to
 * Services.requiredByteSizeForInputs, and uses those axes as the simd axes. Input and output are
 * both serialized in reverse axis order, and the output tensor infos are built by the inherited
 * calcOutTensorInfo.
 */
package altair.dnn.convert.memcalc.alloctypes;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInOutTensorInfos;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JOutTensorInfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.services.Constants;
import altair.dnn.convert.memcalc.services.Services;
import altair.dnn.convert.memcalc.services.Tuple;

import java.util.ArrayList;
import java.util.List;

public class UniteSplitDims extends GenType{

    @Override
    public JInOutTensorInfos calcInOutTensorInfos(JFlnDesc flnDesc) {

        Tuple<Integer, Integer> inOutAxis = getInOutSimdAxis(flnDesc);
        int inSimdAxis = inOutAxis.a;
        int outSimdAxis = inOutAxis.b;
        List<JInTensorInfo> inTensorResult = calcInSerializationInfo(flnDesc, inSimdAxis);

        return new JInOutTensorInfos(inTensorResult, calcOutSerializationInfo(flnDesc, outSimdAxis));
    }

    public List<JInTensorInfo> calcInSerializationInfo(JFlnDesc flndesc, int inSimdAxis) {

        List<JInTensorInfo> inTensorInfoList = new ArrayList<>();
        List<Integer> axisOrder = new ArrayList<>();
        // Builds the reversed order from the first input's rank, so rank 3 gives [2,1,0]; only one
        // input entry is returned.
        for(int i = flndesc.getInputs().get(0).getShape().size()-1 ; i >= 0 ; i--){
            axisOrder.add(i);
        }
        JSerializationInfo serializationInfo =  new JSerializationInfo(axisOrder, inSimdAxis);
        JInTensorInfo jTensorInfo = new JInTensorInfo(serializationInfo );
        inTensorInfoList.add(jTensorInfo);
        return inTensorInfoList;
    }

    // pairs of (input axis, output axis) with the same size and the same products of the dims before and after them
    private List<Tuple<Integer, Integer>> get_potential_for_simd(JFlnDesc flndesc) {
        List<Tuple<Integer, Integer>> simd_potentials = new ArrayList<>();
        List<Integer> inShape = new ArrayList<>(flndesc.getInputs().get(0).getShape());
        List<Integer> outShape = new ArrayList<>(flndesc.getOutputs().get(0).getShape());
        List<Integer> beforeProductIn = Reshape.getProdectOfBeforeDimsPerDim(inShape);
        List<Integer> afterProductIn = Reshape.getProdectOfAfterDimsPerDim(inShape);
        List<Integer> beforeProductOut = Reshape.getProdectOfBeforeDimsPerDim(outShape);
        List<Integer> afterProductOut = Reshape.getProdectOfAfterDimsPerDim(outShape);

        for (int i = 0; i < beforeProductIn.size(); i++){
            for (int j = 0; j < beforeProductOut.size(); j++){
                // Size-1 axes are skipped. Example, if the Reshape helpers return the products
                // their comment describes: input [2,3,4] and output [6,4] match only input axis 2
                // with output axis 1, since both have size 4, 6 before and 1 after; no other sizes
                // match.
                if (outShape.get(j).equals(inShape.get(i)) && (! inShape.get(i).equals(1)) &&
                        beforeProductOut.get(j).equals(beforeProductIn.get(i)) && afterProductOut.get(j).equals(afterProductIn.get(i))){
                    simd_potentials.add(new Tuple<>(i, j));
                }
            }
        }
         return simd_potentials;
    }

    public List<JOutTensorInfo> calcOutSerializationInfo(JFlnDesc flndesc, int outSimdAxis){

        List<JSerializationInfo> serializationInfoList = new ArrayList<>();
        List<Integer> axisOrder = new ArrayList<>();
        // Uses the same reversed order as the inputs, built from the first output's rank, and
        // passes it with the full output list to calcOutTensorInfo.
        for(int i = flndesc.getOutputs().get(0).getShape().size()-1 ; i >= 0 ; i--){
            axisOrder.add(i);
        }
        JSerializationInfo serializationInfo =  new JSerializationInfo(axisOrder, outSimdAxis);
        serializationInfoList.add(serializationInfo );

        return calcOutTensorInfo(flndesc.getOutputs(), serializationInfoList);
    }

    private Tuple<Integer, Integer> getInOutSimdAxis(JFlnDesc flnDesc) {

        List<Tuple<Integer, Integer>> potential_for_simd = get_potential_for_simd(flnDesc);
        // Needs at least one matching pair, since an empty candidate list makes get(0) throw. The
        // first pair is kept when no candidate needs fewer than Constants.L2_BYTE_SIZE bytes.
        int inSimdAxis = potential_for_simd.get(0).a;
        int outSimdAxis = potential_for_simd.get(0).b;

        int minRequiredBytesCurSimdAxis = Constants.L2_BYTE_SIZE;
        for (Tuple<Integer, Integer> axisTuple : potential_for_simd){

            int tmpInSimdAxis = axisTuple.a;
            int tmpRequiredBytesCurSimdAxis = (Services.requiredByteSizeForInputs(flnDesc, tmpInSimdAxis));

            // The strict comparison keeps the earlier pair on ties. Example: if two pairs both
            // need 900 bytes and the limit is larger, the first pair is chosen.
            if (tmpRequiredBytesCurSimdAxis < minRequiredBytesCurSimdAxis){
                minRequiredBytesCurSimdAxis = tmpRequiredBytesCurSimdAxis;
                inSimdAxis = axisTuple.a;
                outSimdAxis = axisTuple.b;
            }
        }
        return new Tuple<>(inSimdAxis, outSimdAxis);
    }
}
