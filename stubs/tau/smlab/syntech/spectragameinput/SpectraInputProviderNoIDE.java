// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.spectragameinput;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tau.smlab.syntech.gameinput.model.Constraint;
import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gameinput.model.Pattern;
import tau.smlab.syntech.gameinput.model.PatternConstraint;
import tau.smlab.syntech.gameinput.model.Player;
import tau.smlab.syntech.gameinput.model.TriggerConstraint;
import tau.smlab.syntech.gameinput.model.TypeDef;
import tau.smlab.syntech.gameinput.model.Variable;
import tau.smlab.syntech.gameinput.spec.Operator;
import tau.smlab.syntech.gameinput.spec.PrimitiveValue;
import tau.smlab.syntech.gameinput.spec.Spec;
import tau.smlab.syntech.gameinput.spec.SpecExp;
import tau.smlab.syntech.gameinput.spec.SpecRegExp;
import tau.smlab.syntech.gameinput.spec.SpecRegExp.QuantifierType;
import tau.smlab.syntech.gameinput.spec.SpecRegExp.RegExpKind;
import tau.smlab.syntech.gameinput.spec.VariableReference;

/**
 * Parses a small subset of Spectra (listed in the README): imports of pattern files,
 * env/sys/aux variables, asm/gar constraints, pattern instances, triggers and pattern definitions.
 * Errors are thrown as exceptions whose message starts with "path:line: ".
 */
public class SpectraInputProviderNoIDE {

	public SpectraInputProviderNoIDE(boolean noIde) {
	}

	public GameInput getGameInput(String path) throws Exception {
		return new Parser(path, new HashMap<>(), false).parse();
	}

	private static final String[] SYMS = { "|=>", "<->", "->", "<=", ">=", "!=", "..", "=", "<", ">", "!", "&", "|",
			"(", ")", "[", "]", "{", "}", ",", ";", ":", "*", "+", "?", "-" };

	private static final class Tok {
		final char kind; // i: identifier, n: integer, s: string, p: punctuation, e: end
		final String text;
		final int line;

		Tok(char kind, String text, int line) {
			this.kind = kind;
			this.text = text;
			this.line = line;
		}

		boolean is(String s) {
			return kind != 's' && text.equals(s);
		}
	}

	private static final class Parser {
		private final String path;
		private final Map<String, Pattern> patterns;
		private final boolean isImport;
		private GameInput gi;
		private List<Tok> toks;
		private int pos;
		private final Map<String, Variable> vars = new HashMap<>();
		private final Set<String> values = new HashSet<>();
		// scope of the pattern definition being parsed (null outside one)
		private Map<String, Variable> locals;
		private Set<String> localValues;
		private Set<Variable> params;

		Parser(String path, Map<String, Pattern> patterns, boolean isImport) {
			this.path = path;
			this.patterns = patterns;
			this.isImport = isImport;
		}

		private Exception err(int line, String msg) {
			return new Exception(path + ":" + line + ": " + msg);
		}

		GameInput parse() throws Exception {
			if (!Files.isRegularFile(Paths.get(path))) {
				throw err(1, "cannot read the file");
			}
			toks = lex(Files.readString(Paths.get(path)));
			if (!isImport) {
				gi = new GameInput(moduleName());
			}
			while (peek().kind != 'e') {
				Tok t = peek();
				if (t.is("import")) {
					parseImport();
				} else if (t.is("module") || t.is("spec")) {
					next();
					expectId();
					accept(";");
				} else if (t.is("pattern")) {
					parsePattern();
				} else if (isImport && (t.is("env") || t.is("sys") || t.is("aux") || t.is("asm") || t.is("gar"))) {
					throw err(t.line, "an imported file may only hold pattern definitions, found '" + t.text + "'");
				} else if (t.is("env") || t.is("sys") || t.is("aux")) {
					parseDeclaration();
				} else if (t.is("asm") || t.is("gar")) {
					parseConstraint();
				} else {
					throw err(t.line, "syntax error: unexpected '" + t.text + "'");
				}
			}
			return gi;
		}

		/** the name after the first module/spec keyword, else the file name */
		private String moduleName() {
			for (int k = 0; k + 1 < toks.size(); k++) {
				if ((toks.get(k).is("module") || toks.get(k).is("spec")) && toks.get(k + 1).kind == 'i') {
					return toks.get(k + 1).text;
				}
			}
			String f = Paths.get(path).getFileName().toString();
			return f.endsWith(".spectra") ? f.substring(0, f.length() - 8) : f;
		}

		// ---- top level ----

		private void parseImport() throws Exception {
			Tok kw = next();
			Tok f = next();
			if (f.kind != 's') {
				throw err(f.line, "syntax error: expected a file name in quotes after import");
			}
			accept(";");
			Path parent = Paths.get(path).getParent();
			Path file = parent == null ? Paths.get(f.text) : parent.resolve(f.text);
			if (!Files.isRegularFile(file)) {
				throw err(kw.line, "unknown import file \"" + f.text + "\" (no " + file + ")");
			}
			new Parser(file.toString(), patterns, true).parse();
		}

		private void parseDeclaration() throws Exception {
			Tok kw = next();
			TypeDef type = parseType(values);
			Tok n = expectId();
			expect(";");
			if (vars.containsKey(n.text)) {
				throw err(n.line, "variable '" + n.text + "' is declared twice");
			}
			Variable v = new Variable(n.text, type);
			vars.put(n.text, v);
			(kw.is("env") ? gi.getEnv() : kw.is("sys") ? gi.getSys() : gi.getAux()).addVar(v);
		}

		private TypeDef parseType(Set<String> valueSet) throws Exception {
			TypeDef td = new TypeDef();
			Tok t = next();
			if (t.is("boolean")) {
				td.setBoolean(true);
			} else if (t.is("Int")) {
				expect("(");
				int lo = parseSignedInt();
				expect("..");
				int hi = parseSignedInt();
				expect(")");
				if (lo > hi) {
					throw err(t.line, "empty range Int(" + lo + ".." + hi + ")");
				}
				td.setInteger(lo, hi);
			} else if (t.is("{")) {
				List<String> vals = new ArrayList<>();
				do {
					vals.add(expectId().text);
				} while (accept(","));
				expect("}");
				td.setBoolean(false);
				td.setValues(vals);
				valueSet.addAll(vals);
			} else {
				throw err(t.line, "syntax error: expected a type (boolean, Int(lo..hi) or {A, B, ...}), found '" + t.text + "'");
			}
			List<Integer> dims = new ArrayList<>();
			while (accept("[")) {
				Tok d = expectInt();
				expect("]");
				if (Integer.parseInt(d.text) < 1) {
					throw err(d.line, "array dimension must be positive");
				}
				dims.add(Integer.parseInt(d.text));
			}
			if (!dims.isEmpty()) {
				td.setDimensions(dims);
			}
			return td;
		}

		private void parseConstraint() throws Exception {
			Tok kw = next();
			Player player = kw.is("asm") ? gi.getEnv() : gi.getSys();
			int line = kw.line;
			String label = null;
			if (peek().kind == 'i' && peek(1).is(":")) {
				label = next().text;
				next();
			}
			Tok t = peek();
			if (t.is("trig")) {
				next();
				SpecRegExp init = parseRegExp();
				expect("|=>");
				SpecRegExp effect = parseRegExp();
				expect(";");
				player.getTriggers().add(new TriggerConstraint(init, effect, label, line));
				return;
			}
			Constraint.Kind kind = Constraint.Kind.INI;
			if (t.is("ini")) {
				next();
			} else if (t.is("alw") || t.is("G")) {
				next();
				kind = Constraint.Kind.SAFETY;
			} else if (t.is("alwEv") || t.is("GF")) {
				next();
				kind = Constraint.Kind.JUSTICE;
			} else if (t.kind == 'i' && peek(1).is("(") && !t.is("next")) {
				parsePatternInstance(player, label, line);
				return;
			}
			Spec e = parseExpr();
			expect(";");
			player.addConstraint(new Constraint(kind, e, label, line));
		}

		private void parsePatternInstance(Player player, String label, int line) throws Exception {
			Tok n = next();
			Pattern p = patterns.get(n.text);
			if (p == null) {
				throw err(n.line, "unknown pattern '" + n.text + "'");
			}
			expect("(");
			List<Spec> args = new ArrayList<>();
			if (!peek().is(")")) {
				do {
					args.add(parseExpr());
				} while (accept(","));
			}
			expect(")");
			expect(";");
			if (args.size() != p.getParams().size()) {
				throw err(n.line, "pattern '" + n.text + "' expects " + p.getParams().size() + " arguments but got " + args.size());
			}
			player.getPatterns().add(new PatternConstraint(label, p, args, line));
		}

		private void parsePattern() throws Exception {
			next();
			Tok n = expectId();
			if (patterns.containsKey(n.text)) {
				throw err(n.line, "pattern '" + n.text + "' is defined twice");
			}
			locals = new HashMap<>();
			localValues = new HashSet<>();
			params = new HashSet<>();
			List<Variable> paramList = new ArrayList<>();
			List<Variable> localVars = new ArrayList<>();
			List<Spec> ini = new ArrayList<>(), alw = new ArrayList<>(), alwEv = new ArrayList<>();
			expect("(");
			if (!peek().is(")")) {
				do {
					Tok pn = expectId();
					TypeDef b = new TypeDef();
					b.setBoolean(true);
					Variable v = new Variable(pn.text, b);
					paramList.add(v);
					params.add(v);
					locals.put(pn.text, v);
				} while (accept(","));
			}
			expect(")");
			expect("{");
			while (!accept("}")) {
				Tok t = next();
				if (t.is("var")) {
					TypeDef type = parseType(localValues);
					Tok vn = expectId();
					expect(";");
					if (locals.containsKey(vn.text)) {
						throw err(vn.line, "'" + vn.text + "' is declared twice in pattern '" + n.text + "'");
					}
					Variable v = new Variable(vn.text, type);
					localVars.add(v);
					locals.put(vn.text, v);
				} else if (t.is("ini") || t.is("alw") || t.is("G") || t.is("alwEv") || t.is("GF")) {
					Spec e = parseExpr();
					expect(";");
					(t.is("ini") ? ini : t.is("alw") || t.is("G") ? alw : alwEv).add(e);
				} else {
					throw err(t.line, "syntax error: unexpected '" + t.text + "' in pattern '" + n.text + "'");
				}
			}
			patterns.put(n.text, new Pattern(n.text, paramList, localVars, ini, alw, alwEv));
			locals = null;
			localValues = null;
			params = null;
		}

		// ---- expressions: <-> lowest, then ->, |, &, comparisons, ! ----

		private Spec parseExpr() throws Exception {
			Spec l = parseImplies();
			while (accept("<->")) {
				l = new SpecExp(Operator.IFF, l, parseImplies());
			}
			return l;
		}

		private Spec parseImplies() throws Exception {
			Spec l = parseOr();
			if (accept("->")) {
				return new SpecExp(Operator.IMPLIES, l, parseImplies());
			}
			return l;
		}

		private Spec parseOr() throws Exception {
			Spec l = parseAnd();
			while (accept("|")) {
				l = new SpecExp(Operator.OR, l, parseAnd());
			}
			return l;
		}

		private Spec parseAnd() throws Exception {
			Spec l = parseComparison();
			while (accept("&")) {
				l = new SpecExp(Operator.AND, l, parseComparison());
			}
			return l;
		}

		private Spec parseComparison() throws Exception {
			Spec l = parseUnary();
			Tok t = peek();
			Operator op = t.kind != 'p' ? null : switch (t.text) {
				case "=" -> Operator.EQUALS;
				case "!=" -> Operator.NOT_EQUALS;
				case "<" -> Operator.LT;
				case "<=" -> Operator.LEQ;
				case ">" -> Operator.GT;
				case ">=" -> Operator.GEQ;
				default -> null;
			};
			if (op == null) {
				return l;
			}
			next();
			Tok rt = peek();
			if (l instanceof VariableReference && rt.kind == 'i' && !isKnownName(rt.text) && !peek(1).is("(")) {
				throw err(rt.line, "value '" + rt.text + "' is not in the type of variable '" + ((VariableReference) l).getVariable().getName() + "'");
			}
			Spec r = parseUnary();
			if (op == Operator.EQUALS || op == Operator.NOT_EQUALS) {
				checkValue(l, r, t.line);
				checkValue(r, l, t.line);
			}
			return new SpecExp(op, l, r);
		}

		private void checkValue(Spec ref, Spec val, int line) throws Exception {
			if (!(ref instanceof VariableReference) || !(val instanceof PrimitiveValue)) {
				return;
			}
			Variable v = ((VariableReference) ref).getVariable();
			if (params != null && params.contains(v)) {
				return;
			}
			TypeDef td = v.getType();
			String s = ((PrimitiveValue) val).getValue();
			boolean ok;
			if (td.isBoolean()) {
				ok = s.equals("true") || s.equals("false");
			} else if (td.isInteger()) {
				ok = s.matches("-?\\d+") && Integer.parseInt(s) >= td.getLower() && Integer.parseInt(s) <= td.getUpper();
			} else {
				ok = td.getValues().contains(s);
			}
			if (!ok) {
				throw err(line, "value '" + s + "' is not in the type of variable '" + v.getName() + "'");
			}
		}

		private boolean isKnownName(String n) {
			return n.equalsIgnoreCase("true") || n.equalsIgnoreCase("false") || vars.containsKey(n) || values.contains(n)
					|| (locals != null && (locals.containsKey(n) || localValues.contains(n)));
		}

		private Spec parseUnary() throws Exception {
			if (accept("!")) {
				return new SpecExp(Operator.NOT, parseUnary());
			}
			return parsePrimary();
		}

		private Spec parsePrimary() throws Exception {
			Tok t = next();
			if (t.is("(")) {
				Spec e = parseExpr();
				expect(")");
				return e;
			}
			if (t.kind == 'n') {
				return new PrimitiveValue(Integer.parseInt(t.text));
			}
			if (t.is("-") && peek().kind == 'n') {
				return new PrimitiveValue(-Integer.parseInt(next().text));
			}
			if (t.kind != 'i') {
				throw err(t.line, "syntax error: unexpected '" + t.text + "' in expression");
			}
			if (t.text.equalsIgnoreCase("true") || t.text.equalsIgnoreCase("false")) {
				return new PrimitiveValue(t.text.toLowerCase());
			}
			if (t.is("next") && peek().is("(")) {
				next();
				Spec e = parseExpr();
				expect(")");
				prime(e, t.line);
				return e;
			}
			Variable v = locals != null && locals.containsKey(t.text) ? locals.get(t.text) : vars.get(t.text);
			if (v == null) {
				if (values.contains(t.text) || (localValues != null && localValues.contains(t.text))) {
					return new PrimitiveValue(t.text);
				}
				throw err(t.line, "undeclared variable '" + t.text + "'");
			}
			StringBuilder ref = new StringBuilder(t.text);
			List<Integer> dims = v.getType().isArray() ? v.getType().getDimensions() : List.of();
			int k = 0;
			while (peek().is("[")) {
				next();
				Tok idx = expectInt();
				expect("]");
				if (k >= dims.size()) {
					throw err(idx.line, dims.isEmpty() ? "variable '" + t.text + "' is not an array"
							: "array '" + t.text + "' has only " + dims.size() + " dimensions");
				}
				if (Integer.parseInt(idx.text) >= dims.get(k)) {
					throw err(idx.line, "index " + idx.text + " out of range for array '" + t.text + "'");
				}
				ref.append('[').append(idx.text).append(']');
				k++;
			}
			if (k != dims.size()) {
				throw err(t.line, "array '" + t.text + "' needs " + dims.size() + " constant indices");
			}
			return new VariableReference(v, ref.toString());
		}

		/** next(e): every variable reference inside e refers to the next state. */
		private void prime(Spec s, int line) throws Exception {
			if (s instanceof VariableReference) {
				VariableReference vr = (VariableReference) s;
				if (vr.getReferenceName().endsWith("'")) {
					throw err(line, "nested next() on '" + vr.getVariable().getName() + "'");
				}
				vr.setReferenceName(vr.getReferenceName() + "'");
			} else if (s instanceof SpecExp) {
				for (Spec c : ((SpecExp) s).getChildren()) {
					prime(c, line);
				}
			}
		}

		// ---- regular expressions: | lowest, then &, concatenation, postfix quantifiers ----

		private SpecRegExp parseRegExp() throws Exception {
			SpecRegExp l = parseRegInter();
			while (accept("|")) {
				l = new SpecRegExp(RegExpKind.UNION, l, parseRegInter());
			}
			return l;
		}

		private SpecRegExp parseRegInter() throws Exception {
			SpecRegExp l = parseRegConcat();
			while (accept("&")) {
				l = new SpecRegExp(RegExpKind.INTERSECTION, l, parseRegConcat());
			}
			return l;
		}

		private SpecRegExp parseRegConcat() throws Exception {
			SpecRegExp l = parseRegPostfix();
			while (peek().is("[") || peek().is("(")) {
				l = new SpecRegExp(RegExpKind.CONCAT, l, parseRegPostfix());
			}
			return l;
		}

		private SpecRegExp parseRegPostfix() throws Exception {
			SpecRegExp r = parseRegAtom();
			while (true) {
				Tok t = peek();
				if (accept("*")) {
					r = new SpecRegExp(r, QuantifierType.ZERO_OR_MORE, 0, -1);
				} else if (accept("+")) {
					r = new SpecRegExp(r, QuantifierType.ONE_OR_MORE, 1, -1);
				} else if (accept("?")) {
					r = new SpecRegExp(r, QuantifierType.ZERO_OR_ONE, 0, 1);
				} else if (accept("{")) {
					int lo = Integer.parseInt(expectInt().text);
					if (accept("}")) {
						r = new SpecRegExp(r, QuantifierType.EXACT_REPETITION, lo, lo);
					} else {
						expect(",");
						if (accept("}")) {
							r = new SpecRegExp(r, QuantifierType.AT_LEAST, lo, -1);
						} else {
							int hi = Integer.parseInt(expectInt().text);
							expect("}");
							if (hi < lo) {
								throw err(t.line, "empty repetition range {" + lo + "," + hi + "}");
							}
							r = new SpecRegExp(r, QuantifierType.RANGE, lo, hi);
						}
					}
				} else {
					return r;
				}
			}
		}

		private SpecRegExp parseRegAtom() throws Exception {
			Tok t = next();
			if (t.is("[")) {
				Spec e = parseExpr();
				expect("]");
				return new SpecRegExp(e);
			}
			if (t.is("(")) {
				SpecRegExp r = parseRegExp();
				expect(")");
				return r;
			}
			throw err(t.line, "syntax error: expected '[' or '(' in regular expression, found '" + t.text + "'");
		}

		// ---- tokens ----

		private Tok peek() {
			return peek(0);
		}

		private Tok peek(int k) {
			return toks.get(Math.min(pos + k, toks.size() - 1));
		}

		private Tok next() {
			Tok t = peek();
			if (t.kind != 'e') {
				pos++;
			}
			return t;
		}

		private boolean accept(String s) {
			if (peek().is(s)) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(String s) throws Exception {
			Tok t = peek();
			if (!accept(s)) {
				throw err(t.line, "syntax error: expected '" + s + "' but found '" + t.text + "'");
			}
		}

		private Tok expectId() throws Exception {
			Tok t = next();
			if (t.kind != 'i') {
				throw err(t.line, "syntax error: expected a name but found '" + t.text + "'");
			}
			return t;
		}

		private Tok expectInt() throws Exception {
			Tok t = next();
			if (t.kind != 'n') {
				throw err(t.line, "syntax error: expected an integer but found '" + t.text + "'");
			}
			return t;
		}

		private int parseSignedInt() throws Exception {
			boolean neg = accept("-");
			int v = Integer.parseInt(expectInt().text);
			return neg ? -v : v;
		}

		private List<Tok> lex(String src) throws Exception {
			List<Tok> out = new ArrayList<>();
			int i = 0, line = 1, n = src.length();
			while (i < n) {
				char c = src.charAt(i);
				int s = i;
				if (c == '\n') {
					line++;
					i++;
				} else if (Character.isWhitespace(c)) {
					i++;
				} else if (src.startsWith("//", i)) {
					while (i < n && src.charAt(i) != '\n') {
						i++;
					}
				} else if (src.startsWith("/*", i)) {
					int e = src.indexOf("*/", i + 2);
					if (e < 0) {
						throw err(line, "syntax error: unterminated comment");
					}
					for (; i < e + 2; i++) {
						if (src.charAt(i) == '\n') {
							line++;
						}
					}
				} else if (Character.isLetter(c) || c == '_') {
					while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_')) {
						i++;
					}
					out.add(new Tok('i', src.substring(s, i), line));
				} else if (Character.isDigit(c)) {
					while (i < n && Character.isDigit(src.charAt(i))) {
						i++;
					}
					out.add(new Tok('n', src.substring(s, i), line));
				} else if (c == '"') {
					int e = src.indexOf('"', i + 1);
					if (e < 0 || src.substring(i, e).contains("\n")) {
						throw err(line, "syntax error: unterminated string");
					}
					out.add(new Tok('s', src.substring(i + 1, e), line));
					i = e + 1;
				} else {
					String sym = null;
					for (String op : SYMS) {
						if (src.startsWith(op, i)) {
							sym = op;
							break;
						}
					}
					if (sym == null) {
						throw err(line, "syntax error: unexpected character '" + c + "'");
					}
					out.add(new Tok('p', sym, line));
					i += sym.length();
				}
			}
			out.add(new Tok('e', "end of file", line));
			return out;
		}
	}
}
