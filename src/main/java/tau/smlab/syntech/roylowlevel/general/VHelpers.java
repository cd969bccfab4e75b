/*
 * Static checks on arrays, collections and maps that either return quietly or throw, so callers
 * can guard their inputs in one line. Most failures raise GlobalHelperException; verifyNoNull
 * instead prints to standard error and throws IllegalArgumentException. The checks build on one
 * another: the array versions of verifyNoDuplicates first require a non-empty array and then ask
 * isNoDuplicates. The boolean is* methods still throw when their preconditions fail. No state is
 * shared between calls.
 */
package tau.smlab.syntech.roylowlevel.general;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Checks values and throws exceptions if they are not reasonable */
public class VHelpers {
	public static <T> void verifyNotNull(T obj) {
		if (obj == null) {
			throw new GlobalHelperException("Object is null");
		}
	}

	// ==========Arrays===========

	public static <T> void verifyArrayNotEmpty(T[] arr) {
		verifyNotNull(arr);
		if (arr.length == 0) {
			throw new GlobalHelperException("Array cannot be empty");
		}
	}

	public static void verifyArrayNotEmpty(int[] arr) {
		verifyNotNull(arr);
		if (arr.length == 0) {
			throw new GlobalHelperException("Array cannot be empty");
		}
	}

	public static void verifyArrayNotEmpty(long[] arr) {
		verifyNotNull(arr);
		if (arr.length == 0) {
			throw new GlobalHelperException("Array cannot be empty");
		}
	}

	public static void verifyArrayNotEmpty(double[] arr) {
		verifyNotNull(arr);
		if (arr.length == 0) {
			throw new GlobalHelperException("Array cannot be empty");
		}
	}

	// ===========Map==========

	public static void verifyMapNotNull(Map<?, ?> map) {
		if (map == null) {
			throw new GlobalHelperException("Map cannot be null");
		}
	}

	public static void verifyMapNotEmpty(Map<?, ?> map) {
		verifyMapNotNull(map);
		if (map.isEmpty()) {
			throw new GlobalHelperException("Map cannot be empty");
		}
	}

	// ===========Collections=========

	public static <T> void verifyCollectionNotEmpty(Collection<T> collection) {
		verifyNotNull(collection);
		if (collection.isEmpty()) {
			throw new GlobalHelperException("Collection cannot be empty");
		}
	}

	// ==========Duplicates

	public static <T> void verifyNoDuplicates(Collection<T> collection) {
		// HashSet.add returns false for an element already seen, so [1, 2, 1] fails on the third
		// element and the message names 1. An empty collection passes, unlike the array overloads
		// below, which reject empty arrays.
		Set<T> set = new HashSet<>();
		for (T element : collection) {
			if (!set.add(element)) {
				throw new GlobalHelperException("Duplicate element found: " + element);
			}
		}
	}

	public static <T> void verifyNoDuplicates(T[] arr) {
		verifyArrayNotEmpty(arr);
		if (!isNoDuplicates(arr)) {
			throw new GlobalHelperException("Duplicate elements found in the array: " + Arrays.toString(arr));
		}
	}

	public static void verifyNoDuplicates(int[] arr) {
		verifyArrayNotEmpty(arr);
		if (!isNoDuplicates(arr)) {
			throw new GlobalHelperException("Duplicate elements found in the array: " + Arrays.toString(arr));
		}
	}

	public static void verifyNoDuplicates(long[] arr) {
		verifyArrayNotEmpty(arr);
		if (!isNoDuplicates(arr)) {
			throw new GlobalHelperException("Duplicate elements found in the array: " + Arrays.toString(arr));
		}
	}

	public static void verifyNoDuplicates(double[] arr) {
		verifyArrayNotEmpty(arr);
		if (!isNoDuplicates(arr)) {
			throw new GlobalHelperException("Duplicate elements found in the array: " + Arrays.toString(arr));
		}
	}

	public static <T> boolean isNoDuplicates(T[] arr) {
		verifyNotNull(arr);
		// The array has no duplicates exactly when the number of distinct values equals its
		// length; for [3, 3, 4], 2 != 3 gives false.
		if (Arrays.stream(arr).distinct().count() == arr.length) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isNoDuplicates(int[] arr) {
		verifyNotNull(arr);
		if (Arrays.stream(arr).distinct().count() == arr.length) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isNoDuplicates(long[] arr) {
		verifyNotNull(arr);
		if (Arrays.stream(arr).distinct().count() == arr.length) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isNoDuplicates(double[] arr) {
		verifyNotNull(arr);
		// DoubleStream.distinct compares with Double.compare, so two NaN values count as
		// duplicates while 0.0 and -0.0 count as different.
		if (Arrays.stream(arr).distinct().count() == arr.length) {
			return true;
		} else {
			return false;
		}
	}

	// ==========Duplicates and ordering

	/** Checks that both lists are of the same elements (permutation) */
	public static <T> void verifyPermutationNoDuplicates(List<T> list1, List<T> list2) {
		verifyNoDuplicates(list1);
		verifyNoDuplicates(list2);

		// With duplicates already ruled out, equal sizes plus equal sets mean each list holds the
		// same elements in some order; [1, 2, 3] and [3, 1, 2] pass.
		if (list1.size() != list2.size()) {
			throw new GlobalHelperException("Lists must have the same size to be permutations");
		}

		Set<T> set1 = new HashSet<T>(list1);
		Set<T> set2 = new HashSet<T>(list2);

		if (!set1.equals(set2)) {
			throw new GlobalHelperException("Lists are not permutations of each other");
		}
	}
	
//==============Nulls
	
	public static <K, V> void verifyNoNull(Map<K, V> map) {
	    // Stops at the first entry that has a null key or a null value; which entry that is
	    // depends on the map's iteration order.
	    for (Map.Entry<K, V> entry : map.entrySet()) {
	        if (entry.getKey() == null) {
	            String errorMessage = "Null key found in map. Associated value: " + entry.getValue();
	            System.err.println(errorMessage);
	            throw new IllegalArgumentException(errorMessage);
	        }
	        if (entry.getValue() == null) {
	            String errorMessage = "Null value found in map. Associated key: " + entry.getKey();
	            System.err.println(errorMessage);
	            throw new IllegalArgumentException(errorMessage);
	        }
	    }
	}

	// ============Constraints

	public static void verifySubArray(int[] arr, int[] subArr) {
		verifyArrayNotEmpty(arr);
		verifyNotNull(subArr);
		// Only membership is checked, not position or order: with arr [4, 5, 6], subArr [6, 4]
		// passes and an empty subArr passes.
		verifyNoDuplicates(Arrays.stream(subArr).boxed().collect(Collectors.toList()));

		Set<Integer> set = Arrays.stream(arr).boxed().collect(Collectors.toSet());

		for (int num : subArr) {
			if (!set.contains(num)) {
				throw new GlobalHelperException("Subarray contains elements not present in the original array");
			}
		}
	}

	public static void verifySubArray(long[] arr, long[] subArr) {
		verifyArrayNotEmpty(arr);
		verifyNotNull(subArr);
		verifyNoDuplicates(Arrays.stream(subArr).boxed().collect(Collectors.toList()));

		Set<Long> set = Arrays.stream(arr).boxed().collect(Collectors.toSet());

		for (long num : subArr) {
			if (!set.contains(num)) {
				throw new GlobalHelperException("Subarray contains elements not present in the original array");
			}
		}
	}

	public static <T> void verifySubArray(T[] arr, T[] subArr) {
		verifyArrayNotEmpty(arr);
		verifyNotNull(subArr);
		verifyNoDuplicates(Arrays.asList(subArr));

		Set<T> set = new HashSet<>(Arrays.asList(arr));

		for (T element : subArr) {
			if (!set.contains(element)) {
				throw new GlobalHelperException("Subarray contains elements not present in the original array");
			}
		}
	}

	// -----chuncks

	public static boolean isContinuous(int[] arr, Set<Integer> vals) {
		// Set order does not matter, because the check below only tests membership in vals.
		return isContinuous(arr, vals.stream().mapToInt(Integer::intValue).toArray());
	}

	public static boolean isContinuous(int[] arr, int[] vals) {
		verifyArrayNotEmpty(arr);
		verifyArrayNotEmpty(vals);
		verifySubArray(arr, vals);
		verifyNoDuplicates(arr);
		verifyNoDuplicates(vals);

		// The preceding checks make vals a duplicate-free subset of a duplicate-free arr. So each
		// value appears exactly once, and count can reach vals.length only if all of them sit side
		// by side.
		Set<Integer> valsSet = Arrays.stream(vals).boxed().collect(Collectors.toSet());

		int start = -1;
		for (int i = 0; i < arr.length; i++) {
			if (valsSet.contains(arr[i])) {
				start = i;
				break;
			}
		}

		if (start == -1) {
			return false;
		}

		int count = 0;
		// Counting starts at the first member and stops at the first non-member after it. With arr
		// [1, 2, 3, 4] and vals {2, 3}, count reaches 2 and the result is true. With vals {2, 4},
		// the 3 stops the count at 1 and the result is false.
		for (int i = start; i < arr.length && count < vals.length; i++) {
			if (valsSet.contains(arr[i])) {
				count++;
			} else if (count > 0) {
				break;
			}
		}

		if (count == vals.length) {
			return true;
		}

		return false;
	}

	public static void verifySubarrayLength(int[] arr, int[] subArr) {
		// Compares lengths only; neither array is checked for null or for its contents.
		if (subArr.length > arr.length) {
			throw new GlobalHelperException("Subarray length cannot exceed array length");
		}
	}

	public static void verifyIndicesWithinBounds(int[] arr, Collection<Integer> indices) {
		for (int index : indices) {
			// Valid indices run from 0 to arr.length - 1, so index 4 fails on a length-4 array.
			if (index < 0 || index >= arr.length) {
				throw new GlobalHelperException("Index out of bounds: " + index);
			}
		}
	}

	// ==========Orderings========

	public static boolean isLocallyOrderedSubArray(int[] array, int[] subArray) {
		verifyArrayNotEmpty(array);
		verifyArrayNotEmpty(subArray);
		verifyNoDuplicates(array);
		verifyNoDuplicates(subArray);

		// Sorting a clone leaves the caller's subArray in its original order.
		int[] subArrClone = subArray.clone();
		Arrays.sort(subArrClone);
		List<Integer> subList = Arrays.stream(subArrClone).boxed().collect(Collectors.toList());

		// j points at the next expected value in ascending order. Each member of subArray met
		// while walking array must be exactly that value. With array [5, 1, 9, 3] and subArray [9,
		// 1], the expected order is [1, 9]; 1 and 9 appear in that order, so the result is true.
		// With subArray [5, 1], the 5 comes first while 1 is expected, so the result is false.
		int j = 0;
		for (int i = 0; i < array.length; i++) {
			// List.contains scans the list, so the loop costs about array.length times
			// subArray.length comparisons.
			if (subList.contains(array[i])) {
				if (subList.get(j) == array[i]) {
					j++;
				} else {
					// The order from smaller to larger is not the same
					return false;
				}
			}
		}
		return true;
	}

	// ==============Permutations

	public static void verifySameLength(int[] arr1, int[] arr2) {
		verifyArrayNotEmpty(arr1);
		verifyArrayNotEmpty(arr2);
		// Both arrays must be non-empty before their lengths are compared, and the message prints
		// both arrays in full.
		if (arr1.length != arr2.length) {
			throw new GlobalHelperException(
					"Array " + Arrays.toString(arr1) + " and Array " + Arrays.toString(arr2) + " are not of the same length.");
		}
	}

	public static void verifyPermutation(int[] arr1, int[] arr2) {
		verifyNoDuplicates(arr1);
		verifyNoDuplicates(arr2);

		Set<Integer> set1 = GHelpers.arrayToSet(arr2);
		
		Set<Integer> set2 = GHelpers.arrayToSet(arr1);
		
		// Neither array has duplicates, so equal sets also mean equal lengths; no separate length
		// check is needed. Set equality is symmetric, so the order in which the two sets are built
		// does not change the result.
		if (!set1.equals(set2)) {
			throw new GlobalHelperException("Arrays do not contain the same elements");
		}
	}

	// =============General

	public static <T> void verifyDontIntersect(List<List<T>> lists) {
		Set<T> seenElements = new HashSet<>();
		for (List<T> list : lists) {
			for (T element : list) {
				// Each list is tested only against elements of earlier lists, and it is added to
				// seenElements only after that test. So [[1, 1], [2]] passes, while [[1], [2, 1]]
				// fails on the second list.
				if (seenElements.contains(element)) {
					throw new GlobalHelperException("Duplicate T in different lists");
				}
			}
			seenElements.addAll(list);
		}
	}

}
