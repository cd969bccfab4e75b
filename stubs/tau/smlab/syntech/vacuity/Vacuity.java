// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.vacuity;

public class Vacuity {

	/** how the vacuity checks are computed (only the one the project uses) */
	public enum VacuityComputation {
		C_REDUCTION
	}
}
