// Stand-in for the JavaBDD/CUDD BDD package (host library): small pure-Java replacement written from this project's callers.
package net.sf.javabdd;

import java.util.Collections;
import java.util.List;

/** The factory Env hands out; adds the record of the reorderings it ran. */
public class CUDDFactory extends BDDFactory {

	public static class ReorderInfo {
		/** Milliseconds the reordering took. */
		public long time;
		/** Live nodes before minus live nodes after. */
		public long sizeDelta;
	}

	public CUDDFactory() {
		super();
	}

	public List<ReorderInfo> getReorderInfoList() {
		return Collections.unmodifiableList(reorderInfos);
	}
}
