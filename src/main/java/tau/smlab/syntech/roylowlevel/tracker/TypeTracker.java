/*
 * Describes the value types a variable can take: bounded integers, booleans and enums. Each type
 * reports its number of values, which kind it is, and every value as a string. Subclasses define
 * value equality and a getIdentifier string. Tracker.equalsToTracker compares that string, so two
 * type objects with the same identifier match there.
 */
package tau.smlab.syntech.roylowlevel.tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class TypeTracker extends Tracker {

    public abstract int getSize();

    public abstract boolean isBoolean();

    public abstract boolean isEnum();

    public abstract boolean isBoundedInteger();

    public abstract List<String> getAllAssignments();

    public static class BoundedInteger extends TypeTracker {
        private final int low;
        private final int high;

        public BoundedInteger(int low, int high) {
            // Equal bounds are allowed and give a one-value range. Only low above high throws.
            if (low > high) {
                throw new IllegalArgumentException("Low bound must be less than or equal to high bound");
            }
            this.low = low;
            this.high = high;
        }

        @Override
        public int getSize() {
            // Counts both ends: low 0 and high 3 give 4. With low Integer.MIN_VALUE and high
            // Integer.MAX_VALUE the int arithmetic wraps to 0.
            return high - low + 1;
        }

        @Override
        public boolean isBoolean() {
            return false;
        }

        @Override
        public boolean isEnum() {
            return false;
        }

        @Override
        public boolean isBoundedInteger() {
            return true;
        }

        @Override
        public List<String> getAllAssignments() {
            List<String> assignments = new ArrayList<>();
            // Lists values in ascending order as decimal strings, e.g. -1 to 1 gives "-1", "0",
            // "1", matching getSize in count.
            for (int i = low; i <= high; i++) {
                assignments.add(String.valueOf(i));
            }
            return assignments;
        }

        public int getLow() {
            return low;
        }

        public int getHigh() {
            return high;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            BoundedInteger that = (BoundedInteger) o;
            return low == that.low && high == that.high;
        }

        @Override
        public int hashCode() {
            return Objects.hash(low, high);
        }

        @Override
        public String toString() {
            return "BoundedInteger{" + "low=" + low + ", high=" + high + '}';
        }

        @Override
        public String getIdentifier() {
            // Writes high before low, so bounds 2 to 5 give "BoundedInteger5-2"; this string, not
            // toString, is what equalsToTracker compares.
            return "BoundedInteger" + this.high+"-"+this.low;
        }
    }

    public static class BooleanType extends TypeTracker {
        /**
         * A shared instance handed out by getInstance. The implicit public constructor can still
         * make others, and equals treats them all as equal because it compares only the class.
         */
        private static final BooleanType INSTANCE = new BooleanType();

        public static BooleanType getInstance() {
            return INSTANCE;
        }

        @Override
        public int getSize() {
            return 2;
        }

        @Override
        public boolean isBoolean() {
            return true;
        }

        @Override
        public boolean isEnum() {
            return false;
        }

        @Override
        public boolean isBoundedInteger() {
            return false;
        }

        @Override
        public List<String> getAllAssignments() {
            // Fixed order: "true" at index 0 and "false" at index 1.
            return List.of("true", "false");
        }

        @Override
        public boolean equals(Object o) {
            return this == o || (o != null && getClass() == o.getClass());
        }

        @Override
        public int hashCode() {
            // Every BooleanType hashes to the class's own hash code, consistent with equals
            // treating all instances as equal.
            return BooleanType.class.hashCode();
        }

        @Override
        public String toString() {
            return "BooleanType{}";
        }

        @Override
        public String getIdentifier() {
            return "BooleanType";
        }
    }

    public static class EnumType extends TypeTracker {
        private final List<String> values;

        public EnumType(List<String> values) {
            if (values == null || values.isEmpty()) {
                throw new IllegalArgumentException("Enum values cannot be null or empty");
            }
            // Copied so later changes to the caller's list do not affect this type. Order and
            // duplicates are kept, so ["a", "a"] gives size 2.
            this.values = new ArrayList<>(values);
        }

        @Override
        public int getSize() {
            return values.size();
        }

        @Override
        public boolean isBoolean() {
            return false;
        }

        @Override
        public boolean isEnum() {
            return true;
        }

        @Override
        public boolean isBoundedInteger() {
            return false;
        }

        @Override
        public List<String> getAllAssignments() {
            // A fresh copy on each call, so callers cannot change the stored values.
            return new ArrayList<>(values);
        }

        public List<String> getValues() {
            return new ArrayList<>(values);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            EnumType enumType = (EnumType) o;
            // Order matters: values [a, b] and [b, a] make different types.
            return Objects.equals(values, enumType.values);
        }

        @Override
        public int hashCode() {
            return Objects.hash(values);
        }

        @Override
        public String toString() {
            return "EnumType{" + "values=" + values + '}';
        }

        @Override
        public String getIdentifier() {
            // The identifier is the toString text, so it embeds the ordered values, e.g.
            // "EnumType{values=[a, b]}".
            return toString();
        }

    }

}
