// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinput.spec;

public class SpecExp implements Spec {
	private static final long serialVersionUID = 1L;

	private final Operator op;
	private final Spec[] children;

	public SpecExp(Operator op, Spec... children) {
		this.op = op;
		this.children = children;
	}

	public Operator getOperator() {
		return op;
	}

	public Spec[] getChildren() {
		return children;
	}

	@Override
	public String toString() {
		switch (op) {
		case NOT:
			return "!" + children[0];
		case PRIME:
			return "next(" + children[0] + ")";
		default:
			return "(" + children[0] + " " + symbol() + " " + children[1] + ")";
		}
	}

	private String symbol() {
		switch (op) {
		case AND: return "&";
		case OR: return "|";
		case XOR: return "xor";
		case IMPLIES: return "->";
		case IFF: return "<->";
		case EQUALS: return "=";
		case NOT_EQUALS: return "!=";
		case LT: return "<";
		case LEQ: return "<=";
		case GT: return ">";
		default: return ">=";
		}
	}
}
