/*
 * Unchecked exception with an optional message and cause, so callers can report failures without
 * declaring them.
 */
package tau.smlab.syntech.roylowlevel.general;

public class GlobalHelperException extends java.lang.RuntimeException{

	public GlobalHelperException() {
		 
	 }
 
	 public GlobalHelperException(String message) {
		 super(message);
	 }
 
	 public GlobalHelperException(String message, Throwable cause) {
		 super(message, cause);
	 }
 
	 public GlobalHelperException(Throwable cause) {
		 super(cause);
	 }
}
