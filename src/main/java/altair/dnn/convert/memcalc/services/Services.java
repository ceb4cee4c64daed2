package altair.dnn.convert.memcalc.services;

import altair.dnn.convert.memcalc.api.JAxisInfo;
import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JInTensorInfo;
import altair.dnn.convert.memcalc.api.JLayout;
import altair.dnn.convert.memcalc.api.JMemAssignment;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.api.JSerializationInfo;
import altair.dnn.convert.memcalc.api.JTensorDesc;
import altair.dnn.convert.memcalc.api.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kotlin.Pair;

/**
 * Stateless static helpers for tensor shapes, axis orders, SIMD axis choice and memory sizing.
 */
public class Services {
    /**
     * Byte alignment applied to both data and multiplier sizes.
     */
    private static final int MemMinByteGranularity = 32;


    public static JTensorDesc refactor(JTensorDesc inDesc, Optional<Integer> dim, int grain, int nBits, boolean mlbiggerThan1, int mlDim) {
        List<Integer> newShape = new ArrayList<>(inDesc.getShape()); //make a copy of inDesc shape

        // An empty `dim` leaves the shape unaligned.
        if (dim.isPresent()) { //if the user supplied a dim to align, then
            int x = inDesc.getShape().get(dim.get()); //pick the size of the dim
            x = MathUtils.ceil(x, grain); //aligned it to the granularity
            newShape.set(dim.get(), x); //and update shape
        }

        // Read after alignment, so when `mlDim` equals the aligned dim, the multiplier count
        // follows the aligned size.
        int mlSize = newShape.get(mlDim); // assign to mlSize the appropriate dim size (K\C)

        if (!mlbiggerThan1) {
            mlSize = 1;
        }
        // One multiplier slot per `mlSize`, or a single slot when `mlbiggerThan1` is false.
        // Semantics are dropped (empty list).
        JQinfo jQinfo = new JQinfo(inDesc.getJQinfo().getQtype(), new double[mlSize], nBits, inDesc.getJQinfo().getAxis(), inDesc.getJQinfo().getShapeType());

        //aligned it to granularity and return a new JTensor
        return new JTensorDesc(newShape, jQinfo , Collections.emptyList(), inDesc.getLayout());
    }

    public static JTensorDesc refactor(JTensorDesc inDesc, int dim, int grain, int nBits, boolean mlbiggerThan1, int mlDim) {
        return refactor(inDesc, Optional.of(dim), grain, nBits, mlbiggerThan1 , mlDim); //call the previous function with the dim to align
    }

    public static JTensorDesc refactorWithMlAxis(JTensorDesc inDesc, int dim, int grain, int nBits, boolean mlbiggerThan1, int mlAxis) {
        List<Integer> newShape = new ArrayList<>(inDesc.getShape()); //copy of data shape

        int x = inDesc.getShape().get(dim); //pick the size of the dim
        x = MathUtils.ceil(x, grain); //aling to granularity
        newShape.set(dim, x); //update data shape

        int mlSize = 1;

        if (mlbiggerThan1) { //mult biggr than 1
            // Multiplier count is the product of dims from `mlAxis` to the end of the aligned
            // shape, e.g. (2,3,4) with `mlAxis` 1 gives 12.
            for( int curDim = mlAxis; curDim < newShape.size(); curDim++) { //mul the range [multAxis, end(shape.size)]
                mlSize *= newShape.get(curDim); // mlsize = mlsize * cur dim value
            }
        }

        JQinfo jQinfo = new JQinfo(inDesc.getJQinfo().getQtype(), new double[mlSize], nBits, inDesc.getJQinfo().getAxis(), inDesc.getJQinfo().getShapeType());

        //aligned it to granularity and return a new JTensor
        return new JTensorDesc(newShape, jQinfo , Collections.emptyList());
    }

    public static JTensorDesc toOneDimDesc(JTensorDesc tensorDesc) {
        int size = tensorDesc.shapeProduct(); //shape product for phy dim

        // Only the flattened size, quant info and semantics carry over; serialization info and
        // layout are not passed.
        JTensorDesc oneDimDesc = new JTensorDesc(Arrays.asList(size), tensorDesc.getJQinfo(), tensorDesc.getSemantics());
        return oneDimDesc;
    }

    /**
     * Creates Dynamic memory assignment out of a tensor description.
     * Doesn't consider padding.
     */
    public static JMemAssignment getDynamicMemAssigment(JTensorDesc tensorDesc, boolean mlInMem){
        // Data is dynamic, while multipliers, when in memory, are always counted as static.
        int dynamicSize = getDataSize(tensorDesc);
        int staticSize = 0;
        if(mlInMem) staticSize += getMlSize(tensorDesc);

        return new JMemAssignment(dynamicSize, staticSize, 0, 0);
    }

    public static JMemAssignment getStaticMemAssigment(JTensorDesc tensorDesc, boolean mlInMem){
        int dynamicSize = 0;
        // Both data and multipliers go to static memory here.
        int staticSize = getDataSize(tensorDesc);
        if(mlInMem) staticSize += getMlSize(tensorDesc);

        return new JMemAssignment(dynamicSize, staticSize, 0, 0);
    }

    /**
     * Calculates the required memory to place the data.
     * Considers the alignment to min granularity.
     */
    private static int getDataSize(JTensorDesc tensorDesc){
        int nofBitsPerElement = tensorDesc.getJQinfo().getNbits(); //nof bits in tensorDesc
        int totalNofBitsRequired = tensorDesc.shapeProduct() * nofBitsPerElement; //shape product - no padding

        // Rounded up to whole bytes, e.g. 48 elements of 4 bits give 24 bytes and 49 give 25,
        // before alignment to `MemMinByteGranularity`.
        int totalNofBytesRequired = MathUtils.ceil(totalNofBitsRequired, 8) / 8; //bits to bytes

        return MathUtils.ceil(totalNofBytesRequired, MemMinByteGranularity); //aligned

    }

    /**
     * Calculates the required memory to place the multiplier.
     * Considers the alignment to min granularity.
     */
    private static int getMlSize(JTensorDesc tensorDesc) {
        // Multipliers take at least one byte each: 4-bit data still uses 1 byte per multiplier,
        // 16-bit uses 2.
        int nofBitsMl = Math.max(8, tensorDesc.getJQinfo().getNbits()); //8 is the minimal number of bits
        int nofBytesPerElement = nofBitsMl / 8;

        return MathUtils.ceil(tensorDesc.getJQinfo().getMlSize() * nofBytesPerElement, MemMinByteGranularity); //aligned
    }

    /**
     * Returns memory assignment with 0 values - useful for initializations
     */
    public static JMemAssignment getEmptyMemAssigment() {
        return new JMemAssignment(0, 0, 0, 0);
    }

    /**
     * Reorders inList so that outList[i] = inList[dimsOrder[i]].
     * e.g. inList (1,2,3,4,5) dimsOrder (4,0,3,1,2)
     */
    public static List<Integer> reorder(List<Integer> inList, List<Integer> dimsOrder) {
        List<Integer> outList = new ArrayList<>(inList);

        // Example: (1,2,3,4,5) with (4,0,3,1,2) gives (5,1,4,2,3). `dimsOrder` must be at least as
        // long as `inList`, with every entry below `inList.size()`.
        for (int outDimIdx = 0; outDimIdx < inList.size(); outDimIdx++) {
            int curInDim = dimsOrder.get(outDimIdx); //get the original dim
            outList.set(outDimIdx, inList.get(curInDim));
        }
        return outList;
    }

    public static List<Integer> getPhysicalShape(JTensorDesc tensorDesc) {
        // Physical position i holds the size of logical dim `axisOrder[i]`.
        List<Integer> reorderedShape = reorder(tensorDesc.getShape(),tensorDesc.getSerializationInfo().getAxisOrder());
        return reorderedShape;
    }

    /**
     * Returns the shape of the tensor description padded to memory
     */
    public static List<Integer> getPaddedShape(JTensorDesc tensorDesc){
        int nofDims = tensorDesc.getShape().size();
        List<Integer> paddedShape = new ArrayList<>();

        for(int dimIdx = 0; dimIdx < nofDims; dimIdx++){
            int dimSize = tensorDesc.getShape().get(dimIdx);
            int prePad = tensorDesc.getSerializationInfo().getAxisInfo().get(dimIdx).getPrepad();
            int postPad = tensorDesc.getSerializationInfo().getAxisInfo().get(dimIdx).getPostpad();
            // Example: dim 5 with prepad 1 and postpad 2 gives 8. `axisInfo` needs one entry per
            // dim.
            paddedShape.add(dimSize + prePad + postPad);
        }

        return paddedShape;
    }

    public static JTensorDesc getPaddedTensorDesc(JTensorDesc tensorDesc){
        // Padding is folded into the new shape and the per-axis pads are reset to 0, so they are
        // not counted twice. Axis order and SIMD axis are kept.
        Optional<Integer> simdAxis = tensorDesc.getSerializationInfo().getSimdAxisOpt();
        List<JAxisInfo> axisInfos = new ArrayList<>();

        int nofDims = tensorDesc.getShape().size();

        for(int dimIdx = 0; dimIdx < nofDims; dimIdx++){
            int order = tensorDesc.getSerializationInfo().getAxisInfo().get(dimIdx).getOrder();
            axisInfos.add(new JAxisInfo(order, 0, 0));
        }

        JSerializationInfo newSer = new JSerializationInfo(simdAxis, axisInfos);
        List<Integer> newShape = getPaddedShape(tensorDesc);

        return new JTensorDesc(newShape, tensorDesc.getJQinfo(), tensorDesc.getSemantics(), newSer, tensorDesc.getLayout());
    }

    /**
     * Decreases every element over N in origList
     * @param origList - the manipulated list
     * @param N - the needed condition
     * @return the new list with all elements over N decreased
     */
    public static List<Integer> decAllValuesOverN(List<Integer> origList, int N){
        List<Integer> outList = new ArrayList<>(origList);

        for(int idx = 0; idx < origList.size(); idx++){
            // Strictly greater than `N`, e.g. (0,3,2) with `N`=1 gives (0,2,1).
            if(outList.get(idx) > N){
                outList.set(idx, outList.get(idx) - 1);
            }
        }

        return outList;
    }

    /**
     * Increases every element over N (including N) in origList
     * @param origList - the manipulated list
     * @param N - the minimal condition
     * @return the new list with all elements over N increased
     */
    public static List<Integer> incAllValuesGreaterEqualN(List<Integer> origList, int N){
        List<Integer> outList = new ArrayList<>(origList);

        for(int idx = 0; idx < origList.size(); idx++){
            // Includes `N` itself, e.g. (0,1,2) with `N`=1 gives (0,2,3).
            if(outList.get(idx) >= N){
                outList.set(idx, outList.get(idx) + 1);
            }
        }
        return outList;
    }

    public static int getSimdSize(JTensorDesc tensorDesc){
        // `getSimdAxis` indexes the logical shape.
        return tensorDesc.getShape().get(tensorDesc.getSerializationInfo().getSimdAxis());
    }

    public static int getDimSize(JTensorDesc tensorDesc, int dim){
        // `dim` is a physical index.
        return getPhysicalShape(tensorDesc).get(dim);
    }

    public static ArrayList<Integer> Add(ArrayList<Integer> vec0, int scalar)
    {
       ArrayList<Integer> res = new ArrayList<>(  );

       for(int i = 0 ; i < vec0.size() ; i++)
       {
           res.add( vec0.get( i ) +  scalar );
       }

       return res;
    }

    public static List<Integer> Subtract(int scalar, List<Integer> vec1)
    {
        ArrayList<Integer> res = new ArrayList<Integer>(  );

        for(int i = 0 ; i < vec1.size() ; i++)
        {
            // Each element becomes `scalar` minus that element, in a new list.
            res.add( scalar - vec1.get( i ) );
        }

        return res;
    }

    public static List<Integer> getSeries(int from, int inc, int length)
    {
        List<Integer> outSeries = new ArrayList<>();

        for(int idx = 0; idx < length; idx++){
            // Example: from 2, inc 3, length 4 gives (2,5,8,11); a length of 0 or less gives an
            // empty list.
            int curVal = from + (idx*inc);
            outSeries.add(curVal);
        }

        return outSeries;
    }

    /**
     *
     * @param tensorDesc - must be a physic one
     */
    public static int getLastLogicDimIdxBiggerThanOne(JTensorDesc tensorDesc)
    {
        int nofDims = tensorDesc.getShape().size();
        // Scans from the last dim. If no dim exceeds 1, the last index is returned, and an empty
        // shape gives -1.
        for(int dimIdx = nofDims - 1; dimIdx >= 0; dimIdx--){
            int dimSize = tensorDesc.getShape().get(dimIdx);
            if( dimSize > 1)
            {
                return dimIdx;
            }
        }
        return nofDims - 1 ;
    }

    public static int getFirstLogicDimIdxBiggerThanOne(JTensorDesc tensorDesc)
    {
        int nofDims = tensorDesc.getShape().size();
        // If no dim exceeds 1, index 0 is returned.
        for(int dimIdx = 0; dimIdx < nofDims; dimIdx++){
            int dimSize = tensorDesc.getShape().get(dimIdx);
            if( dimSize > 1)
            {
                return dimIdx;
            }
        }
        return 0 ;
    }

    /**
     *
     * @param tensorDesc - original tensor, before transform
     * @param phyIdx - the phy idx
     * @return the matching logic idx
     */
    public static int phyIdxToLogicIdx(JTensorDesc tensorDesc, int phyIdx){
        return tensorDesc.getSerializationInfo().getAxisOrder().get(phyIdx);
    }

    /**
     *
     * @param tensorDesc - original tensor, before transform
     * @param logicIdx - the logical idx
     * @return the matching phy idx
     */
    public static int logicIdxToPhyIdx(JTensorDesc tensorDesc, int logicIdx){
        // Returns -1 when `logicIdx` is not in the axis order.
        return tensorDesc.getSerializationInfo().getAxisOrder().indexOf(logicIdx);
    }

    /**
     *
     * @param tensorDesc - original tensor, before transform
     * @param phyIdx - the phy idx
     * @return the matching logic idx
     */
    public static int phyIdxToLogicIdx(JInTensorInfo tensorDesc, int serIdx, int phyIdx){
        return tensorDesc.getSerializationInfos().get(serIdx).getAxisOrder().get(phyIdx);
    }

    /**
     *
     * @param tensorDesc - original tensor, before transform
     * @param logicIdx - the logical idx
     * @return the matching phy idx
     */
    public static int logicIdxToPhyIdx(JInTensorInfo tensorDesc, int serIdx, int logicIdx){
        return tensorDesc.getSerializationInfos().get(serIdx).getAxisOrder().indexOf(logicIdx);
    }

    /**
     *
     * @param tensorDesc - original tensor, before transform
     * @return the index of the biggest phy dim (even if its 1)
     */
    public static int getMaxDimPhysicalIndex(JTensorDesc tensorDesc){
        List<Integer> physicalShape = getPhysicalShape(tensorDesc);
        int maxVal = -1;
        int maxIdx = -1;

        // Strict `>` keeps the first physical index among equal sizes. Starting at -1 lets an
        // all-zero shape still pick index 0.
        for(int i = 0 ; i < physicalShape.size(); i++){
            if(physicalShape.get(i) > maxVal){
                maxVal = physicalShape.get(i);
                maxIdx = i;
            }
        }
        return maxIdx;
    }

    /**
     *
     * @param tensorDesc - original tensor, before transform
     * @return the matching logical index of the biggest assigned dim (even if its 1)
     */
    public static int getMaxDimIndex(JTensorDesc tensorDesc){
        int phyIdx = getMaxDimPhysicalIndex(tensorDesc);
        return phyIdxToLogicIdx(tensorDesc, phyIdx);
    }

    /**
     *
     * @param vec - vector
     * @return the product of als the vector elements
     */
    public static int vecProduct(List<Integer> vec)
    {
        int res = 1;

        // An empty list gives 1. There is no overflow check, so products past `Integer.MAX_VALUE`
        // wrap.
        for(int i = 0 ; i < vec.size() ; i++)
        {
            res = res*vec.get( i );
        }

        return res;
    }

    /**
     * None of the values are negative (that is a padding values)
     * @param num - the number that the divisor should cut
     * @param divisor - deterime the convergence
     */
    public static int getPadRequired( int num, int divisor)
    {
        // Expects `num` >= 0 and `divisor` > 0; a `divisor` of 0 throws `ArithmeticException`.
        // Example: 10 and 4 give 2; 8 and 4 give 0.
        if(num % divisor == 0)
        {
            return 0;
        }
        else
            {
                return divisor - num % divisor;
            }
    }

    /**
     * None of the values are negative (that is a padding values)
     * @param num - the number that the divisor should cut
     * @param divisor - deterime the convergence
     */
    public static int roundUp( int num, int divisor)
    {
        // Example: 10 and 4 give 12.
        return num + getPadRequired( num , divisor );
    }

    /**
     * Calcuate the product of a list of numbers.
     */
    public static int product( List<Integer> intList )
    {
        // An empty list gives 1; overflow wraps silently as in `vecProduct`.
        int result = 1;
        for( int i = 0 ; i < intList.size() ; i ++)
        {
            result = result * intList.get( i );
        }

        return result;
    }

    /**
     *
     * @param phyShape the physical shape
     * @param roundUpDiv the number to align the values to
     * @return the the simd axis which minimizes the memory consumption under those assumptions
     * if multiple same - the bigger dim
     */
    public static int minMemConsumpSimd(List<Integer> phyShape, int roundUpDiv)
    {
        int simdIdx = -1;
        int totProd= product( phyShape);
        int shVal = 0;
        int minMemCons = Integer.MAX_VALUE;
        for( int i = 0 ; i < phyShape.size() ; i++)
        {
            // Element count if dim i were padded as the SIMD dim. For example, shape (3,16) with
            // div 8: dim 0 gives 8*48/3=128, dim 1 gives 16*48/16=48, so dim 1 wins. A zero-sized
            // dim throws `ArithmeticException`.
            int currCons = roundUp( phyShape.get( i ), roundUpDiv )*totProd/phyShape.get( i );
            // On equal cost, the candidate with the larger dim size wins over the one chosen so
            // far.
            if( (currCons < minMemCons) || ( (currCons == minMemCons) && (shVal < phyShape.get( i )) ) )
            {
                shVal = phyShape.get( i );
                simdIdx = i;
                minMemCons = currCons;
            }
        }
        return simdIdx;
    }

    public static int currInputConsumption(JFlnDesc flnDesc, int inp, int idx, int totInprod, int roundUpDiv)
    {
        List<Integer> inputShape = flnDesc.getInputs().get( inp ).getShape();
        int currCons = roundUp( inputShape.get( idx ), roundUpDiv )*totInprod/inputShape.get( idx );
        return currCons;
    }

    public static int currOutputConsumption(JFlnDesc flnDesc, int outp, int idx, int totOutProd, int roundUpDiv)
    {
        List<Integer> outputShape = flnDesc.getOutputs().get( outp).getShape();
        int currCons = roundUp( outputShape.get( idx ), roundUpDiv )*totOutProd/outputShape.get( idx );
        return currCons;
    }

    public static int outputConsumption(JFlnDesc flnDesc, int idx, int simdAxis, int totOutProd, int roundUpDiv)
    {
        List<Integer> outputShape = flnDesc.getOutputs().get( idx).getShape();
        int currCons = roundUp( outputShape.get( simdAxis ), roundUpDiv )*totOutProd/outputShape.get( simdAxis );
        return currCons;
    }

    /**
     *
     * @param flnDesc the function description
     * @param roundUpDiv the number to align to
     * @param InputOrOutput true to use the inputs, false to use the outputs
     * @return the simd axis which minimizes the memory consumption under those assumptions (its assumes all dims are packed till the EOL)
     *         if multiple same - the first one
     */
    public static int minMemConsumpSimdInOrOutBased(JFlnDesc flnDesc, int roundUpDiv, boolean InputOrOutput)
    {
        int simdIdx = -1;

        // All tensors must have at least as many dims as tensor 0, and the list must be non-empty.
        // Ties keep the lowest index.
        List<JTensorDesc> tensorDescs = InputOrOutput? flnDesc.getInputs() : flnDesc.getOutputs();
        int shapeSize = tensorDescs.get( 0 ).getShape().size();
        int totProds[] = new int[tensorDescs.size()];
        for(int i = 0; i < totProds.length; i++)
        {
            totProds[i] = product( tensorDescs.get( i ).getShape() );
        }

        int minMemCons = Integer.MAX_VALUE;
        for( int idx = 0 ; idx < shapeSize ; idx++)
        {
            int currCons = 0;
            for(int tenDescIdx = 0; tenDescIdx < tensorDescs.size() ; tenDescIdx++)
            {
                Integer currTensDescShapeCurrVal = tensorDescs.get( tenDescIdx ).getShape().get( idx );
                currCons += roundUp( currTensDescShapeCurrVal, roundUpDiv )*totProds[tenDescIdx]/currTensDescShapeCurrVal;
            }

            if( (currCons < minMemCons) )
            {
                minMemCons = currCons;
                simdIdx = idx;
            }

        }
        return simdIdx;
    }

    public static int minMemConsumpSimd(JFlnDesc flnDesc, int roundUpDiv)
    {
        int simdIdx = -1;

        int shapeSize = flnDesc.getInputs().get( 0 ).getShape().size();
        int totInprods[] = new int[flnDesc.getInputs().size()];
        int totOutProd = product( flnDesc.getOutputs().get(0).getShape() );
        for(int i = 0; i < totInprods.length; i++)
        {
            totInprods[i] = product( flnDesc.getInputs().get( i ).getShape() );
        }
        int shVal = 0;
        int minMemCons = Integer.MAX_VALUE;
        // Costs sum over every input but only output 0. Strict `<` keeps the lowest index on ties.
        for( int idx = 0 ; idx < shapeSize ; idx++)
        {
            int currCons = 0;
            for(int inp = 0; inp < flnDesc.getInputs().size() ; inp++)
            {
                currCons += currInputConsumption( flnDesc, inp, idx, totInprods[inp], roundUpDiv );
            }
            currCons += outputConsumption( flnDesc, 0, idx, totOutProd, roundUpDiv );
            if( (currCons < minMemCons) )
            {
                minMemCons = currCons;
                simdIdx = idx;
            }

        }
        return simdIdx;
    }


    /**
     *
     * @param currSIMD - the simd idx before the reduce actions
     * @param reducedIndexes the removed indexes
     * @return the new matching idx of currSIMD on the reduced shape
     */
    public static int CalculateNewSIMDAfterRemove(Integer currSIMD, List<Integer> reducedIndexes)
    {
        // Example: `currSIMD` 3 with removed (0,2) gives 1. A removed index equal to `currSIMD` is
        // not counted.
        return  ( currSIMD ) - (NubmerOfSmalerRemoveIndexes( currSIMD, reducedIndexes ));
    }

    public static int NubmerOfSmalerRemoveIndexes(Integer idx, List<Integer> reduceIndexes)
    {
        int res = 0;
        for(Integer rIdx : reduceIndexes)
        {
            if( idx > rIdx)
            {
                res++;
            }
        }
        return res;
    }


    /**
     *
     * @param inShape - the original inShape
     * @param outShape - the origianl outShape
     * @param origSimdAxis - the origianl SimdAxis in the original shape
     * @param simdSize - the simd size
     * @param simdForbidendend - marks which simd is ok and which is banned
     * @param reducedIndexes - the reduce indexes
     * @return simd associated with minimized memory consumption under the rule of reduced tensor
     */
    public static int getSimdAxisMinMemConsumpReducedShape
    (List<Integer> inShape,  List<Integer> outShape, int origSimdAxis, int simdSize, List<Boolean> simdForbidendend, List<Integer> reducedIndexes)
    {
        int nofDims = inShape.size();
        // A single dim returns 0 whatever `origSimdAxis` or the forbidden marks say.
        if(nofDims == 1)
        {
            return 0;
        }

        int minSum = Integer.MAX_VALUE;
        // Stays `origSimdAxis` only when every axis is forbidden.
        int newSimdIdx = origSimdAxis;

        for( int curSimdIdx = 0 ; curSimdIdx < nofDims ; curSimdIdx++ )
        {
            // Unlike the overloads below, an empty `simdForbidendend` is not accepted here; it
            // needs one entry per input dim.
            if( !simdForbidendend.get( curSimdIdx ) )
            {

                List<Integer> inShapeRoundUp = new ArrayList<>( inShape );
                int oldDimSizeIn = inShape.get( curSimdIdx );
                int newDimSizeIn = roundUp( oldDimSizeIn, simdSize );
                inShapeRoundUp.set( curSimdIdx, newDimSizeIn );
                int inTensorSize = product( inShapeRoundUp );


                List<Integer> outShapeRoundUp = new ArrayList<>( outShape );
                // Maps the candidate input axis to its output position by skipping the reduced
                // axes below it.
                int oldDimSizeOut = outShape.get( CalculateNewSIMDAfterRemove( curSimdIdx, reducedIndexes ) );
                int newDimSizeOut = roundUp( oldDimSizeOut, simdSize );
                outShapeRoundUp.set( CalculateNewSIMDAfterRemove( curSimdIdx, reducedIndexes ), newDimSizeOut );
                int outTensorSize = product( outShapeRoundUp );


                int curSum = inTensorSize + outTensorSize;
                if( curSum < minSum)
                {
                    minSum = curSum;
                    newSimdIdx = curSimdIdx;
                }
            }
        }
        return newSimdIdx;
    }



    /**
     *
     * @param inShape - the original inShape
     * @param outShape - the origianl outShape
     * @param origSimdAxis - the origianl SimdAxis in the original shape
     * @param simdSize - the simd size
     * @param simdForbidendend - marks which simd is ok and which is banned
     * @return simd associated with minimized memory consumption
     */
    public static int getSimdAxisThatMinimizeMemConsump
    (List<Integer> inShape,  List<Integer> outShape, int origSimdAxis, int simdSize, List<Boolean> simdForbidendend) {
        int nofDims = inShape.size();
        if(nofDims == 1)
        {
            return 0;
        }

        int minSum = Integer.MAX_VALUE;
        int newSimdIdx = origSimdAxis;

        for (int curSimdIdx = 0; curSimdIdx < nofDims; curSimdIdx++) {
            // An empty forbidden list allows every axis. `outShape` must have the same rank as
            // `inShape`. Ties keep the lowest index.
            if (simdForbidendend.isEmpty() || !simdForbidendend.get(curSimdIdx)) {

                List<Integer> inShapeRoundUp = new ArrayList<>(inShape);
                int oldDimSizeIn = inShape.get(curSimdIdx);
                int newDimSizeIn = roundUp(oldDimSizeIn, simdSize);
                inShapeRoundUp.set(curSimdIdx, newDimSizeIn);
                int inTensorSize = product(inShapeRoundUp);

                List<Integer> outShapeRoundUp = new ArrayList<>(outShape);
                int oldDimSizeOut = outShape.get(curSimdIdx);
                int newDimSizeOut = roundUp(oldDimSizeOut, simdSize);
                outShapeRoundUp.set(curSimdIdx, newDimSizeOut);
                int outTensorSize = product(outShapeRoundUp);

                int curSum = inTensorSize + outTensorSize;
                if (curSum < minSum) {
                    minSum = curSum;
                    newSimdIdx = curSimdIdx;
                }
            }
        }
        return newSimdIdx;
    }

    /**
     *
     * @param inShape - the original inShape
     * @param origSimdAxis - the origianl SimdAxis in the original shape
     * @param simdSize - the simd size
     * @param simdForbidendend - marks which simd is ok and which is banned
     * @return simd associated with minimized memory consumption
     */
    public static int getSimdAxisThatMinimizeMemConsump
    (List<Integer> inShape,  int origSimdAxis, int simdSize, List<Boolean> simdForbidendend) {
        int nofDims = inShape.size();
        if(nofDims == 1)
        {
            return 0;
        }

        int minSum = Integer.MAX_VALUE;
        int newSimdIdx = origSimdAxis;

        for (int curSimdIdx = 0; curSimdIdx < nofDims; curSimdIdx++) {
            // An empty forbidden list allows every axis. Ties keep the lowest index.
            if (simdForbidendend.isEmpty() || !simdForbidendend.get(curSimdIdx)) {

                List<Integer> inShapeRoundUp = new ArrayList<>(inShape);
                int oldDimSizeIn = inShape.get(curSimdIdx);
                int newDimSizeIn = roundUp(oldDimSizeIn, simdSize);
                inShapeRoundUp.set(curSimdIdx, newDimSizeIn);
                int inTensorSize = product(inShapeRoundUp);

                int curSum = inTensorSize;
                if (curSum < minSum) {
                    minSum = curSum;
                    newSimdIdx = curSimdIdx;
                }
            }
        }
        return newSimdIdx;
    }

    public static String getAssertMsg(Exception e)
    {
        final String LINE_SEP = System.lineSeparator();

        if(e == null)
        {
            return "null exception";
        }

        StackTraceElement[] stackTrace = e.getStackTrace();
        String errorMsg = "";
        for (int i = 0; i < stackTrace.length; i++) {
            // Stack frames are joined with no separator. A null message prints as "null".
            errorMsg +=stackTrace[i].toString();
        }

        errorMsg = errorMsg + LINE_SEP + "Exception message: " + (e.getMessage());
        return errorMsg;

    }

    public static int getFirstConstInputIndex(JFlnDesc flnDesc)
    {
        int idx = -1;
        for (int i = 0; i < flnDesc.getInputs().size(); i++)
        {
            // Only a layer type starting with "CONST" counts as constant. A null layer type is
            // treated as neither constant nor dynamic by these helpers.
            if(flnDesc.getInputs().get( i ).getLayerType() != null && flnDesc.getInputs().get( i ).getLayerType().startsWith( "CONST" ))
            {
                return i;
            }
        }
        return idx;
    }

    public static List<Integer> getAllConstInputIndexes(JFlnDesc flnDesc) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < flnDesc.getInputs().size(); i++) {
            if (flnDesc.getInputs().get(i).getLayerType() != null && flnDesc.getInputs().get(i).getLayerType().startsWith("CONST") ) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    public static int getFirstNonConstInputIndex(JFlnDesc flnDesc)
    {
        int idx = -1;
        for (int i = 0; i < flnDesc.getInputs().size(); i++)
        {
            if(flnDesc.getInputs().get( i ).getLayerType() != null && !flnDesc.getInputs().get( i ).getLayerType().startsWith( "CONST" ))
            {
                return i;
            }
        }
        return idx;
    }

    public static int getNumOfDynamicInputs(JFlnDesc flnDesc){
        int idx = 0;
        for (int i = 0; i < flnDesc.getInputs().size(); i++)
        {
            if(flnDesc.getInputs().get(i).getLayerType() != null && !flnDesc.getInputs().get(i).getLayerType().startsWith("CONST"))
            {
                idx++;
            }
        }
        return idx;
    }


    public static boolean isAllOnes(JTensorDesc tensorDesc)
    {
        for (Integer el : tensorDesc.getShape())
        {
            // Comparing an `Integer` with an int literal unboxes it, so this is a value
            // comparison. An empty shape returns true.
            if(el != 1)
            {
                return false;
            }
        }
        return true;
    }

    public static boolean isAllNonOnes(JTensorDesc tensorDesc)
    {
        for (Integer el : tensorDesc.getShape())
        {
            // An empty shape returns true here as well.
            if(el == 1)
            {
                return false;
            }
        }
        return true;
    }

    public static int getPhyMemInc(JTensorDesc tensorDesc, int logicIdx) {
        JTensorDesc paddedDesc = getPaddedTensorDesc(tensorDesc);
        List<Integer> phyShape = getPhysicalShape(paddedDesc);
        int phyIdx = logicIdxToPhyIdx(paddedDesc, logicIdx);
        // Elements per 256-bit word; the SIMD dim below is counted in words, not elements.
        int simdSize = Constants.NBPV / paddedDesc.getJQinfo().getNbits();
        int simdPhyIdx = logicIdxToPhyIdx(paddedDesc, paddedDesc.getSerializationInfo().getSimdAxis());
        int memInc = 1;

        // Stride of the physical dim holding `logicIdx`: the product of the physical dims before
        // it, including pads. For example, `phyShape` (4,40,5), SIMD at physical 1, 8 bits,
        // `logicIdx` at physical 2 gives 4*ceil(40/32)=4*2=8.
        for(int phyDim = 0; phyDim < phyIdx; phyDim++){
            int phyDimSize = phyShape.get(phyDim);
            if(phyDim == simdPhyIdx){
                phyDimSize = (int) (Math.ceil((double)phyDimSize / simdSize));
            }
            memInc *= phyDimSize;
        }

        return memInc;
    }

    public static int getPhyMemTensorConsumption(JTensorDesc tensorDesc) {
        JTensorDesc paddedDesc = getPaddedTensorDesc(tensorDesc);
        int simdSize = Constants.NBPV / paddedDesc.getJQinfo().getNbits();
        int simdIdx = paddedDesc.getSerializationInfo().getSimdAxis();

        int tesorSize = 1;
        // Sizes come from the padded shape; the SIMD dim is also rounded up to a multiple of
        // `simdSize`. For example, (3,40) with no pads, SIMD 1 and 8 bits gives 3*64=192.
        for(int dim = 0; dim < paddedDesc.getShape().size(); dim++){
            int dimSize = paddedDesc.getShape().get(dim);

            if(dim == simdIdx){
                dimSize = (int) (Math.ceil((double)dimSize / simdSize)) * simdSize;
            }

            tesorSize *= dimSize;
        }

        return tesorSize;
    }

    public static List<Integer> findMostCommonAxisOrderOnInputs(JFlnDesc flnDesc)
    {
        // `LinkedHashMap` keeps first-seen order, and the strict `<` below keeps the earliest
        // order among equal counts. List keys compare by element values. At least one input is
        // required, or `get(0)` throws.
        LinkedHashMap< List<Integer>, Integer> axisOrdersMap = new LinkedHashMap<>();
        for(int i = 0; i < flnDesc.getInputs().size(); i++){
            List <Integer> currAxisOrder = flnDesc.getInputs().get( i ).getSerializationInfo().getAxisOrder();
            if( axisOrdersMap.containsKey( currAxisOrder ) )
            {
                axisOrdersMap.put( currAxisOrder, axisOrdersMap.get( currAxisOrder ) + 1 );
            }
            else
                {
                    axisOrdersMap.put( currAxisOrder, 1 );
                }
        }

        List<Integer> maxAxisOrder = flnDesc.getInputs().get( 0 ).getSerializationInfo().getAxisOrder();
        int nofMaxAxisOrder = 0;
        for (Map.Entry<List<Integer>,Integer> currEntry : axisOrdersMap.entrySet() )
        {
            if(nofMaxAxisOrder < currEntry.getValue())
            {
                nofMaxAxisOrder =  currEntry.getValue();
                maxAxisOrder = currEntry.getKey();
            }
        }
        return maxAxisOrder;
    }

    public static JSerializationInfo findMostCommonSerOnInputs(JFlnDesc flnDesc)
    {
        LinkedHashMap<JSerializationInfo, Integer> serMap = new LinkedHashMap<>();
        for(int i = 0; i < flnDesc.getInputs().size(); i++){
            JSerializationInfo curSer = flnDesc.getInputs().get( i ).getSerializationInfo();
            if(serMap.containsKey( curSer ))
            {
                serMap.put( curSer, serMap.get( curSer ) + 1);
            }
            else{
                serMap.put( curSer, 1);
            }
        }

        JSerializationInfo maxSer = flnDesc.getInputs().get( 0 ).getSerializationInfo();
        int nofMaxAxisOrder = 0;
        for (Map.Entry<JSerializationInfo,Integer> currEntry : serMap.entrySet() )
        {
           JSerializationInfo curSer = currEntry.getKey();
           int curCounter = currEntry.getValue();
            if(nofMaxAxisOrder < curCounter)
            {
                nofMaxAxisOrder =  curCounter;
                maxSer = curSer;
            }
            else if (nofMaxAxisOrder == curCounter)
                {
                    // A tie in count is broken by the smaller total padded size under each
                    // candidate's SIMD axis; equal sizes keep the earlier entry. Both
                    // `getSimdAxisOpt` values must be present, or `get()` throws
                    // `NoSuchElementException`.
                    int maxSerMemConsumption =  requiredByteSizeForInputsAndOutputs( flnDesc, maxSer.getSimdAxisOpt().get() );
                    int curSerMemConsumption = requiredByteSizeForInputsAndOutputs( flnDesc, curSer.getSimdAxisOpt().get() );
                    if( maxSerMemConsumption > curSerMemConsumption )
                    {
                        maxSer = curSer;
                    }
                }
        }
        return maxSer;
    }

    public  static int findMostCommonSimdAxisOnInputs(JFlnDesc flnDesc)
    {
        LinkedHashMap<Integer, Integer> simdAxisMap = new LinkedHashMap<>();
        // Equal counts resolve to the SIMD axis first seen in input order.
        for(int i = 0; i < flnDesc.getInputs().size(); i++){
            int currSimdAxis = flnDesc.getInputs().get( i ).getSerializationInfo().getSimdAxis();
            if(simdAxisMap.containsKey( currSimdAxis ))
            {
                simdAxisMap.put( currSimdAxis, simdAxisMap.get( currSimdAxis ) + 1);
            }
            else{
                simdAxisMap.put( currSimdAxis, 1);
            }
        }

        int maxSimdAxis = flnDesc.getInputs().get( 0 ).getSerializationInfo().getSimdAxis();
        int nofMaxSimdAxis = 0;
        for (Map.Entry<Integer,Integer> currEntry : simdAxisMap.entrySet() )
        {
            if(nofMaxSimdAxis < currEntry.getValue())
            {
                nofMaxSimdAxis =  currEntry.getValue();
                maxSimdAxis = currEntry.getKey();
            }
        }
        return maxSimdAxis;
    }

    public static int requiredByteSizeForInputsAndOutputs(JFlnDesc flnDesc, int simdAxis) {
        // Find total consumption for all inputs.
        int totalInputsConsumption = 0;
        for (int inp = 0; inp < flnDesc.getInputs().size(); inp++)
        {
            // Elements per 256-bit SIMD word, e.g. 32 for 8-bit data and 64 for 4-bit data. The
            // sum is in padded element counts.
            int roundUpDivInput = Constants.NBPV / flnDesc.getInputs().get( inp ).getJQinfo().getNbits();
            int totInProd = product( flnDesc.getInputs().get( inp ).getShape() );
            totalInputsConsumption += currInputConsumption( flnDesc, inp, simdAxis, totInProd, roundUpDivInput );
        }

        // Find total consumption for all outputs that have the SIMD axis.
        int totalOutputsConsumption = 0;
        for (int outp = 0; outp < flnDesc.getOutputs().size(); outp++)
        {
            JTensorDesc curOutput = flnDesc.getOutputs().get(outp);
            // Outputs whose rank does not reach `simdAxis` are skipped. Inputs get no such check,
            // so every input must have a dim at `simdAxis`.
            if (curOutput.getShape().size() > simdAxis)    {
                int roundUpDivOutput = Constants.NBPV / curOutput.getJQinfo().getNbits();
                int totOutProd = product(curOutput.getShape());
                totalOutputsConsumption += outputConsumption(flnDesc, outp, simdAxis, totOutProd, roundUpDivOutput);
            }
        }

        return totalInputsConsumption + totalOutputsConsumption;
    }

    public static int requiredByteSizeForInputs(JFlnDesc flnDesc, int simdAxis) {

        // Find total consumption for all inputs.
        int totalInputsConsumption = 0;
        for (int inp = 0; inp < flnDesc.getInputs().size(); inp++)
        {
            int roundUpDivInput = Constants.NBPV / flnDesc.getInputs().get( inp ).getJQinfo().getNbits();
            int totInProd = product( flnDesc.getInputs().get( inp ).getShape() );
            totalInputsConsumption += currInputConsumption( flnDesc, inp, simdAxis, totInProd, roundUpDivInput );
        }

        return totalInputsConsumption;
    }

    public static List<Integer> broadcastAxisOrderForLargeNofAxis (JFlnDesc flnDesc){
        JTensorDesc desc1 = flnDesc.getInputs().get(0);
        JTensorDesc desc2 = flnDesc.getInputs().get(1);
        int nofAxis = desc1.getShape().size();
        List<Integer> newAxisOrder = new ArrayList<>();

        // We first divide the dimensions to which dim is bcast.
        List<Integer> bcastAxisOnIn0 = new ArrayList<>();
        List<Integer> bcastAxisOnIn1 = new ArrayList<>();
        List<Integer> nonBcastAxis = new ArrayList<>();
        // Both inputs must have the same rank. Dims where input 0 is smaller come first, then
        // those where input 1 is smaller, then equal ones, each group in ascending order. For
        // example, (4,1,3) and (4,2,1) give (1,2,0).
        for (int i = 0; i < nofAxis; i++){
            int dimSize0 = desc1.getShape().get(i);
            int dimSize1 = desc2.getShape().get(i);
            if (dimSize0 < dimSize1) {
                bcastAxisOnIn0.add(i);
            } else if (dimSize0 > dimSize1) {
                bcastAxisOnIn1.add(i);
            } else {
                nonBcastAxis.add(i);
            }
        }

        // Then we merge the different axes in the following order:
        // 1. Dimensions that are bcast in -in 0
        // 2. Dimensions that are bcast in In 1
        // 3. Non-bcast dimensions
        for (Integer axis : bcastAxisOnIn0){
            newAxisOrder.add(axis);
        }
        for (Integer axis : bcastAxisOnIn1){
            newAxisOrder.add(axis);
        }
        for (Integer axis : nonBcastAxis){
            newAxisOrder.add(axis);
        }
        return newAxisOrder;
    }


    public static List<Integer> broadcastAxisOrderForLargeNofAxis (JTensorDesc desc1, JTensorDesc desc2) {
        int nofAxis = desc1.getShape().size();
        List<Integer> newAxisOrder = new ArrayList<>();

        // We first divide the dimensions to which dim is bcast.
        List<Integer> bcastAxisOnIn0 = new ArrayList<>();
        List<Integer> bcastAxisOnIn1 = new ArrayList<>();
        List<Integer> nonBcastAxis = new ArrayList<>();
        // Same grouping as the `JFlnDesc` overload, applied to two descs directly.
        for (int i = 0; i < nofAxis; i++){
            int dimSize0 = desc1.getShape().get(i);
            int dimSize1 = desc2.getShape().get(i);
            if (dimSize0 < dimSize1) {
                bcastAxisOnIn0.add(i);
            } else if (dimSize0 > dimSize1) {
                bcastAxisOnIn1.add(i);
            } else {
                nonBcastAxis.add(i);
            }
        }

        // Then we merge the different axes in the following order:
        // 1. Dimensions that are bcast in -in 0
        // 2. Dimensions that are bcast in In 1
        // 3. Non-bcast dimensions
        for (Integer axis : bcastAxisOnIn0){
            newAxisOrder.add(axis);
        }
        for (Integer axis : bcastAxisOnIn1){
            newAxisOrder.add(axis);
        }
        for (Integer axis : nonBcastAxis){
            newAxisOrder.add(axis);
        }
        return newAxisOrder;

    }

    public static List<Integer> moveSIMDtoTail(List<Integer> sortedAxisOrder, int simdAxis){
        // Modifies sortedAxisOrder in place so that SIMD is last.
        sortedAxisOrder.remove(sortedAxisOrder.indexOf(simdAxis));
        // Example: (2,0,1) with `simdAxis` 0 becomes (2,1,0).
        sortedAxisOrder.add(simdAxis);
        return sortedAxisOrder;
    }

    public static Tuple<Integer, Integer> getKernelGranularity(int kh, int kw) {
        int kHRoundUp2 = roundUp(kh, 2);
        int padHTo2 = kHRoundUp2 - kh;
        int kHRoundUp3 = roundUp(kh, 3);
        int padHTo3 = kHRoundUp3 - kh;

        int kWRoundUp2 = roundUp(kw, 2);
        int padWTo2 = kWRoundUp2 - kw;
        int kWRoundUp3 = roundUp(kw, 3);
        int padWTo3 = kWRoundUp3 - kw;


        // As a first step we check that 3x3 are exact
        if ((padHTo3 == 0) && (padWTo3 == 0)){
            return new Tuple<>(3, 3);
        }

        // Then we check 2x2
        if ((padHTo2 == 0) && (padWTo2 == 0)){
            return new Tuple<>(2, 2);
        }

        // Conditions to 3x3 are:
        // 1. (0,1)
        // 2. (1,0)
        // 3. (2,0), with (1,1)
        // 4. (0,2), with (1,1)
        if (((padHTo3 == 0) && (padWTo3 == 1))
            ||
            ((padWTo3 == 0) && (padHTo3 == 1))
            ||
            ((padHTo3 == 0) && (padWTo3 == 2) && (padHTo2 == 1) && (padWTo2 == 1))
            ||
            ((padHTo3 == 2) && (padWTo3 == 0) && (padHTo2 == 1) && (padWTo2 == 1))) {
            return new Tuple<>(3, 3);
        }

        // Otherwise default to 2.
        return new Tuple<>(2, 2);
    }

    public static List<Integer> getConstList(int length, int value){
        List<Integer> output = new ArrayList<>();

        for (int i=0; i<length; i++){
            output.add(value);
        }

        return output;
    }


    public static int dotProduct(List<Integer> list1, List<Integer> list2){
        int res = 0;
        for(int i=0;i<list1.size();i++)
        {
            // `list2` must be at least as long as `list1`; extra entries in `list2` are ignored.
            res += list1.get(i) * list2.get(i);
        }

        return res;
    }

    /**
     * Counts the groups split by the excluded dims (edges not counted) and,
     * if the count reaches groupNumLimit, moves the excluded dims to the front.
     */
    public static List<Integer> findGroupsNumOfConsecutiveDims(List<Integer> dims, Set<Integer> excludeDims, int groupNumLimit) {
        // Holds positions inside `dims`, not the dim values themselves.
        List<Integer>  excludeDimsWithoutEdges = new ArrayList<>();
        for (Integer excludeDim : excludeDims)
        {
            excludeDimsWithoutEdges.add( dims.indexOf( excludeDim ) );
        }

        Integer startIdx = 0;
        Integer endIdx = dims.size() - 1;
        // `startIdx` and `endIdx` are boxed, so this calls `remove(Object)`. It drops the value 0
        // (position of the first dim) from the list, not the element at index 0.
        excludeDimsWithoutEdges.remove(startIdx);
        // Likewise drops the position value `dims.size()-1`, if present. Excluded dims at either
        // edge do not split a group, so only inner ones add to `groupNum`.
        excludeDimsWithoutEdges.remove(endIdx);

        // Each inner excluded position adds one group. For example, dims (0,1,2,3,4) with exclude
        // {0,2} gives positions [0,2], then [2] after dropping edges, so 2 groups.
        int groupNum = excludeDimsWithoutEdges.size() + 1;

        List<Integer> newAxisOrder = new ArrayList<>();

        if( groupNum >= groupNumLimit)
        {
            List<Integer> excludeList = new ArrayList<>(excludeDims);
            newAxisOrder = NewInAxisOrder( dims , excludeList);
        }
        else
        {
        // The same `dims` list object is returned, not a copy.
        newAxisOrder = dims;
        }

        return newAxisOrder;
    }

    /**
     * Places reduceIndexes first, followed by the remaining axes of curAxesOrder in their order.
     * @param curAxesOrder the current axis order
     * @param reduceIndexes the axes to put first
     */
    public static List<Integer> NewInAxisOrder(List<Integer> curAxesOrder,  List<Integer> reduceIndexes)
    {
        List<Integer> outList = new ArrayList<Integer>(  );

        for (int i = 0 ; i < reduceIndexes.size(); i++)
        {
            // Example: `curAxesOrder` (3,1,0,2) with `reduceIndexes` (0,2) gives (0,2,3,1).
            outList.add(i, reduceIndexes.get(i));

        }

        int tailIndex = reduceIndexes.size();
        for( int i = 0 ; i < curAxesOrder.size(); i++ ) {
            if( !reduceIndexes.contains( curAxesOrder.get( i ) ) )
            {
                outList.add( tailIndex, curAxesOrder.get(i) );
                tailIndex++;
            }



        }
        return outList;
    }

    public static Pair<List<Integer>,Integer> getSerializationParamstoHWC(JLayout layout){

        Pair<List<Integer>, Integer> axisOrderAndSimd;

        // Each order lists logical dims in physical order ending with the channel dim, and the
        // SIMD axis is the channel's logical index; C_H_W, for example, gives (1,2,0) with SIMD 0.
        // The lists are immutable, and unlisted layouts throw.
        switch(layout){
            case H_W_C:

                axisOrderAndSimd = new Pair<>(
                        List.of(0,1,2),
                        2
                );
                break;
            case C_H_W:
                axisOrderAndSimd = new Pair<>(
                        List.of(1,2,0),
                        0
                );
                break;
            case B_H_W_C:
                axisOrderAndSimd = new Pair<>(
                        List.of(0,1,2,3),
                        3
                );
                break;
            case B_C_H_W:
                axisOrderAndSimd = new Pair<>(
                        List.of(0,2,3,1),
                        1
                );
                break;
            default:
                throw new IllegalArgumentException("Advisor: Layout " + layout + " is not supported");
        }
        return axisOrderAndSimd;
    }

}
