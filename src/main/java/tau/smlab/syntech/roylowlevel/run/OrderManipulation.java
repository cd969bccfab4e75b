/*
 * Places BDD variables of the global factory from Env into variable blocks, which the factory then
 * keeps together during dynamic reordering. handleOrderManipulation is the entry point. Depending
 * on the GroupAux option, it passes the aux domain pair of each complex tracker to groupVars,
 * which turns an id array into a BDDVarSet and registers it with addVarBlock. The remaining
 * helpers rearrange orders or arrays of variable ids.
 */
package tau.smlab.syntech.roylowlevel.run;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.sf.javabdd.BDDFactory;
import net.sf.javabdd.BDDVarSet;

import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.roylowlevel.general.GHelpers;
import tau.smlab.syntech.roylowlevel.general.VHelpers;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTrackerPair;
import tau.smlab.syntech.roylowlevel.tracker.complex.ComplexTrackerWithAux;

public class OrderManipulation {
    public static void handleOrderManipulation(FinalizedRunData.GroupOption opt, boolean sortPatternAux, boolean placeUnusedLast, Set<DomainTrackerPair> unusedDoms, Map<String, Integer[]> domainsAsMap, Set<ComplexTrackerWithAux> complexTrackers, FinalizedRunData.GroupAux groupAux) {
        BDDFactory fac = Env.getFactory();
        // A true placeUnusedLast flag ends the call with a RuntimeException before any grouping is
        // done.
        if (placeUnusedLast) {
            throw new RuntimeException();
        }
        if(groupAux != FinalizedRunData.GroupAux.NO_GROUPING) {
            groupAux(complexTrackers, fac, false, groupAux);
        }
    }

    /**
     * For each tracker, the left and right domains of its aux pair are flattened into arrays of
     * variable ids. Per JavaBDD, the fixed flag passed on to addVarBlock decides whether variables
     * inside a block may be reordered among themselves.
     */
    private static void groupAux(Set<ComplexTrackerWithAux> complex, BDDFactory fac, boolean fixed, FinalizedRunData.GroupAux groupAux) {
        for (ComplexTrackerWithAux tracker : complex) {
            DomainTracker sDom = tracker.getAuxDom().getLeft();
            DomainTracker fDom = tracker.getAuxDom().getRight();
            Env.getFactory().getVarOrder();
            int[] auxVarsf = Stream.of(fDom).flatMap(x -> x.vars.stream()).mapToInt(Integer::intValue).toArray();
            int[] auxVarss = Stream.of(sDom).flatMap(x -> x.vars.stream()).mapToInt(Integer::intValue).toArray();
            // GROUP_DOM makes one block per domain. GROUP_PAIR makes a single block over both
            // domains. GROUP_PAIR_SEPARATED makes both per-domain blocks and then an enclosing
            // block over their union, giving nested blocks. Any other value adds nothing.
            switch (groupAux) {
                case GROUP_DOM ->
                {
                    groupVars(auxVarsf, fac, fixed);
                    groupVars(auxVarss, fac, fixed);
                }
                case GROUP_PAIR ->
                {
                    groupVars(GHelpers.mergeArrays(auxVarss, auxVarsf), fac, fixed);
                }
                case GROUP_PAIR_SEPARATED -> {
                    groupVars(auxVarsf, fac, fixed);
                    groupVars(auxVarss, fac, fixed);
                    groupVars(GHelpers.mergeArrays(auxVarss, auxVarsf), fac, fixed);
                }
            }
        }
    }

    /**
     * Slides the non-zero part of auxVars2, and of auxVars3 when it is not null, left so it starts
     * right after the last non-zero entry of auxVars1. For example, with auxVars1=[3,4,0,0,0,0]
     * and auxVars2=[0,0,0,0,7,8], index1=1 and index2=4, so auxVars2 becomes [0,0,7,8,0,0].
     */
    private static void moveTogether(int[] auxVars1, int[] auxVars2, int[] auxVars3) {
        // Find the location of last non-zero value in auxVars1
        int index1 = findLastNonZeroIndex(auxVars1);

        // Find the location of the first number in auxVars2 that is not 0
        int index2 = findFirstNonZeroIndex(auxVars2);

        // If the non-zero value in auxVars1 is not right before the first non-zero value in auxVars2
        if (index1 + 1 < index2) {
            // Shift the content between them in all arrays
            shiftArray(auxVars2, index2, index1 + 1);
            if (auxVars3 != null) {
                shiftArray(auxVars3, index2, index1 + 1);
            }
        }
    }

    private static int findLastNonZeroIndex(int[] arr) {
        for (int i = arr.length - 1; i >= 0; i--) {
            if (arr[i] != 0) {
                return i;
            }
        }
        // -1 makes index1 + 1 equal 0, so an all-zero first array lets the second array slide to
        // the front.
        return -1; // All elements are zero
    }

    private static int findFirstNonZeroIndex(int[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != 0) {
                return i;
            }
        }
        return arr.length; // All elements are zero
    }

    /**
     * Shifts the tail starting at fromIndex so it starts at toIndex instead, with the vacated end
     * left as zeros taken from the fresh temp array. For example, [1,0,0,0,5,6] with fromIndex=4
     * and toIndex=2 becomes [1,0,5,6,0,0].
     */
    private static void shiftArray(int[] arr, int fromIndex, int toIndex) {
        int[] temp = new int[arr.length];
        System.arraycopy(arr, fromIndex, temp, toIndex, arr.length - fromIndex); // copy the values to their new position
        System.arraycopy(temp, toIndex, arr, toIndex, arr.length - toIndex); // overwrite the old values
        for (int i = fromIndex; i < toIndex; i++) { // set the free locations to 0
            arr[i] = 0;
        }
    }

    /**
     * Collects the variable ids of all given domains into one set. When there is more than one id,
     * it reorders a copy of the current order with GHelpers, installs that order, and adds the
     * ids, ordered by GHelpers.getLocallyOrderedRelativePositions, as one non-fixed block.
     */
    private static void placeUnusedLast(Set<DomainTracker> unusedDomains, BDDFactory fac) {
        Set<Integer> total = new HashSet<>();
        int[] prevOrder = fac.getVarOrder();
        int[] newOrder = prevOrder.clone();

        for (DomainTracker dom : unusedDomains) {
            total.addAll(dom.vars);
        }

        if (total.size() > 1) {
            GHelpers.moveLast(newOrder, total);
            int[] allUnusedOrdered = GHelpers.getLocallyOrderedRelativePositions(newOrder, total);
            BDDVarSet set = fac.makeSet(allUnusedOrdered);
            fac.setVarOrder(newOrder);
            fac.addVarBlock(set, false);
        }

    }

    /**
     * Adds one non-fixed block per map entry, covering that domain's variable ids.
     */
    private static void groupDomains(Map<String, Integer[]> domainsAsMap, BDDFactory fac) {
        domainsAsMap.values().forEach(ids -> {
            groupVars(Arrays.stream(ids).mapToInt(Integer::intValue).toArray(), fac, false);
        });
    }

    private static void groupVars(int[] varIds, BDDFactory fac, boolean fixed) {
        // The ids pass through VHelpers.verifyNoDuplicates before the set is built and added as a
        // block with the given fixed flag.
        VHelpers.verifyNoDuplicates(varIds);
        BDDVarSet set = fac.makeSet(varIds);
        try {
            fac.addVarBlock(set, fixed);
        } catch (InternalError e) {
            throw e;
        }
    }
}
