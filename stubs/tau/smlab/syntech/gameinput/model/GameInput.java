// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinput.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GameInput implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final Player env = new Player();
	private final Player sys = new Player();
	private final Player aux = new Player();
	private final List<Monitor> monitors = new ArrayList<>();
	private final List<Counter> counters = new ArrayList<>();

	public GameInput(String name) {
		this.name = name;
	}

	public Player getEnv() {
		return env;
	}

	public Player getSys() {
		return sys;
	}

	public Player getAux() {
		return aux;
	}

	public String getName() {
		return name;
	}

	/** One entry per pattern instance (aux, sys, env players in this order). */
	public List<Pattern> getPatterns() {
		List<Pattern> out = new ArrayList<>();
		for (Player p : List.of(aux, sys, env)) {
			for (PatternConstraint pc : p.getPatterns()) {
				out.add(pc.getPattern());
			}
		}
		return out;
	}

	/** The triggers of all players (aux, sys, env). */
	public List<TriggerConstraint> getTriggers() {
		List<TriggerConstraint> out = new ArrayList<>();
		for (Player p : List.of(aux, sys, env)) {
			out.addAll(p.getTriggers());
		}
		return out;
	}

	public List<Monitor> getMonitors() {
		return monitors;
	}

	public List<Counter> getCounters() {
		return counters;
	}
}
