package tau.smlab.syntech.roylowlevel.general;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.iterators.PermutationIterator;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.stat.StatUtils;

public class GHelpers {

	public static double[] intToDoubleArray(int[] array) {
		VHelpers.verifyArrayNotEmpty(array);
		
		return Arrays.stream(array)
	            .mapToDouble(i -> i)
	            .toArray();
	}

	/**
	 * The array is created with the runtime elementType and sized exactly, so toArray fills it and
	 * the cast holds.
	 */
	public static <T> T[] convertCollectionsToArray(Collection<T> collection, Class<T> elementType) {
		
		VHelpers.verifyCollectionNotEmpty(collection);

		
    	// Convert the collection to an array
        return (T[]) collection.toArray((Object[]) Array.newInstance(elementType, collection.size()));        
    }
	
	public static double[] convertDoubleArrayToPrimitive(Double[] array) {

		VHelpers.verifyArrayNotEmpty(array);
		
				return Arrays.stream(array)
            .mapToDouble(Double::doubleValue) // Convert each Double to a primitive double
            .toArray(); // Collect the stream into a primitive double array
    }

	public static int[] convertIntArrayToPrimitive(Integer[] array) {

		VHelpers.verifyNotNull(array);
		
		return Arrays.stream(array)
				.mapToInt(Integer::intValue)
				.toArray();
	}
	
	public static long[] convertLongArrayToPrimitive(Long[] array) {

		VHelpers.verifyNotNull(array);
		
				return Arrays.stream(array)
				.mapToLong(Long::longValue)
				.toArray();
	}
	 // Method that converts an array of type T to a Set of type T
    public static <T> Set<T> arrayToSet(T[] arr) {
        return new HashSet<>(Arrays.asList(arr));
    }

	// Overloading the method for primitive int array
    public static Set<Integer> arrayToSet(int[] arr) {
        // Convert the int[] to a List<Integer> first, then to a Set<Integer>
        return new HashSet<>(convertArrayToList(arr));
    }
    
	/**
	 * Even when first equals second, true needs a block that contains it.
	 */
	public static boolean areInSameDisjointSet(int  first, int second, List<Set<Integer>> disjointBlocks){
		VHelpers.verifyNotNull(disjointBlocks);
		for (Set<Integer> block : disjointBlocks)
			if (block.contains(first) && block.contains(second))
				return true;
		
		return false;
		
	}
	
	public static Integer[] convertIntArrayToIntegerArray(int[] intArray) {
        return Arrays.stream(intArray)
                     .boxed()
                     .toArray(Integer[]::new);
    }
	
	public static HashMap<String, List<String>> cloneHashMap(HashMap<String, List<String>> map) {
	    VHelpers.verifyMapNotNull(map);
	    
	    HashMap<String, List<String>> clonedMap = new HashMap<>();

	    // Iterate through the original map
	    for (Map.Entry<String, List<String>> entry : map.entrySet()) {
	        String key = entry.getKey();
	        // Create a new ArrayList with the same elements so the clone does not share the list
	        List<String> value = new ArrayList<>(entry.getValue());
	        clonedMap.put(key, value);
	    }

	    return clonedMap;
	}
	
	public static List<Integer> convertArrayToList(int[] array){
		VHelpers.verifyArrayNotEmpty(array);
		
		return Arrays.stream(array).boxed().collect(Collectors.toList());
		 
	}
	
	public static List<Double> convertArrayToList(double[] array){
		VHelpers.verifyNotNull(array);
		
		return Arrays.stream(array).boxed().collect(Collectors.toList());
		 
	}
	
	public static int[] convertIntListToArray(List<Integer> list) {
		VHelpers.verifyNotNull(list);
		
		return list.stream().mapToInt(Integer::intValue).toArray();
	}
	
	public static double[] convertDoubleListToArray(List<Double> list) {
		VHelpers.verifyNotNull(list);
		
		return list.stream().mapToDouble(Double::doubleValue).toArray();
	}
	
	public static long[] convertLongListToArray(List<Long> list) {
		VHelpers.verifyNotNull(list);
		
		return list.stream().mapToLong(Long::longValue).toArray();
	}
	
	public static double[] convertLongListToDoubleArray(List<Long> list) {
		VHelpers.verifyNotNull(list);
		
		return list.stream().mapToDouble(Long::doubleValue).toArray();
		
	}

	public static int[] setToIntArray(Set<Integer> set) {
		VHelpers.verifyCollectionNotEmpty(set);
		
		return set.stream().mapToInt(Integer::intValue).toArray();
	 }
	
	public static int[] getLocations(int[] array, int[] subArray) {
		VHelpers.verifySubArray(array, subArray);
		
		int[] locations = new int[subArray.length];
		for(int i = 0; i < subArray.length; i++)
			locations[i] = getLocation(array, subArray[i]);
		
		return locations;
	}
	
	/**
	 * Returns the index of the first occurrence only.
	 */
	private static int getLocation(int[] array, int val) {
	    // Loop through the array to find the value
	    for (int i = 0; i < array.length; i++) {
	        // Check if the current element matches the value
	        if (array[i] == val) {
	            return i;  // Return the location (index) of the value
	        }
	    }
	    // If value is not found, fail
	    throw new RuntimeException("Value " + val + " not found in the array");
	}
	

	/**
	 * Position locationArray[i] is overwritten with subArray[i]; the work is done on a list copy,
	 * so array itself is unchanged.
	 */
	public static int[] moveToLocations(int[] array, int[] subArray, int[] locationArray) {
		VHelpers.verifyArrayNotEmpty(subArray);
		VHelpers.verifySubArray(array, subArray);
		VHelpers.verifyIndicesWithinBounds(array, convertArrayToList(locationArray));
		VHelpers.verifySameLength(subArray, locationArray);
		
		List<Integer> list = convertArrayToList(array);
	     
	     for(int i = 0; i < subArray.length; i++)
	    	 list.set(locationArray[i], subArray[i]);
	     
	     return GHelpers.convertIntListToArray(list);
	}
	
	/**
	 * Every key must be an index of array, since List.set throws for any other; array itself is
	 * unchanged.
	 */
	public static int[] placeInLocations(int[] array, Map<Integer, Integer> locToVal) {
		VHelpers.verifyArrayNotEmpty(array);
		VHelpers.verifyMapNotNull(locToVal);
	
		List<Integer> list = convertArrayToList(array);
	    
		for (Map.Entry<Integer, Integer> entry : locToVal.entrySet()) {
			int location = entry.getKey();
			int value = entry.getValue();
			list.set(location, value);
        }
		
		return GHelpers.convertIntListToArray(list);
	}
	
	//replace locally the elements from arr that are contained in subArr with subArr
	public static int[] locallyReorderSubArray(int[] arr, int[] subArr) {
		VHelpers.verifySubArray(arr, subArr);
		// Works on a copy, so the caller's arr is left unchanged.
		int[] out = arr.clone();
		
		Set<Integer> subArrVals = arrayToSet(subArr);
		int j = 0;
		for(int i = 0; i < out.length; i++) {
			if (subArrVals.contains(out[i]))
				out[i] = subArr[j++];
		}
		
		return out;
	}
	
	public static <T> Set<T> mergeListOfSets(List<Set<T>> listOfSets){
		
		VHelpers.verifyCollectionNotEmpty(listOfSets);
		
		Set<T> out = new HashSet<>();
		for(Set<T> set: listOfSets) {
			VHelpers.verifyNotNull(set);
			out.addAll(set);
		}
		
		return out;
	}
	
	/**
	 * Returns the set's values in the order they appear in array; array {3,0,2,1}, set {1,3} gives
	 * {3,1}. The loop stops once every set value has been found.
	 */
	public static int[] getLocallyOrderedRelativePositions(int[] array, Set<Integer> set) {
	
		VHelpers.verifySubArray(array, setToIntArray(set));
		
	
		int[] out = new int[set.size()];
		int j = 0;
		
		for(int i = 0; i < array.length && j < set.size(); i++)
			if (set.contains(array[i]))
				out[j++] = array[i];
			
		
		return out;
	}

	/**
	 * Moves the subset's values to the end in place, keeping the relative order of both groups;
	 * {3,0,2,1} with {0,1} becomes {3,2,0,1}. mergeArrays verifies that both parts are non-empty,
	 * so the subset must not cover all of arr.
	 */
	public static void moveLast(int[] arr, Set<Integer> subset) {
		VHelpers.verifySubArray(arr, setToIntArray(subset));
		
		// Step 1: Get the locally ordered relative positions of the subarray (subset)
        int[] orderedSubset = getLocallyOrderedRelativePositions(arr, subset);

        // Step 2: Remove the elements of the subset from their original positions
        int[] remainingElements = removeFromArray(arr, orderedSubset);

        // Step 3: Append the ordered subset to the remaining elements (which should preserve
        // the locality of the remaining elements)
        int[] result = mergeArrays(remainingElements, orderedSubset);

		VHelpers.verifySameLength(arr, result);
		
        // Copying element by element, rather than reassigning the reference, is what makes the
        // caller see the new order.
        for(int i = 0; i < arr.length; i++) {
        	arr[i] = result[i];
        }
	}
	
	/**
	 * Like moveLast, but the subset goes to the front; {3,0,2,1} with {0,1} becomes {0,1,3,2}.
	 */
	public static void moveFirst(int[] arr, Set<Integer> subset) {
		VHelpers.verifySubArray(arr, setToIntArray(subset));
		
		// Step 1: Get the locally ordered relative positions of the subarray (subset)
        int[] orderedSubset = getLocallyOrderedRelativePositions(arr, subset);

        // Step 2: Remove the elements of the subset from their original positions
        int[] remainingElements = removeFromArray(arr, orderedSubset);

        // Step 3: Prepend the ordered subset to the remaining elements (which should preserve
        // the locality of the remaining elements)
        int[] result = mergeArrays(orderedSubset, remainingElements);

		VHelpers.verifySameLength(arr, result);
        
        for(int i = 0; i < arr.length; i++) {
        	arr[i] = result[i];
        }
	}
 
	/**
	 * n = 3 gives {0,1,2}; n = 0 gives an empty array.
	 */
	public static int[] zeroToNArray(int n) {
	    if (n < 0) {
	        throw new IllegalArgumentException("n must be non-negative");
	    }

	    int[] out = new int[n];

	    for (int i = 0; i < n; i++) {
	        out[i] = i;
	    }

	    return out;
	}
	
	/**
	 * Yields n! arrays, so 10 elements already give 3,628,800 of them.
	 */
	public static List<int[]> permute(int[] collection) {
		VHelpers.verifyNotNull(collection);
		
		// Convert array to List<Integer>
		List<Integer> integerList = new ArrayList<>();
		for (int num : collection) {
			integerList.add(num);
		}
					
		Collection<Collection<Integer>> perms = permutations(integerList);

		// Convert Collection<Collection<Integer>> to List<int[]>

		List<int[]> result = new ArrayList<>();

		for (Collection<Integer> perm : perms) {
			int[] permArray = perm.stream().mapToInt(Integer::intValue).toArray();
			result.add(permArray);					
		}

		return result;
	}
	
	/**
	 * On a shared key map2's list wins, and that entry holds the same list object as map2 rather
	 * than a copy.
	 */
	public static HashMap<String, List<String>> mergeHashMaps(HashMap<String, List<String>> map1, HashMap<String, List<String>> map2) {

		VHelpers.verifyMapNotEmpty(map1);
		VHelpers.verifyMapNotEmpty(map2);
		
		HashMap<String, List<String>> out = cloneHashMap(map1);
		out.putAll(map2);
		
		return out;
	}
	/**
	 * Sorted subarr values are written from the earliest index any of them occupies, and the other
	 * elements of that span follow in their old order; arr {4,1,5,2,6}, subarr {2,1} becomes
	 * {4,1,2,5,6}.
	 */
	public static void makeContiguous(int[] arr, int[] subarr) {
		VHelpers.verifySubArray(arr, subarr);
		
        int n = arr.length;
        int count = subarr.length;
        int[] subarrClone = subarr.clone();
        
       
        
        // Create a map to quickly find the original index of elements
        Map<Integer, Integer> elementToIndexMap = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // If a value occurs more than once in arr, the map keeps its last index.
            elementToIndexMap.put(arr[i], i);
        }
 
        // Store indices of subarray elements in arr
        int[] subarrIndices = new int[count];
        for (int i = 0; i < count; i++) {
            if (!elementToIndexMap.containsKey(subarrClone[i])) {
                System.out.println("Subarray element " + subarrClone[i] + " not found in the main array.");
                // Returns before any write, so arr is left as it was.
                return;
            }
            subarrIndices[i] = elementToIndexMap.get(subarrClone[i]);
        }

        // Sort the indices of the subarray elements
        Arrays.sort(subarrIndices);

        // Find the minimum number of swaps required to make the indices contiguous
        int minSwaps = Integer.MAX_VALUE;

        // Iterate over the subarray indices and find the minimum number of swaps needed
        for (int i = 0; i <= subarrIndices.length - count; i++) {
            int windowSwaps = 0;

            // Count how many swaps are needed to move `count` consecutive indices into position starting from `i`
            for (int j = 0; j < count; j++) {
                if (subarrIndices[i + j] != subarrIndices[i] + j) {
                    windowSwaps++;
                }
            }

            minSwaps = Math.min(minSwaps, windowSwaps);
        }

        // Collect the current values at the subarray indices
        int[] temp = new int[count];
        for (int i = 0; i < count; i++) {
            temp[i] = arr[subarrIndices[i]];
        }
        
        // The sort is needed because binarySearch below assumes ascending order.
        Arrays.sort(subarrClone);
        
        // Place the sorted subarray elements at consecutive indices from the first of them; the other elements in between follow in their order
        int[] between = Arrays.copyOfRange(arr, subarrIndices[0], subarrIndices[count - 1] + 1);
        int next = subarrIndices[0];
        for (int i = 0; i < count; i++) {
            arr[next++] = subarrClone[i];
        }
        for (int val : between) {
            if (Arrays.binarySearch(subarrClone, val) < 0)
                arr[next++] = val;
        }

        // Ensure arr is now contiguous
        if (!VHelpers.isContinuous(arr, subarrClone))
        	throw new RuntimeException("arr: " + Arrays.toString(arr) + "subarr: " + Arrays.toString(subarrClone));
        
        System.out.println("Minimum number of swaps required: " + minSwaps);
    }
	

	public static boolean hasNegative(int[] bound) {
    	// Use IntStream to check if any number is negative
    	return Arrays.stream(bound).anyMatch(x -> x < 0);
	}

	/**
	 * percentile(50) interpolates between the middle values for an even count; {1,2,3,4} gives
	 * 2.5.
	 */
	public static double calculateMedian(List<Long> values) {
		VHelpers.verifyCollectionNotEmpty(values);
		
		double[] valuesArr = GHelpers.convertLongListToDoubleArray(values);
		
		return StatUtils.percentile(valuesArr, 50);
		
	}
	
	public static double calculateVariance(List<Long> values) {
		VHelpers.verifyCollectionNotEmpty(values);
		
		double[] valuesArr = GHelpers.convertLongListToDoubleArray(values);
		
		// StatUtils.variance divides by n - 1; {1,2,3} gives 1.0 and a single value gives 0.
		return StatUtils.variance(valuesArr);
	}
	

	public static double calculateAverage(List<Long> values) {
		VHelpers.verifyCollectionNotEmpty(values);
		
		double[] valuesArr = GHelpers.convertLongListToDoubleArray(values);
        return StatUtils.mean(valuesArr);
	}
	
	/**
	 * Compares every pair with equals, so elements must be non-null.
	 */
	public static <T> boolean hasDuplicates(List<T> list) {
		
		VHelpers.verifyCollectionNotEmpty(list);
		
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = i + 1; j < list.size(); j++) {
                if (list.get(i).equals(list.get(j))) {
                    return true;  // Found a duplicate
                }
            }
        }
        return false;  // No duplicates found
    }
	
	public static List<List<Object>> getCartesianProduct(List<List<Object>> sets) {
	    List<List<Object>> result = new ArrayList<>();
	    getCartesianProductHelper(sets, 0, new ArrayList<>(), result);
	    return result;
	}

	private static void getCartesianProductHelper(List<List<Object>> sets, int index,
	                                              List<Object> current, List<List<Object>> result) {
	    // With no lists left, the current tuple is complete; an empty list of lists therefore
	    // yields one empty tuple, and any empty inner list yields none.
	    if (index == sets.size()) {
	        result.add(new ArrayList<>(current));
	        return;
	    }
	    List<Object> set = sets.get(index);
	    for (Object element : set) {
	        current.add(element);
	        getCartesianProductHelper(sets, index + 1, current, result);
	        // Backtracks so the same current list can be reused for the next element.
	        current.remove(current.size() - 1);
	    }
	}
		
	/**
	 * Produces every vector v with 0 <= v[i] <= bound[i], so there are product(bound[i] + 1) of
	 * them; bound {1,2} gives 6: (0,0),(1,0),(0,1),(1,1),(0,2),(1,2).
	 */
	public static List<int[]> generateCombinations(int[] bound) {
		if(bound == null || bound.length == 0 || hasNegative(bound))
			throw new GlobalHelperException();
		
        List<int[]> result = new ArrayList<>();
        
        int[] current = new int[bound.length]; // Start from the lowest bound (0 to b)
        
        // The do-while adds the all-zero vector before the first increment, so an all-zero bound
        // still yields exactly one combination.
        do {
            // current keeps being changed by increment, so each stored combination must be its own
            // copy.
            result.add(current.clone()); // Add a copy of the current combination
        } while (increment(current, bound));

        return result;
    }

    // Helper method to increment the combination like an odometer reading
    private static boolean increment(int[] current, int[] bound) {
        for (int i = 0; i < current.length; i++) {
            if (current[i] < bound[i]) {
                current[i]++;
                return true; // Successfully incremented
            }
            current[i] = 0; // Reset to 0 if out of bound
        }
        return false; // No more increments possible
    }

    public static <E> Collection<Collection<E>> permutations(Collection<E> collection) {
    	
    	VHelpers.verifyCollectionNotEmpty(collection);
    	
		PermutationIterator<E> it = new PermutationIterator<E>(collection);
		Collection<Collection<E>> result = new ArrayList<Collection<E>>();

		while (it.hasNext()) {
			result.add(it.next());
		}
		
		return result;
	}
    
    public static int findMinimum(int[] array) {
    	VHelpers.verifyArrayNotEmpty(array);
    	// Every int is exactly representable as a double, so the cast back returns the original
    	// minimum.
    	return (int)StatUtils.min(GHelpers.intToDoubleArray(array));
    }

	public static int findMaximum(int[] array) {
		VHelpers.verifyArrayNotEmpty(array);
		return (int)StatUtils.max(GHelpers.intToDoubleArray(array));
	}
	
	 	public static int[] mergeArrays(int[] array1, int[] array2) {
		 
		 	VHelpers.verifyArrayNotEmpty(array1);
		 	VHelpers.verifyArrayNotEmpty(array2);
		 
	        return ArrayUtils.addAll(array1, array2);
	 	}

	 	public static void reverseArray(int[] arr) {
	 		List<Integer> ls = GHelpers.convertArrayToList(arr);
	 		
	 		List<Integer> reversed = ls.reversed();
	 		
	 		int[] reversedArr = GHelpers.convertIntListToArray(reversed);
	 		
	 		for(int i = 0; i < arr.length; i++)
	 			arr[i] = reversedArr[i];
	 	}
	 	
	 	public static <K, V> Map<V, K> reverseMap(Map<K, V> originalMap) {
	        
	        // A map can only be inverted if its values are distinct; {1->a, 2->a} has 2 entries
	        // but 1 distinct value, so null is returned instead of silently dropping a key.
	        if(originalMap.size() != new HashMap<K, V>(originalMap).values().stream().distinct().count())
	        	return null;
	        
	    	// Create a new HashMap to store the reversed entries
	        Map<V, K> reversedMap = new HashMap<V, K>();

	        // Iterate over the original map's entry set
	        for (Map.Entry<K, V> entry : originalMap.entrySet()) {
	            // Put the reversed key-value pair into the reversed map
	            reversedMap.put(entry.getValue(), entry.getKey());
	        }

	        return reversedMap;
	    }
	 	
	 	public static int[] removeFromArray(int[] arr, int[] toBeRemoved) {
	 		
	 		VHelpers.verifyArrayNotEmpty(arr);
	 		VHelpers.verifyArrayNotEmpty(toBeRemoved);
	 		
	 		List<Integer> arrList = GHelpers.convertArrayToList(arr);
	 	    List<Integer> toBeRemovedList = GHelpers.convertArrayToList(toBeRemoved);

	 		// removeAll drops every occurrence, not one per entry; {1,2,1,3} minus {1} gives
	 		// {2,3}.
	 		arrList.removeAll(toBeRemovedList);
	 		return GHelpers.convertIntListToArray(arrList);
	 	}
	 	
	 	/**
	 	 * The values are inserted, not overwritten, so the result is vals.length longer than arr;
	 	 * startingFrom must lie within 0..arr.length.
	 	 */
	 	public static List<Integer> placeInArrStartingFrom(int[] arr, int[] vals, int startingFrom){
	 		VHelpers.verifySubArray(arr, vals);
	 		
	 		List<Integer> arrList = GHelpers.convertArrayToList(arr);
	 		List<Integer> valsList = GHelpers.convertArrayToList(vals);
	 		
	 		List<Integer> result = new ArrayList<>(arrList); 
	 	   	
	 		// Insert the array of integers starting from the given index
	        result.addAll(startingFrom, valsList);
	        
	        return result; 
	 	}
	 	
	 	public static int[] subtractArrays(int[] array1, int[] array2) {
	 		
	 		VHelpers.verifyArrayNotEmpty(array1);
	 		VHelpers.verifyArrayNotEmpty(array2);

	 		
	 		//Convert to lists and remove all the elements from array2 in array1
	        List<Integer> list1 = GHelpers.convertArrayToList(array1);
	        List<Integer> list2 = GHelpers.convertArrayToList(array2);
	        
	        // As in removeFromArray, every occurrence of an array2 value is removed from array1.
	        list1.removeAll(list2);
	        
	        return GHelpers.convertIntListToArray(list1);
	    }
	 	
	 	public static int[] addAsPrefix(int[] arr, int[] prefix) {
	 		VHelpers.verifyArrayNotEmpty(arr);
	 		VHelpers.verifyArrayNotEmpty(prefix);

	 		return ArrayUtils.addAll(prefix, arr);
	 	}
	 	
	 	
	 	public static int[] applyHashToArray(int[] arr, HashMap<Integer, Integer> hash) {
	 		VHelpers.verifyArrayNotEmpty(arr);
	 		VHelpers.verifyMapNotNull(hash);

	 	    // Apply the hash as a function to each element in the array
	        return Arrays.stream(arr)
	                .map(key -> {
	                    // Check if the key exists in the hash
	                    if (hash.containsKey(key)) {
	                        return hash.get(key);
	                    } else {
	                        throw new IllegalArgumentException("Key not found in the hash: " + key);
	                    }
	                })
	                .toArray();
	 	}
	 	
	 	public static String printStringCollection(List<String> iniNames) {
	 		return null;
	 	}
	 	
	 	/**
	 	 * Swaps exactly one pair of distinct positions. The size check is needed because with one
	 	 * element the loop below could never pick two different indices.
	 	 */
	 	public static <T> void shuffleOne(List<T> list) {
	        // If list has fewer than two elements, do not perform any swap for shuffling
	        if (list.size() < 2) {
	            return;
	        }

	        // Create a random index pair
	        Random rand = new Random();
	        int index1, index2;

	        do {
	            index1 = rand.nextInt(list.size());
	            index2 = rand.nextInt(list.size());
	        } while (index1 == index2); // Ensure two different indices are chosen

	        // Swap elements at index1 and index2
	        Collections.swap(list, index1, index2);
	    }
	 	
	 	public static boolean isIncreasingByOne(int[] arr) {
	 		
	 		List<Integer> list = GHelpers.convertArrayToList(arr);
	 		
	 		for (int i = 1; i < list.size(); i++) {
	            if (list.get(i) != list.get(i - 1) + 1) {
	                return false; // Found a pair that does not increase by one
	            }
	        }
	        return true; // All pairs increase by one
	    }
	 	
	 	/**
	 	 * new BigDecimal(double) keeps the exact binary value of x, so 0.1 prints as
	 	 * 0.1000000000000000055511151231257827021181583404541015625 rather than 0.1.
	 	 */
	 	public static String toBigNumStr(double x) {
	 		return new BigDecimal(x).toString();
	 	}
}
