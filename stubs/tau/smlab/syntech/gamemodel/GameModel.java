// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gamemodel;

import java.util.ArrayList;
import java.util.List;

/** The two player modules of a game and one BehaviorInfo per constraint. */
public class GameModel {
	private final PlayerModule env;
	private final PlayerModule sys;
	private final List<BehaviorInfo> envBehaviorInfo = new ArrayList<>();
	private final List<BehaviorInfo> sysBehaviorInfo = new ArrayList<>();

	public GameModel(PlayerModule env, PlayerModule sys) {
		this.env = env;
		this.sys = sys;
	}

	public PlayerModule getEnv() {
		return env;
	}

	public PlayerModule getSys() {
		return sys;
	}

	public List<BehaviorInfo> getEnvBehaviorInfo() {
		return envBehaviorInfo;
	}

	/** system and aux constraints */
	public List<BehaviorInfo> getSysBehaviorInfo() {
		return sysBehaviorInfo;
	}
}
