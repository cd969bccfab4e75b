// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gamemodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDVarSet;

import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.jtlv.env.module.ModuleBDDField;

/**
 * A player: its fields (variables), initial condition, transition relation (kept as the
 * conjunction and as the list of its conjuncts) and justices.
 */
public class PlayerModule {

	public enum TransFuncType {
		SINGLE_FUNC, DECOMPOSED_FUNC, PARTIAL_DECOMPOSED_FUNC
	}

	private final String name;
	private final List<ModuleBDDField> fields = new ArrayList<>();
	private final List<ModuleBDDField> auxFields = new ArrayList<>();
	private BDD initial = Env.TRUE();
	private BDD trans = Env.TRUE();
	private final List<BDD> transParts = new ArrayList<>();
	private final List<BDD> justices = new ArrayList<>();
	private final Map<BDD, Integer> justiceIds = new IdentityHashMap<>();
	private TransFuncType transFuncType = TransFuncType.SINGLE_FUNC;

	// relation used by yieldStates/controlStates: parts and, per step, the own primed vars to quantify
	private List<BDD> relParts;
	private List<BDDVarSet> relQuant;
	private boolean relChunks;

	public List<String> iniNames = new ArrayList<>();
	public List<String> transNames = new ArrayList<>();
	public List<String> justNames = new ArrayList<>();

	public PlayerModule(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addField(ModuleBDDField f, boolean aux) {
		fields.add(f);
		if (aux) {
			auxFields.add(f);
		}
		clearRel();
	}

	public List<ModuleBDDField> getAllFields() {
		return fields;
	}

	public List<ModuleBDDField> getAuxFields() {
		return auxFields;
	}

	public List<ModuleBDDField> getNonAuxFields() {
		List<ModuleBDDField> res = new ArrayList<>(fields);
		res.removeAll(auxFields);
		return res;
	}

	public void removeField(ModuleBDDField f) {
		fields.remove(f);
		auxFields.remove(f);
		clearRel();
	}

	public BDD initial() {
		return initial;
	}

	/** the whole transition relation */
	public BDD trans() {
		return trans;
	}

	public void addInitial(BDD b) {
		initial.andWith(b.id());
	}

	public void conjunctTrans(BDD b) {
		trans.andWith(b.id());
		transParts.add(b.id());
		clearRel();
	}

	public void addJustice(BDD b, int traceId) {
		BDD j = b.id();
		justices.add(j);
		justiceIds.put(j, traceId);
	}

	public BDD[] getJustices() {
		return justices.toArray(new BDD[0]);
	}

	/** the live backing list of the justices */
	public List<BDD> getJustList() {
		return justices;
	}

	public void setJusticeList(List<BDD> list) {
		List<BDD> copy = new ArrayList<>(list);
		justices.clear();
		justices.addAll(copy);
	}

	public int justiceNum() {
		return justices.size();
	}

	public BDD justiceAt(int i) {
		return justices.get(i);
	}

	/** trace ids of the justices in their current order (-1 for a justice added without one) */
	public List<Integer> getJusticeIDs() {
		List<Integer> res = new ArrayList<>();
		for (BDD j : justices) {
			res.add(justiceIds.getOrDefault(j, -1));
		}
		return res;
	}

	public void reset() {
		initial = Env.TRUE();
		trans = Env.TRUE();
		transParts.clear();
		clearRel();
		resetJustice();
	}

	public void resetJustice() {
		justices.clear();
		justiceIds.clear();
	}

	public BDDVarSet moduleUnprimeVars() {
		BDDVarSet res = Env.getFactory().emptySet();
		for (ModuleBDDField f : fields) {
			res.unionWith(f.getDomain().set());
		}
		return res;
	}

	public BDDVarSet modulePrimeVars() {
		BDDVarSet res = Env.getFactory().emptySet();
		for (ModuleBDDField f : fields) {
			res.unionWith(f.getOtherDomain().set());
		}
		return res;
	}

	public void setTransFuncType(TransFuncType t) {
		transFuncType = t;
		clearRel();
	}

	/**
	 * On the system module: the states where for every environment move allowed by env.trans
	 * the system has a move (sys.trans) into `to`, i.e. forall x'.(rho_e -> exists y'.(rho_s & to')).
	 */
	public BDD yieldStates(PlayerModule env, BDD to) {
		BDD sysOk = existsMove(Env.prime(to));
		BDD envBad = env.existsMove(sysOk.not());
		sysOk.free();
		BDD res = envBad.not();
		envBad.free();
		return res;
	}

	/**
	 * On the environment module: the states where some environment move exists such that every
	 * system move lands in `to`, i.e. exists x'.(rho_e & forall y'.(rho_s -> to')).
	 */
	public BDD controlStates(PlayerModule sys, BDD to) {
		BDD toP = Env.prime(to);
		BDD sysEscape = sys.existsMove(toP.not());
		toP.free();
		BDD forced = sysEscape.not();
		sysEscape.free();
		return existsMove(forced);
	}

	/** exists (own primed vars). (trans & b), with the parts of the transition function; frees b */
	private BDD existsMove(BDD b) {
		buildRel();
		BDD res = b.exist(relQuant.get(0));
		b.free();
		for (int i = 0; i < relParts.size(); i++) {
			BDD n = res.relprod(relParts.get(i), relQuant.get(i + 1));
			res.free();
			res = n;
		}
		return res;
	}

	private void clearRel() {
		if (relParts != null && relChunks) {
			relParts.forEach(BDD::free);
		}
		relParts = null;
		relQuant = null;
	}

	/**
	 * The parts for the transition function type (one BDD, every conjunct, or a few chunks of
	 * conjuncts) and after each part the own primed variables that no later part reads.
	 */
	private void buildRel() {
		if (relParts != null) {
			return;
		}
		List<BDD> parts = new ArrayList<>();
		relChunks = false;
		if (transFuncType == TransFuncType.SINGLE_FUNC || transParts.isEmpty()) {
			parts.add(trans);
		} else if (transFuncType == TransFuncType.DECOMPOSED_FUNC) {
			parts.addAll(transParts);
		} else {
			relChunks = true;
			int chunks = (int) Math.ceil(Math.sqrt(transParts.size()));
			int per = (transParts.size() + chunks - 1) / chunks;
			for (int i = 0; i < transParts.size(); i += per) {
				BDD c = Env.TRUE();
				for (int k = i; k < Math.min(i + per, transParts.size()); k++) {
					c.andWith(transParts.get(k).id());
				}
				parts.add(c);
			}
		}
		int[] own = modulePrimeVars().toArray();
		// last part index reading each own primed var (-1: none)
		int[] last = new int[own.length];
		Arrays.fill(last, -1);
		for (int i = 0; i < parts.size(); i++) {
			int[] sup = parts.get(i).support().toArray();
			Arrays.sort(sup);
			for (int v = 0; v < own.length; v++) {
				if (Arrays.binarySearch(sup, own[v]) >= 0) {
					last[v] = i;
				}
			}
		}
		List<BDDVarSet> quant = new ArrayList<>();
		for (int i = -1; i < parts.size(); i++) {
			List<Integer> vs = new ArrayList<>();
			for (int v = 0; v < own.length; v++) {
				if (last[v] == i) {
					vs.add(own[v]);
				}
			}
			quant.add(Env.getFactory().makeSet(vs.stream().mapToInt(Integer::intValue).toArray()));
		}
		relParts = parts;
		relQuant = quant;
	}
}
