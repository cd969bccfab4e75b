package tau.smlab.syntech.royrun.verify;

/**
 * Thrown when two runs that should agree do not.
 */
public class VerifyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public VerifyException(String message) {
		super(message);
	}
}
