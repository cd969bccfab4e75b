/*
 * Detects and cuts a two-state cycle, a "hole", in a symbolic finite automaton, and offers a
 * recursive check for unbounded repetition in a regular expression. findAndRemove walks the SFA
 * from its initial state to find the hole, collects the reachable states with an edge into it, and
 * removes those edges in place.
 */
package tau.smlab.syntech.royrun.createmodel;

import java.util.HashSet;
import java.util.Set;

import tau.smlab.syntech.gameinput.spec.SpecRegExp;
import tau.smlab.syntech.sfa.SFA;
import tau.smlab.syntech.sfa.SFAState;

// Reduces trigger holes in trigger SFAs when the trigger has a Kleene star
public class TriggerHoleReduction {

	/**
	 * Recursion ends at null children. The first node found with an unbounded quantifier makes the
	 * whole expression count as starred.
	 */
	public static boolean hasKleeneStar(SpecRegExp regExp) {
		if(regExp == null)
			return false;

		if(isInfinite(regExp.getQuantifierType())) {
			return true;
		}
        boolean leftHasKleeneStar = regExp.hasLeft() && hasKleeneStar(regExp.getLeft());
        boolean rightHasKleeneStar = regExp.hasRight() && hasKleeneStar(regExp.getRight());
        if(!leftHasKleeneStar && !rightHasKleeneStar) {
			return false;
		}
        return true;
    }
	/**
	 * Only AT_LEAST and ZERO_OR_MORE are unbounded; every other quantifier type returns false.
	 */
	private static boolean isInfinite (SpecRegExp.QuantifierType quant) {
		if(quant != SpecRegExp.QuantifierType.AT_LEAST && quant != SpecRegExp.QuantifierType.ZERO_OR_MORE) {
			return false;
		}
		return true;
	}
	 /**
	  * Returns false and leaves the SFA unchanged when no hole exists. It throws if more than one
	  * is found. Otherwise it cuts every reachable edge into the hole and returns true.
	  */
	 public static boolean findAndRemove(SFA sfa) {
	    	Set<SFAState> hole = findHole(sfa.getIni());
	    	if(hole.size() > 1) {
	    		throw new RuntimeException("At most expected one hole state, found- " + hole.size());
	    	}
	    	if(hole.size() == 0) {
	    		return false;
	    	}
	    	SFAState toRemove = hole.iterator().next();
	    	Set<SFAState> predecessors = findPredecessors(sfa.getIni(), toRemove);
	    	removeTransitionsToState(predecessors, toRemove);
	    	return true;
	    }
	    
	    private static Set<SFAState> findHole(SFAState state){
	    	Set<SFAState> visited = new HashSet<>();
	    	Set<SFAState> hole = new HashSet<>();
	    	findHoleHelper(state, visited, hole);
	    	return hole;
	    }
	    
	    /**
	     * Depth-first search with a shared visited set. The search steps two states at a time,
	     * from a state to its successors' successors.
	     */
	    private static void findHoleHelper(SFAState state, Set<SFAState> visited, Set<SFAState> hole){
	    	if(visited.contains(state)) {
	    		return;
	    	}
	    	visited.add(state);
	    	for(SFAState s: state.getSuccessors()) {
	    		Set<? extends SFAState> nex = s.getSuccessors();
	    		// A state is a hole when one of its successors is non-accepting and leads only
	    		// back to it. For A→B, B→A only, with B non-accepting, A is recorded as the hole.
	    		if (!s.isAccepting() && nex.size() == 1 && nex.iterator().next().equals(state)) {
	    			hole.add(state);
	    		}
	    		else {
	    			for(SFAState nextState: nex) {
	    				findHoleHelper(nextState, visited, hole);
	    			}    		
	    		}
	    		}
	    }
	    
	    private static Set<SFAState> findPredecessors(SFAState start, SFAState target){
	    	Set<SFAState> predecessors = new HashSet<>();
	    	Set<SFAState> visited  = new HashSet<>();
	    	findPredecessorsHelper(start, target, predecessors, visited);
	    	return predecessors;
	    }
	    
	    /**
	     * Does not search past the target, so states reachable only through the target are never
	     * visited or recorded.
	     */
	    private static void findPredecessorsHelper(SFAState current, SFAState target, Set<SFAState> predecessors, Set<SFAState> visited) {
	    	if(visited.contains(current)) {
	    		return;
	    	}
	    	visited.add(current);
	    	for(SFAState successor : current.getSuccessors()) {
	    		if(successor.equals(target)) {
	    			predecessors.add(current);
	    		}
	    		else {
	    			findPredecessorsHelper(successor, target, predecessors, visited);
	    		}
	    	}
	    }  
	    
	    private static void removeTransitionsToState(Set<SFAState>predecessors, SFAState toRemove) {
	    	// Confirms each collected predecessor still has an edge to the hole before any edge is
	    	// removed; an empty set passes trivially.
	    	boolean verifyPreds = predecessors.stream()
	    			.map(pred -> pred.getSuccessors().contains(toRemove))
	    			.allMatch(x -> x);
	    	if(!verifyPreds) {
	    		throw new RuntimeException("incorrect pred calculation");
	    	}
	    	for(SFAState predecessor: predecessors) {
	    		predecessor.removeTrans(toRemove);
	    	}
	    }
}
