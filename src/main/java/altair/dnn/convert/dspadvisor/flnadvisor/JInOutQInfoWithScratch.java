/*
 * Splits a layer's outputs into regular ones and at most one scratch output, each tagged with its
 * position in the original output list, and can rebuild a JInOutQInfo with the outputs back in
 * that order. The main constructor sorts the outputs and can wrap inputs fed by constant layers in
 * JQinfoWithBuffer. Callers can then change entries through setInput and setRegularOutput before
 * calcJInOutQInfo puts the lists back together.
 */
package altair.dnn.convert.dspadvisor.flnadvisor;

import altair.dnn.convert.memcalc.api.JFlnDesc;
import altair.dnn.convert.memcalc.api.JQinfo;
import altair.dnn.convert.memcalc.api.JQinfoWithBuffer;
import altair.dnn.convert.memcalc.services.Tuple;

import java.util.ArrayList;
import java.util.List;

 public class JInOutQInfoWithScratch {

    private List<JQinfo> inputs;
    /**
     * Each tuple holds the output's position in the original output list and its q-info.
     */
    private List<Tuple<Integer, JQinfo>> regularOutputs;

    /**
     * Null after the no-argument constructor, but the copy constructor and calcJInOutQInfo both
     * read it, so it must be set before either is used.
     */
    private Tuple<Integer, JQinfo>  scratchOutput; //  if index<0 - there is no scratch

    private static final double SCRATCH_ML = 4.294967296e9; //0xffffffffL + 1;


    public JInOutQInfoWithScratch() {
        inputs = new ArrayList<>();
        regularOutputs = new ArrayList<>();
    }

    public JInOutQInfoWithScratch(List<JQinfo> inputs, List<Tuple<Integer, JQinfo>> regularOutputs, Tuple<Integer, JQinfo> scratchOutput) {
        this.inputs = inputs;
        this.regularOutputs = regularOutputs;
        this.scratchOutput = scratchOutput;
    }

    /**
     * Copies both lists into new ArrayLists that hold the same JQinfo objects, but makes a new
     * JQinfo for the scratch entry. It throws if orig has no scratch tuple.
     */
    public JInOutQInfoWithScratch(JInOutQInfoWithScratch orig) {
            inputs = new ArrayList<>(orig.getInputs());
            regularOutputs = new ArrayList<>(orig.getRegularOutputs());
            scratchOutput = new Tuple<>(orig.getScratchOutput().a, new JQinfo(orig.getScratchOutput().b));
    }


    /**
     * The boolean decides whether each input is rebuilt by index through getNewJQInfo or added as
     * the very same object.
     */
    public JInOutQInfoWithScratch(JInOutQInfo jInOutQInfoOrig, JFlnDesc flnDesc, boolean addConstBufferToConstInputs) {
            this();

            inputs = new ArrayList<>();
            // i counts the inputs so that it matches the input edge index in flnDesc.
            int i = 0;
            for (JQinfo jQinfo: jInOutQInfoOrig.getInputs() ) {
                if (!addConstBufferToConstInputs) {
                    inputs.add(jQinfo);
                } else {
                    inputs.add(getNewJQInfo(flnDesc, i++, jQinfo));
                }
            }

            int outIdx = 0;
            boolean haveScratch = false;

            for (JQinfo outJQinfo: jInOutQInfoOrig.getOutputs()) {
                   // An output counts as scratch when its first ml equals SCRATCH_ML exactly or
                   // its shape type is NA. For outputs [A, B with first ml SCRATCH_ML, C],
                   // regularOutputs becomes [(0, copy of A), (2, copy of C)] and scratchOutput
                   // becomes (1, copy of B). If several outputs qualify, only the last one is
                   // kept.
                   if (outJQinfo.getFirstMl() != SCRATCH_ML && !(outJQinfo.getShapeType().equals(JQinfo.JQinfoShapeType.NA))) {
                              regularOutputs.add(new Tuple(outIdx, new JQinfo(outJQinfo)));
                   } else {
                              scratchOutput = new Tuple(outIdx, new JQinfo(outJQinfo));
                              haveScratch = true;
                   }
                   outIdx++;
            }

            // Without a scratch output, a placeholder with index -1 and NA shape is stored, so
            // later code can test the index instead of checking for null.
            if (!haveScratch){
                scratchOutput = new Tuple(-1,
                        new JQinfo(JQinfo.JQInfoType.SIGNED, new double[]{0.0, 0.0}, 0, 0, JQinfo.JQinfoShapeType.NA));
            }

    }



    public List<Tuple<Integer, JQinfo>> getRegularOutputs() {
            return regularOutputs;
    }

    public List<JQinfo> getInputs() {
            return inputs;
    }

    public Tuple<Integer, JQinfo> getScratchOutput() {
            return scratchOutput;
    }

    /**
     * regularOutputIndex is a position in regularOutputs, not the output slot, and the tuple keeps
     * its slot. In the example above, setRegularOutput(1, X) puts X into output slot 2, and X is
     * stored without being copied.
     */
    public void setRegularOutput(int regularOutputIndex, JQinfo outQinfo) {
        Tuple<Integer, JQinfo> outQinfoTuple = getRegularOutputs().get(regularOutputIndex);
        getRegularOutputs().set(regularOutputIndex, new Tuple<>(outQinfoTuple.a, outQinfo));
    }

    /**
     * Stores a copy made with the JQinfo constructor, so the entry becomes a plain JQinfo even
     * when a JQinfoWithBuffer is passed in or was there before.
     */
    public void setInput(int inputIndex,  JQinfo inQinfo) {
        this.getInputs().set(inputIndex, new JQinfo(inQinfo));
    }

    /**
     * Looks up the input edge at inputNum and wraps the q-info in JQinfoWithBuffer when
     * QInfoAdv.isConst accepts that edge's source layer type; otherwise it makes a plain copy.
     * flnDesc must have an input edge for every input index.
     */
    protected JQinfo getNewJQInfo(JFlnDesc flnDesc, int inputNum, JQinfo jQinfo) {
            if (QInfoAdv.isConst(flnDesc.getInputEdges().get(inputNum).first.getSourceLayerType())) {
                return new JQinfoWithBuffer(jQinfo);
            } else {
                return new JQinfo(jQinfo);
            }
    }

    /**
     * Makes the same choice as the overload above, but builds the q-info from its parts.
     */
    protected JQinfo getNewJQInfo(JFlnDesc flnDesc, int inputNum, JQinfo.JQInfoType jqInfoType, double[] ml, int inNbits, int mlAxis, JQinfo.JQinfoShapeType shapeType) {
            if (QInfoAdv.isConst(flnDesc.getInputEdges().get(inputNum).first.getSourceLayerType())) {
                return new JQinfoWithBuffer(jqInfoType, ml, inNbits, mlAxis, shapeType);
            } else {
                return new JQinfo(jqInfoType, ml, inNbits, mlAxis, shapeType);
            }
    }

    public JInOutQInfo calcJInOutQInfo() {

            JInOutQInfo jInOutQInfo = new JInOutQInfo();
            // Inputs are added as the same objects, not as copies.
            for(JQinfo injQinfo: inputs) {
                jInOutQInfo.addInput(injQinfo);
            }

            // The total is the number of regular outputs plus one when a scratch index is set.
            // Every stored index must be below this total, or the set calls below throw.
            int nofScratch = (scratchOutput.a < 0) ? 0:1;
            int nofTotalOutputs =  regularOutputs.size() + nofScratch;

            List<JQinfo> outputs =  new ArrayList<>();
            // Each slot is filled with a default SIGNED q-info first, so a slot that no tuple
            // claims keeps that default.
            for (int outIdx = 0; outIdx<nofTotalOutputs; outIdx++)          // default outputs
                outputs.add(new JQinfo(JQinfo.JQInfoType.SIGNED, 1.0, 5));

            for (Tuple<Integer, JQinfo> regOutput: regularOutputs) {        // set regular outputs
                outputs.set(regOutput.a, regOutput.b);
            }

            if (scratchOutput.a >= 0){                                      // set scratch outputs
                outputs.set(scratchOutput.a, scratchOutput.b);
            }

            jInOutQInfo.setOutputs(outputs);

            return jInOutQInfo;

    }
}
