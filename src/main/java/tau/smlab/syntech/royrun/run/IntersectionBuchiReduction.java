package tau.smlab.syntech.royrun.run;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import tau.smlab.syntech.gameinput.model.Constraint;
import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gameinput.model.Player;
import tau.smlab.syntech.gameinput.model.TypeDef;
import tau.smlab.syntech.gameinput.model.Variable;
import tau.smlab.syntech.gameinput.spec.Operator;
import tau.smlab.syntech.gameinput.spec.PrimitiveValue;
import tau.smlab.syntech.gameinput.spec.Spec;
import tau.smlab.syntech.gameinput.spec.SpecExp;
import tau.smlab.syntech.gameinput.spec.VariableReference;

public class IntersectionBuchiReduction {
    static void reducePatterns(GameInput input) {
        Player sys = input.getSys();
        Player env = input.getEnv();
        Player aux = input.getAux();

        // TODO make this work with env too

        // first apply reduction for system player:
        reducePatternsPlayer(sys, aux, true);
    }

    public static void reducePatternsPlayer(Player p, Player aux, boolean isSys) {
        List<Constraint> patternJUSTConstraints = p.getConstraints().stream()
                .filter(x -> x.getKind() == Constraint.Kind.JUSTICE && x.getName() != null && x.getName().startsWith("$PATTERN"))
                .collect(Collectors.toList());
        int patternCount = patternJUSTConstraints.size();
        if (patternCount <= 1) {
            return; // no intersection needed
        }
        // set up a variable to represent the index of the pattern
        List<String> values = new ArrayList<>();
        for (int i = 0; i < patternCount; i++) {
            values.add("pat" + i);
        }
        TypeDef type = new TypeDef();
        type.setBoolean(false);
        type.setValues(values);
        String varName = isSys ? "SYS_PATTERN_IT" : "ENV_PATTERN_IT";
        Variable patternVar = new Variable(varName, type);
        aux.addVar(patternVar);
        VariableReference patternVarRef = new VariableReference(patternVar);
        patternVarRef.setReferenceName(patternVar.getName());
        VariableReference patternVarRefPrime = new VariableReference(patternVar);
        patternVarRefPrime.setReferenceName(patternVar.getName() + "'");

        // extract the traceid than will be used for all producted safeties of this pattern
        int traceID = patternJUSTConstraints.stream().findFirst().get().getTraceId();

        List<Spec> transitionSpecs = new ArrayList<>();

        //set up an inner update transition relation for the pattern that updates the pattern based on the current pattern counter value and whether the subspec is fulfilled
        for (int i = 0; i < patternJUSTConstraints.size(); i++) {
            Constraint patternCon = patternJUSTConstraints.get(i);
            Spec patternSpec = patternCon.getSpec();

            //prepare spec for this condition: if the pattern counter is how it was, and the condition is fulfilled, move to the next one
            Spec condition = new SpecExp(Operator.AND, new SpecExp(Operator.EQUALS, patternVarRef, new PrimitiveValue("pat" + i)), patternSpec);
            Spec nextState = new SpecExp(Operator.EQUALS, patternVarRefPrime, new PrimitiveValue("pat" + ((i + 1) % patternJUSTConstraints.size())));
            Spec implication = new SpecExp(Operator.IMPLIES, condition, nextState);
            transitionSpecs.add(implication);

            //prepare spec for the other condition: if the pattern counter is how it was, but the condition is not fulfilled, stay in the current state
            Spec negCondition = new SpecExp(Operator.AND, new SpecExp(Operator.EQUALS, patternVarRef, new PrimitiveValue("pat" + i)), new SpecExp(Operator.NOT, patternSpec));
            Spec stayState = new SpecExp(Operator.EQUALS, patternVarRefPrime, new PrimitiveValue("pat" + i));
            Spec stayImplication = new SpecExp(Operator.IMPLIES, negCondition, stayState);
            transitionSpecs.add(stayImplication);

            // combine both parts into a single transition spec
            Spec combined = new SpecExp(Operator.AND, stayImplication, implication);
            p.addConstraint(new Constraint(Constraint.Kind.SAFETY, combined, "pattern_transitions_" + i, traceID));
        }
        //initially set the pattern counter to the first pattern
        p.addConstraint(new Constraint(Constraint.Kind.INI, new SpecExp(Operator.EQUALS, new PrimitiveValue("pat0"), patternVarRef), "fdf" , -1 ));

        // add the new justice constraint which is simply on the last pattern counter value: (last condition is fulfilled && counter is last one) --> we want to reach that state infinitely often
        Spec justiceCondition = new SpecExp(Operator.AND, patternJUSTConstraints.get(patternCount-1).getSpec(), new SpecExp(Operator.EQUALS, patternVarRef, new PrimitiveValue("pat" + (patternCount - 1))));
        Constraint newJustice = new Constraint(Constraint.Kind.JUSTICE, justiceCondition, "combined_pattern_justice", traceID);
        p.addConstraint(newJustice);

        // remove old pattern justice constraints
        patternJUSTConstraints.forEach(p::removeConstraint);
    }

}
