/*
 * Decides whether a trigger's effect regular expression is reducible by collecting the quantifier
 * types used anywhere in its expression tree.
 */
package tau.smlab.syntech.royrun.patterns;

import java.util.HashSet;
import java.util.Set;

import tau.smlab.syntech.gameinput.model.TriggerConstraint;
import tau.smlab.syntech.gameinput.spec.SpecRegExp;
import tau.smlab.syntech.gameinput.spec.SpecRegExp.QuantifierType;
import tau.smlab.syntech.sfa.SFA;

public class ReduceTrigger {

    public static boolean canReduceGF(SFA triggerSfa, TriggerConstraint trigger) {
        Set<QuantifierType> quants = getQuants(trigger.getEffectSpecRegExp());

        // For example, an effect whose subexpression is quantified with ONE_OR_MORE yields true.
        return quants.contains(SpecRegExp.QuantifierType.ONE_OR_MORE) || quants.contains(QuantifierType.AT_LEAST);
    }

    /**
     * Recurses into left, then right, then adds the node's own quantifier; the set drops repeats,
     * so it shows which types occur, not how often.
     */
    public static Set<QuantifierType> getQuants(SpecRegExp exp) {
        Set<QuantifierType> out = new HashSet<>();
        if (exp.hasLeft()) out.addAll(getQuants(exp.getLeft()));
        if (exp.hasRight()) out.addAll(getQuants(exp.getRight()));
        out.add(exp.getQuantifierType());

        return out;
    }

}
