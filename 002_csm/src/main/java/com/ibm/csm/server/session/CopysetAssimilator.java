package com.ibm.csm.server.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.server.log.Log;

/**
 * Takes over the pairs of new copy sets that the hardware already has, for the sequences whose
 * existing pairs are taken over before the others are created (Sequence.isAssimilateFirst): their
 * pairs are made on their drivers (which take over what exists) before any other sequence's, and
 * then left out of the pair creation that follows.
 */
public class CopysetAssimilator {

    private final CreateCopysetContext context;

    private final CopysetCreation.StepProgress progress;

    public CopysetAssimilator(CreateCopysetContext context, CopysetCreation.StepProgress progress) {
        this.context = context;
        this.progress = progress;
    }

    /**
     * @param driverAndPairs the new pairs by sequence name; the entries of the sequences taken
     *          over here are emptied
     */
    public void assimilate(Map<String, DriverPairMap> driverAndPairs) {
        final String METHOD_NAME = "assimilate";
        Log.entry(this, METHOD_NAME);
        ArrayList<Sequence> first = ProcessorHelper.assimilateSequences(
                context.getStateManager().getCopyRules().getSequences());
        Map<String, DriverPairMap> firstPass = new HashMap<String, DriverPairMap>();
        boolean any = false;
        for (Sequence seq : context.getOrderedSequences()) {
            DriverPairMap pairs = driverAndPairs.get(seq.getName());
            if (pairs != null && first.contains(seq)) {
                firstPass.put(seq.getName(), pairs);
                driverAndPairs.put(seq.getName(), new DriverPairMap(pairs.getFlags()));
                any = true;
            } else {
                firstPass.put(seq.getName(), new DriverPairMap(pairs == null ? null : pairs.getFlags()));
            }
        }
        if (any) {
            Log.trace(this, METHOD_NAME, "taking over existing pairs of " + first);
            new CopysetPairCreator(context, progress).createPairs(firstPass);
        } else {
            progress.completeWork();
        }
        Log.exit(this, METHOD_NAME);
    }
}
