package prisato.store.sql.persist;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Finds the fields of a variable class that are persisted: its public fields, inherited ones
 * included, that are neither static, final nor transient.
 */
public class PublicFieldFinder {

    /**
     * Orders fields by name, then by the name of the class that declares them.
     */
    private static final Comparator FIELD_ORDER = new Comparator() {
        public int compare(Object o1, Object o2) {
            Field f1 = (Field) o1;
            Field f2 = (Field) o2;
            int result = f1.getName().compareTo(f2.getName());
            if (result == 0) {
                // Fields of the same name from different classes, as when one hides another, are
                // both kept, ordered by declaring class name.
                result = f1.getDeclaringClass().getName().compareTo(f2.getDeclaringClass().getName());
            }
            return result;
        }
    };

    /**
     * Returns the persisted fields of the class, sorted by name. The set is empty when there are
     * none.
     */
    public static SortedSet getVariableFields(Class type) {
        // Sorting makes the order independent of the order getFields returns, which is
        // unspecified.
        SortedSet fields = new TreeSet(FIELD_ORDER);
        // Public fields of the class, its superclasses and interfaces. Interface fields are
        // static, so the filter below drops them.
        Field[] publicFields = type.getFields();
        for (int i = 0; i < publicFields.length; i++) {
            int modifiers = publicFields[i].getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                && !Modifier.isTransient(modifiers)) {
                fields.add(publicFields[i]);
            }
        }
        return fields;
    }

    private PublicFieldFinder() {
    }
}
