/*
 * Iterates over the rows of a delimited text file, configured by a delimiter, a header flag and a
 * ReturnType. ReturnType is a type-safe enumeration whose private constructor limits it to LIST
 * and MAP.
 */
package flux.file;

import flux.ForEachAction;

import java.util.HashMap;
import java.util.Map;

/**
 * For Each Delimited Text File Action operates on rows within a delimited text file.
 */
public interface ForEachDelimitedTextFileAction extends ForEachAction, SingleFileParameter {

    public String getDelimiter();

    public ReturnType getReturnType();

    public boolean doesHeaderExist();

    public void setDelimiter( String delimiter ) throws java.lang.IllegalArgumentException;

    public void setHeaderExists( boolean b );

    public void setReturnType( ReturnType type ) throws FileActionException;

    public static class ReturnType {

        private static final String LIST_NAME = "LIST";

        public static final ReturnType LIST = new ReturnType( LIST_NAME );

        private static final String MAP_NAME = "MAP";

        public static final ReturnType MAP = new ReturnType( MAP_NAME );

        /**
         * Looks up a value by its exact name, "LIST" or "MAP"; any other key, including lowercase
         * or null, returns null.
         */
        public static ReturnType find( String key ) {
            return (ReturnType) enum_.get( key );
        }

        /**
         * Declared after LIST and MAP, so both already exist when the static block fills this map.
         */
        private static final Map enum_ = new HashMap();

        static {
            enum_.put( LIST_NAME, LIST );
            enum_.put( MAP_NAME, MAP );
        }

        private String name;

        private ReturnType( String s ) {
            name = s;
        }

        public String toString() {
            return name;
        }
    }
}
