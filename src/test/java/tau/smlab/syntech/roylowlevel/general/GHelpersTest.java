/*
 * Tests two GHelpers utilities on small inputs: whether two values share a block of a partition,
 * and gathering values together in place.
 */
package tau.smlab.syntech.roylowlevel.general;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GHelpersTest {

	@Test
	void valuesAreInTheSameDisjointSetOnlyWithinOneBlock() {
		List<Set<Integer>> blocks = List.of(Set.of(0, 1), Set.of(2, 3));
		assertTrue(GHelpers.areInSameDisjointSet(0, 1, blocks));
		assertFalse(GHelpers.areInSameDisjointSet(1, 2, blocks));
	}

	@Test
	void makeContiguousGathersScatteredValuesInPlace() {
		int[] arr = { 5, 2, 4, 1, 3 };
		GHelpers.makeContiguous(arr, new int[] { 1, 2 });
		// The group takes the place of its first member to appear (2 at index 1) in the given
		// order 1, 2, while the rest keep their order 5, 4, 3.
		assertArrayEquals(new int[] { 5, 1, 2, 4, 3 }, arr);
	}
}
