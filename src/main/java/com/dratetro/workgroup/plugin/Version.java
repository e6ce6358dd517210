/*
 * Holds a dotted numeric version as an int array and orders versions component by component,
 * treating missing trailing components as 0.
 */
package com.dratetro.workgroup.plugin;

import java.util.StringTokenizer;

public class Version implements Comparable
{
    private int[] versionNumber;

    /**
     * StringTokenizer skips empty tokens, so 1..2 parses as 1.2; a non-numeric part throws
     * NumberFormatException, which parseManifest turns into InvalidModuleException.
     */
    public Version( String version )
    {
        if( version == null ) throw new NullPointerException( "version" );
        final StringTokenizer tokenizer = new StringTokenizer( version, "." );

        versionNumber = new int[tokenizer.countTokens()];
        int i = 0;
        while( tokenizer.hasMoreTokens() )
        {
            final String element = tokenizer.nextToken().trim();
            versionNumber[i] = Integer.parseInt( element );
            i++;
        }
    }

    public Version( int major, int minor, int revision, int build )
    {
        versionNumber = new int[] {major, minor, revision, build};
    }

    public boolean equals( Object o )
    {
        if( o instanceof Version )
            return compareTo( o ) == 0;
        else
            return false;
    }

    /**
     * Compares numerically, so 1.2 is less than 1.10, and 1.0 equals 1.0.0 because getComponent
     * pads the shorter one with 0.
     */
    public int compareTo( Object o )
    {
        final Version other = (Version)o;
        final int count = Math.max( other.versionNumber.length, versionNumber.length );
        for( int i = 0; i < count; i++ )
        {
            final int v1 = getComponent( i );
            final int v2 = other.getComponent( i );
            if( v1 > v2 )
                return 1;
            else if( v1 < v2 )
                return -1;
        }
        return 0;
    }

    /**
     * Prints the components as parsed, so 1.0.0 keeps three parts even though it equals 1.0.
     */
    public String toString()
    {
        StringBuffer s = new StringBuffer();
        for( int i = 0; i < versionNumber.length; i++ )
        {
            if( i != 0 ) s.append( "." );
            s.append( versionNumber[i] );
        }
        return s.toString();
    }

    /**
     * Trailing zeros add nothing to the XOR, so 1.0 and 1.0.0 both hash to 1, keeping hashCode
     * consistent with equals.
     */
    public int hashCode()
    {
        int hashCode = 0;
        for( int i = 0; i < versionNumber.length; i++ )
        {
            hashCode ^= versionNumber[i] << i;
        }
        return hashCode;
    }

    private int getComponent( int i )
    {
        if( i < versionNumber.length )
            return versionNumber[i];
        else
            return 0;
    }
}
