// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinput.spec;

public enum Operator {
	NOT, AND, OR, XOR, IMPLIES, IFF, EQUALS, NOT_EQUALS, LT, LEQ, GT, GEQ, PRIME;

	/** The subset has no past-time LTL operators. */
	public boolean isPastLTLOp() {
		return false;
	}
}
