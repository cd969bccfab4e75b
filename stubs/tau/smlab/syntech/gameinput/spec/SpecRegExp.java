// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinput.spec;

import java.util.LinkedHashSet;
import java.util.Set;

import tau.smlab.syntech.gameinput.model.Variable;

/** A regular expression over predicates, as a binary tree. */
public class SpecRegExp implements Spec {
	private static final long serialVersionUID = 1L;

	public enum RegExpKind { PREDICATE, CONCAT, UNION, INTERSECTION, REPETITION }

	public enum QuantifierType { ZERO_OR_MORE, ONE_OR_MORE, ZERO_OR_ONE, EXACT_REPETITION, AT_LEAST, RANGE }

	private final RegExpKind kind;
	private final Spec predicate;
	private final SpecRegExp left, right;
	private final QuantifierType quantifier;
	private final int lower, upper;

	/** PREDICATE: the [EXPR] atom */
	public SpecRegExp(Spec predicate) {
		this(RegExpKind.PREDICATE, predicate, null, null, null, 0, 0);
	}

	/** CONCAT, UNION or INTERSECTION of left and right */
	public SpecRegExp(RegExpKind kind, SpecRegExp left, SpecRegExp right) {
		this(kind, null, left, right, null, 0, 0);
	}

	/** REPETITION of the operand (kept as left); upper -1 = unbounded */
	public SpecRegExp(SpecRegExp operand, QuantifierType quantifier, int lower, int upper) {
		this(RegExpKind.REPETITION, null, operand, null, quantifier, lower, upper);
	}

	private SpecRegExp(RegExpKind kind, Spec predicate, SpecRegExp left, SpecRegExp right, QuantifierType q, int lower, int upper) {
		this.kind = kind;
		this.predicate = predicate;
		this.left = left;
		this.right = right;
		this.quantifier = q;
		this.lower = lower;
		this.upper = upper;
	}

	public RegExpKind getKind() {
		return kind;
	}

	public Spec getPredicate() {
		return predicate;
	}

	public boolean hasLeft() {
		return left != null;
	}

	public boolean hasRight() {
		return right != null;
	}

	public SpecRegExp getLeft() {
		return left;
	}

	public SpecRegExp getRight() {
		return right;
	}

	public QuantifierType getQuantifierType() {
		return quantifier;
	}

	public int getQuantifierLowerBound() {
		return lower;
	}

	public int getQuantifierUpperBound() {
		return upper;
	}

	/** Variables referenced in the predicates of the whole tree. */
	public Set<Variable> getVariables() {
		Set<Variable> out = new LinkedHashSet<>();
		collect(this, out);
		return out;
	}

	private static void collect(SpecRegExp r, Set<Variable> out) {
		if (r.predicate != null) {
			collect(r.predicate, out);
		}
		if (r.left != null) {
			collect(r.left, out);
		}
		if (r.right != null) {
			collect(r.right, out);
		}
	}

	private static void collect(Spec s, Set<Variable> out) {
		if (s instanceof VariableReference) {
			out.add(((VariableReference) s).getVariable());
		} else if (s instanceof SpecExp) {
			for (Spec c : ((SpecExp) s).getChildren()) {
				collect(c, out);
			}
		}
	}

	@Override
	public String toString() {
		switch (kind) {
		case PREDICATE:
			return "[" + predicate + "]";
		case CONCAT:
			return "(" + left + " " + right + ")";
		case UNION:
			return "(" + left + " | " + right + ")";
		case INTERSECTION:
			return "(" + left + " & " + right + ")";
		default:
			switch (quantifier) {
			case ZERO_OR_MORE: return left + "*";
			case ONE_OR_MORE: return left + "+";
			case ZERO_OR_ONE: return left + "?";
			case EXACT_REPETITION: return left + "{" + lower + "}";
			case AT_LEAST: return left + "{" + lower + ",}";
			default: return left + "{" + lower + "," + upper + "}";
			}
		}
	}
}
