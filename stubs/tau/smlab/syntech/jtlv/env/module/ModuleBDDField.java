// Stand-in for the Spectra tools' ModuleBDDField (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.jtlv.env.module;

import java.util.ArrayList;
import java.util.List;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDDomain;
import net.sf.javabdd.BDDVarSet;

/** A variable of the game: its BDD domain, the domain of its primed (or unprimed) twin, and its value names. */
public class ModuleBDDField {
	private final String name;
	private final BDDDomain domain;
	private final BDDDomain otherDomain;
	private final boolean prime;
	private final List<String> valueNames;
	private ModuleBDDField twin;

	/** Creates the unprimed field {@code name} and its primed twin {@code name'}. */
	public ModuleBDDField(String name, BDDDomain domain, BDDDomain primeDomain, List<String> valueNames) {
		this(name, domain, primeDomain, valueNames, false);
		twin = new ModuleBDDField(name + "'", primeDomain, domain, valueNames, true);
		twin.twin = this;
	}

	private ModuleBDDField(String name, BDDDomain domain, BDDDomain otherDomain, List<String> valueNames, boolean prime) {
		this.name = name;
		this.domain = domain;
		this.otherDomain = otherDomain;
		this.valueNames = List.copyOf(valueNames);
		this.prime = prime;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	public BDDDomain getDomain() {
		return domain;
	}

	public BDDDomain getOtherDomain() {
		return otherDomain;
	}

	public ModuleBDDField prime() {
		return prime ? this : twin;
	}

	public BDDVarSet support() {
		return domain.set();
	}

	public List<String> getValueNames() {
		return new ArrayList<>(valueNames);
	}

	public BDD getValueBDD(String value) {
		int i = valueNames.indexOf(value);
		if (i < 0)
			throw new IllegalArgumentException("no value " + value + " in " + name + " " + valueNames);
		return domain.ithVar(i);
	}
}
