package altair.dnn.convert.memcalc.api;

public interface DspAdvisorApi {
    /**
     * Get the tensor information of input and output
     * @param fln JFln data structure. A fln is a micro or macro layer which becomes a function in DNN hierarchy description
     * @return JInOutTensorInfos which provides the input and output tensor information;
     * it also indicates whether the advised result is valid or not.
     */
    JInOutTensorInfos calcInOutTensorInfos(JFlnDesc fln);

    /**
     * Answers whether a layer can be replaced or kept.
     */
    interface LayerReplacerAdvisorApi {
         /**
           Indicates if a grouped conv layer is supported with current multiples of input channels, output channels,
           input_channels per group and output channels per group  or not
         **/
        boolean isValidConvGroup(int multIn, int multOut, int oicGrp, int iicGrp);

        /**
         * Indicates if a Batch Norm layer is supported or not.
         */
        boolean isValidBatchNorm();
    }

}
