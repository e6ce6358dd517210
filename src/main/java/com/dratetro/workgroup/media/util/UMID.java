package com.dratetro.workgroup.media.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;

import net.jini.id.Uuid;
import net.jini.id.UuidFactory;

/**
 * The implementation of a UMID.
 * Holds the basic bytes (label, instance number and material number)
 * as described in SMPTE 330M.
 */
public final class UMID implements Serializable, Comparable {
    /** the SMPTE universal label */
    public static final Uuid SMPTE_LABEL;
    /** An "empty" UMID */
    public static final UMID NULL;
    
    /**
     * Keeps the low 24 bits, the width of the instance number field; same value as 0xffffff.
     */
    private static final int INSTANCE_MASK = 0xff << 16 | 0xff << 8 | 0xff;
    
    /** the SMPTE label */
    private int m_labelM;
    private long m_labelL;
    /** the instance number */
    private int m_instance;
    /** the material number */
    private long m_numberM;
    private long m_numberL;
    
    static {
        // NULL is built in the same block after the label so the no-arg constructor sees a
        // non-null SMPTE_LABEL.
        SMPTE_LABEL = UuidFactory.create(0x060A2B34L, 0x0101010101010F00L);
        NULL = new UMID();
    }
    
    /**
     * Constructs an empty UMID
     */
    public UMID()
    {
        this(0, null);
    }

    /**
     * Creates a UMID from a string representation <p>
     * A parser for the UMID's string format. There are 2 different possible
     * formats:  
     * <b>OMF format:</b> prefix.major.minor (shorter than 68 characters)
     * <b>Printable format:</b> the 68 character hex form produced by
     * {@link #toString()}, with dashes at positions 26, 33, 50 and 63.
     * 
     * @param spec the String containing the UUID
     */
    public UMID(String spec)
    {
        // Lengths under 68 go to the dotted OMF parser; longer strings must have dashes at the
        // fixed positions produced by toString, else they are rejected.
        if (spec.length() < 68)
            parseOMFIDString(spec);
        else {
            if (('-' != spec.charAt(26)) ||
                        ('-' != spec.charAt(33)) ||
                        ('-' != spec.charAt(50)) ||
                        ('-' != spec.charAt(63)))
                throw new IllegalArgumentException(spec + " is not valid.");
        
            parseUMIDString(spec);
       }
      
    }

    /**
     * UMID from given material UUID
     * 
     * @param material the material UUID
     */
    public UMID(Uuid material)
    {
        this(UMID.SMPTE_LABEL, 0, material);
    }
    
    /**
     * UMID from high and low portion of the material number
     * 
     * @param most most significant 64 bits
     * @param least least significant 64 bits
     */
    public UMID(long most, long least)
    {
        // The material number is assigned after delegation because passing a null Uuid leaves both
        // halves zero.
        this(UMID.SMPTE_LABEL, 0, null);
        this.m_numberM = most;
        this.m_numberL = least;
    }
    
    /**
     * UMID from given instance number and material UUID
     * 
     * @param instance the instance number
     * @param material the material UUID
     */
    public UMID(int instance, Uuid material)
    {
        this(UMID.SMPTE_LABEL, instance, material);
    }
    
    /**
     * UMID built from Uuid.
     * @param label the label
     * @param instance the instance number
     * @param uuid the material UUID
     */
    public UMID(Uuid label, int instance, Uuid uuid)
    {
        // Only the low 32 bits of the label's high half are kept; getUniversalLabel rebuilds it
        // from this int, so the label's top 32 bits read back sign-extended from bit 31.
        this.m_labelM = (int)label.getMostSignificantBits();
        this.m_labelL = label.getLeastSignificantBits();
        // Instance numbers wider than 24 bits are truncated, e.g. 0x1234567 becomes 0x234567.
        this.m_instance = instance & 0xffffff;
        if (null != uuid)
        {
            this.m_numberM = uuid.getMostSignificantBits();
            this.m_numberL = uuid.getLeastSignificantBits();
        }
    }
    
    /**
     * UMID built from OMF numbers
     * @param prefix the prefix
     * @param major the major number
     * @param minor the minor number
     */
    public UMID(int prefix, int major, int minor)
    {
       init(prefix, major, minor);
    }
    
    /**
     * Initializes this UMID from the prefix, major and minor numbers.
     * 
     * @param prefix the prefix
     * @param major the major number
     * @param minor the minor number
     */
    private final void init(int prefix, int major, int minor)
    {
        this.m_labelM = (int)SMPTE_LABEL.getMostSignificantBits();
        this.m_labelL = SMPTE_LABEL.getLeastSignificantBits();
        this.m_instance = 0;
        // The major number fills the high 32 bits and the minor, with its 16-bit halves swapped,
        // fills the low 32; major is cast first so the shift does not wrap an int.
        this.m_numberM = ((long)major) << 32 | swapOMFMinor(minor);
        // Only the low byte of the prefix is stored, in bits 8 to 15, so prefixes above 255 lose
        // bits and getOMFPrefix returns prefix & 0xff.
        this.m_numberL = 0x060e2b347f7f0080L | ((prefix << 8) & 0xff00);
    }

    /**
     * Constructs UMID from DataInput
     * @param in the DataInput
     * @exception IOException if problems reading
     */
    public UMID(DataInput in) throws IOException
    {
        read(in);
        // An all-zero material and instance read from the stream gets the standard label
        // regardless of the label bytes read, so it equals NULL.
        if (m_numberM == 0L && m_numberL == 0L && m_instance == 0) 
        {
            m_labelM = (int) SMPTE_LABEL.getMostSignificantBits();
            m_labelL = SMPTE_LABEL.getLeastSignificantBits();
        }
    }
    
    /**
     * Initializes this UMID from the printable String representation of a UMID,
     * made of five dash separated hex fields.
     * @param spec the String containing the UUID
     */  
    private final void parseUMIDString(String spec)
    {
        String token[] = spec.split("-");
        if (token.length != 5){
            throw new IllegalArgumentException(spec + " is not valid.");
        }
        
        // The first token packs the 24 hex digits of the label ahead of the length field;
        // characters 24 and 25 are skipped.
        this.m_labelM = new BigInteger(token[0].substring(0,8), 16).intValue();
        this.m_labelL = new BigInteger(token[0].substring(8,24), 16).longValue();
        this.m_instance = new BigInteger(token[1],16).intValue();
        this.m_numberM = new BigInteger(token[2],16).longValue();
        // Token 3 carries 12 hex digits and token 4 the low 4, matching the split used by
        // toString.
        this.m_numberL = new BigInteger(token[3],16).longValue() << 16;
        this.m_numberL |= new BigInteger(token[4],16).longValue();
    }
    
    /**
     * Parses the UMID in its OMF format (nnnn.nnnn.nnnn)
     * 
     * @param spec the string to parse
     */
    private final void parseOMFIDString(String spec)
    {
        String token[] = spec.split("\\.");
        if (token.length != 3) 
            throw new IllegalArgumentException(spec + " is not valid.");
        
        int prefix = Integer.parseInt(token[0]);
        int major = Integer.parseInt(token[1]);
        int minor = Integer.parseInt(token[2]);
        
        init(prefix, major, minor);
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object obj)
    {
        int idiff;
        long ldiff;
        
        UMID other = (UMID)obj;
        
        // Ordering is by material number first, then instance, then label, unlike the field order
        // used by equals and write.
        ldiff = Long.compare(this.m_numberM, other.m_numberM);
        if (ldiff < 0)
            return -1;
        else if (ldiff > 0)
            return 1;
        
        ldiff = Long.compare(this.m_numberL, other.m_numberL);
        if (ldiff < 0)
            return -1;
        else if (ldiff > 0)
            return 1;
        
        idiff = Integer.compare(this.m_instance, other.m_instance);
        if (idiff < 0)
            return -1;
        else if (idiff > 0)
            return 1;
        
        ldiff = Integer.compare(this.m_labelM, other.m_labelM);
        if (ldiff < 0)
            return -1;
        else if (ldiff > 0)
            return 1;
        
        ldiff = Long.compare(this.m_labelL, other.m_labelL);
        if (ldiff < 0)
            return -1;
        else if (ldiff > 0)
            return 1;
        
        return 0;
    }

    /**
     * @return the universal label
     */
    public Uuid getUniversalLabel()
    {
        return UuidFactory.create(m_labelM,m_labelL);
    }
    
    /**
     * @return the instance number
     */
    public int getInstanceNumber()
    {
        return m_instance;
    }

    /**
     * @return the material number
     */
    public Uuid getMaterialNumber()
    {
        return UuidFactory.create(m_numberM,m_numberL);
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    public final int hashCode()
    {
        // Only the material number is hashed; UMIDs differing only in label or instance collide
        // but still differ under equals.
        return (int)(m_numberM >>> 32 ^ m_numberM ^ m_numberL >>> 32 ^ m_numberL);
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals(Object obj)
    {
        if (obj instanceof UMID)
        {
            UMID other = (UMID)obj;
            return (other.m_labelL == this.m_labelL &&
                    other.m_labelM == this.m_labelM &&
                    other.m_instance == this.m_instance &&
                    other.m_numberL == this.m_numberL &&
                    other.m_numberM == this.m_numberM);
        }
        else
            return false;
    }
    
    /**
     * @return the OMF prefix
     */
    public int getOMFPrefix()
    {
        // Reads back the prefix byte placed by init; the constant bits in the low word are
        // ignored.
        return (int)((m_numberL & 0xff00) >> 8);
    }
    
    /**
     * @return the OMF major number
     */
    public int getOMFMajor()
    {
        // Masking after the signed shift returns the high 32 bits; the int cast then restores
        // major's original sign.
        return (int)((m_numberM >> 32) & 0xffffffffL);
    }
    
    /** 
     * @param minor the minor number to swap
     * @return the minor number with high and low 16 bits swaped
     */
    private long swapOMFMinor(long minor)
    {
        // Applying the swap twice restores the input, so getOMFMinor undoes the swap done by init.
        return ((minor & 0xffffL) << 16) | ((minor & 0xffff0000L) >>> 16);
    }
    
    /**
     * @return the OMF minor number
     */
    public int getOMFMinor()
    {
       return (int)swapOMFMinor(m_numberM & 0xffffffffL);
    }

    /**
     * @return the string rep in old omf format (nnn.nnnnnnnn.nnnnnnnn)
     */
    public String toOMFString()
    {
        StringBuffer buffer = new StringBuffer(48);
        buffer.append(getOMFPrefix());
        buffer.append('.');
        buffer.append(getOMFMajor());
        buffer.append('.');
        buffer.append(getOMFMinor());
        return buffer.toString();
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer(68);
        buffer.append(toHexString(m_labelM, 8));
        buffer.append(toHexString(m_labelL >>> 32, 8));
        buffer.append(toHexString(m_labelL, 8));        
        // The length byte is always written as 13, whatever the stored label.
        buffer.append("13-");
        buffer.append(toHexString(m_instance, 6));
        buffer.append('-');
        buffer.append(toHexString(m_numberM >>> 32, 8));
        buffer.append(toHexString(m_numberM, 8));
        buffer.append('-');
        buffer.append(toHexString(m_numberL >>> 16, 12));
        buffer.append('-');
        buffer.append(toHexString(m_numberL, 4));
        return buffer.toString();
    }
    
    /**
     * Generates a String rep of the specified number
     * @param value the value to convert
     * @param digits the number of hex digits
     * @return the string
     */
    private String toHexString(long value, int digits)
    {
        // Setting a bit just above the wanted digits forces leading zeros, then substring(1) drops
        // it, e.g. value 0xA with 4 digits gives "1000a" then "000a".
        final long cutoff = 1L << (digits * 4);
        return Long.toHexString(cutoff | (value & (cutoff - 1))).substring(1);
    }

    /**
     * Writes this UMID to the specified DataOutput.
     * @param out DataOutput to write to
     * @throws IOException if problems writing
     */
    public void write(DataOutput out) throws IOException
    {
        // Field order and widths here must match read, giving 32 bytes per UMID.
        out.writeInt(m_labelM);
        out.writeLong(m_labelL);
        out.writeInt(m_instance);
        out.writeLong(m_numberM);
        out.writeLong(m_numberL);
    }

    /**
     * Read the UMID from data
     * 
     * @param in the DataInput
     * @exception IOException if problems reading
     */
    private final void read(DataInput in) throws IOException
    {
        this.m_labelM = in.readInt();
        this.m_labelL = in.readLong();
        this.m_instance = in.readInt();
        this.m_numberM = in.readLong();
        this.m_numberL = in.readLong();
    }

}
