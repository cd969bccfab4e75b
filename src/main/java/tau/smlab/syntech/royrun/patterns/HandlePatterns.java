package tau.smlab.syntech.royrun.patterns;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Reads the pattern library (pattern_reduce/DwyerPatternsNew.spectra). Each pattern has the shape
 *
 * <pre>
 * pattern name(p, q) {
 * 	var {S0, S1, S2} state;
 * 	ini state=S0;
 * 	alw
 * 		(state=S0 &amp; COND &amp; next(state=S1)) |
 * 		...
 * 		(state=S2 &amp; TRUE &amp; next(state=S2));
 * 	alwEv state=S0 | state=S1;
 * }
 * </pre>
 *
 * with one transition per line (COND is TRUE or a parenthesized expression) and the accepting states
 * in alwEv. A non-accepting state whose only transition is a TRUE self-loop is a trap.
 */
public class HandlePatterns {
	private static final Pattern PATTERN = Pattern.compile("(?ms)^pattern\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*\\{(.*?)^\\}");
	private static final Pattern VAR = Pattern.compile("var\\s*\\{([^}]*)\\}\\s*state\\s*;");
	private static final Pattern INI = Pattern.compile("ini\\s+(.*?);");
	private static final Pattern TRANSITION = Pattern.compile("(?m)^\\s*\\(state=(\\w+) & (.*) & next\\(state=(\\w+)\\)\\)\\s*[|;]\\s*$");
	private static final Pattern ALWEV = Pattern.compile("alwEv\\s+(.*?);");
	private static final Pattern ALWEV_STATE = Pattern.compile("state=(\\w+)");

	public static List<Pair<String, Integer>> getAllPatternsInfo(String path) {
		String content;
		try {
			content = new String(Files.readAllBytes(Paths.get(path)));
		} catch (IOException e) {
			throw new RuntimeException("Cannot read pattern file " + path, e);
		}
		List<Pair<String, Integer>> out = new ArrayList<>();
		Matcher m = PATTERN.matcher(content);
		while (m.find()) {
			out.add(Pair.of(m.group(1), m.group(2).split(",").length));
		}
		return out;
	}

	public static String processContentAndReduce(String content) {
		StringBuilder out = new StringBuilder();
		Matcher m = PATTERN.matcher(content);
		int last = 0;
		while (m.find()) {
			out.append(content, last, m.start());
			out.append(reducePattern(m.group(1), m.group(2), m.group(3)));
			last = m.end();
		}
		out.append(content.substring(last));
		return out.toString();
	}

	/** the reduced text of one pattern */
	static String reducePattern(String name, String params, String body) {
		Matcher var = VAR.matcher(body);
		if (!var.find()) {
			throw new RuntimeException("Pattern " + name + ": no state variable");
		}
		Matcher ev = ALWEV.matcher(body);
		List<String> acc = new ArrayList<>();
		if (ev.find()) {
			Matcher s = ALWEV_STATE.matcher(ev.group(1));
			while (s.find()) {
				acc.add(s.group(1));
			}
		} else { // no alwEv: every state accepting
			for (String s : var.group(1).split(",")) {
				acc.add(s.trim());
			}
		}
		Map<String, State> states = new LinkedHashMap<>();
		for (String s : var.group(1).split(",")) {
			states.put(s.trim(), new State(s.trim(), acc.contains(s.trim())));
		}
		List<Transition> transitions = new ArrayList<>();
		Matcher t = TRANSITION.matcher(body);
		while (t.find()) {
			transitions.add(new Transition(states.get(t.group(1)), states.get(t.group(3)), t.group(2)));
		}
		Matcher ini = INI.matcher(body);
		ini.find();

		// remove trap states: non-accepting, only way out a TRUE self-loop
		for (State s : new ArrayList<>(states.values())) {
			List<Transition> outT = transitions.stream().filter(x -> x.getFrom() == s).toList();
			if (!s.isAccepting() && outT.size() == 1 && outT.get(0).getTo() == s
					&& outT.get(0).getCondition().trim().equals("TRUE")) {
				states.remove(s.getName());
				transitions.removeIf(x -> x.getFrom() == s || x.getTo() == s);
			}
		}
		boolean allAccepting = states.values().stream().allMatch(State::isAccepting);

		StringBuilder sb = new StringBuilder();
		sb.append("pattern ").append(name).append("(").append(params).append(") {\n");
		sb.append("\tvar {").append(String.join(", ", states.keySet())).append("} state;\n");
		sb.append("\tini ").append(ini.group(1)).append(";\n");
		sb.append("\talw\n");
		sb.append(transitions.stream()
				.map(x -> "\t\t(state=" + x.getFrom() + " & " + x.getCondition() + " & next(state=" + x.getTo() + "))")
				.collect(Collectors.joining(" |\n"))).append(";\n");
		if (!allAccepting) {
			sb.append("\talwEv ").append(states.values().stream().filter(State::isAccepting)
					.map(s -> "state=" + s).collect(Collectors.joining(" | "))).append(";\n");
		}
		sb.append("}");
		return sb.toString();
	}
}
