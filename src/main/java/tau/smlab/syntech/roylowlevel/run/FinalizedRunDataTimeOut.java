/*
 * Carries only a run config and a file name; getFileName returns its own field instead of
 * specFileName, leaving spec, stats and binaries unset.
 */
package tau.smlab.syntech.roylowlevel.run;

public class FinalizedRunDataTimeOut extends FinalizedRunData {
	public final String fileName;
	
	@Override
	public String getFileName() {
		return fileName;
	}

	public FinalizedRunDataTimeOut(RunConfig config, String fileName) {
		this.fileName = fileName;
		this.runConfig = config;
	}
	
	@Override
	public RunConfig getRunConfig() {
		return super.getRunConfig();
	}
}
