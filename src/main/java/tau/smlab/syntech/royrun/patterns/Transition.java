/*
 * Holds one edge between two State objects, labelled with a condition kept as a plain string.
 */
package tau.smlab.syntech.royrun.patterns;

class Transition {
    State from;
    State to;
    private String condition;

    public Transition(State from, State to, String condition) {
        this.from = from;
        this.to = to;
        this.condition = condition;
    }

    public State getFrom() {
        return from;
    }

    public State getTo() {
        return to;
    }

    public String getCondition() {
        return condition;
    }

    @Override
    public String toString() {
        // Renders the edge as a "(from, to, condition)" triple.
        return String.format("(%s, %s, %s)", from, to, condition);
    }
}
