package com.dratetro.workgroup.remoting;

import com.dratetro.workgroup.remoting.entry.ProductType;

import java.io.Serializable;
import java.net.UnknownHostException;

import net.jini.config.ConfigurationException;
import net.jini.id.Uuid;
import net.jini.id.UuidFactory;

/**
 * Represents a unique handle (unique across the entire 
 * universe on time and space) that is unique to only one process
 * worth of an application. Two different processes, where one
 * was launched automnatically after a crash, will have two
 * different ProcessEntityIDs associated with them. Objects of
 * this class are serializable, which means that the equals method
 * can be used remotely.
 *
 */
final public class ProcessEntityID implements Serializable
{
  private static final long serialVersionUID = 100;

  /**
   * Gets a single ProcessEntityID for this process, which
   * uses the non-canonical host name and the product type found by
   * querying Remoting Setup. It is created on the first call and
   * returned unchanged afterwards.
   *
   * @return The ProcessEntityID of this process. Never null.
   */
  static synchronized public ProcessEntityID getInstance()
    throws UnknownHostException, ConfigurationException
  {
    // The check is synchronized, so only one thread creates the ID and all callers receive the
    // same one.
    if (m_theID == null)
    {
      m_theID = new ProcessEntityID();
    }

    return m_theID;
  }

  /**
   * Gets the UUID generated for this ProcessEntityID.
   * @return The UUID
   */
  public Uuid getUuid()
  {
    return m_uuid;
  }

  /**
   * Gets the host name of this ProcessEntityID. This host name is the
   * non-canonical host name from the running process that originates this
   * ProcessEntityID.
   * @return The host name from the ProcessEntityID.
   */
  public String getHostName()
  {
    return m_hostName;
  }

  /**
   * Gets the product type as identified by the RemotingSetup logic.
   * @return The product type
   */
  public ProductType getProductType()
  {
    return m_productType;
  }

  /**
   * Equals comparison is based on the UUID of this object
   * and the UUID of the ProcessEntityID being compared to.
   *
   * @param o The object to compare to
   * @return true if the objects equal.
   */
  public boolean equals(final Object o)
  {
    if (!(o instanceof ProcessEntityID))
    {
      return false;
    }

    final ProcessEntityID compareMe = (ProcessEntityID)o;

    // Equality ignores host name and product type; two IDs with the same UUID are equal.
    return compareMe.m_uuid.equals(m_uuid);
  }

  /**
   * Returns the hash code for this ProcessEntityID. Based on
   * {@link net.jini.id.Uuid#hashCode()} full UUID.
   */
  public int hashCode()
  {
    return m_uuid.hashCode();
  }


  /**
   * Constructs a new instance. Gets the UUID (immediately),
   * the non-canonical host name, and the product type.
   */
  private ProcessEntityID()
    throws UnknownHostException, ConfigurationException
  {
    m_uuid = UuidFactory.generate();
    m_hostName = JiniConfigUtility.getNonCanonicalHostName();
    m_productType = RemotingSetup.getInstance().getProductType();

    if (m_productType == null)
    {
      // The ID is refused without a product type, so getInstance keeps failing until RemotingSetup
      // gives one.
      throw new ConfigurationException("product type not available for this process, probably because Remoting Setup isn't complete");
    }

  }

  private ProcessEntityID(Uuid uuid, String hostName, ProductType productType)
  {
    m_uuid = uuid;
    m_hostName = hostName;
    m_productType = productType;
  }

  /**
   * Builds an ID from given values, bypassing the host and setup lookups and the product type
   * check.
   */
  static ProcessEntityID debugMakeProcessEntityID(Uuid uuid, String hostName, ProductType productType)
  {
    return new ProcessEntityID(uuid, hostName, productType);
  }


  /**
   * Gets a string representation of the ProcessEntityID.
   * @return the string
   */
  public String toString()
  {
    return getClass().getName() + "[uuid=" + m_uuid + ",hostName=" + m_hostName + ",productType=" + m_productType + "]";
  }

  private final Uuid m_uuid;
  private final String m_hostName;
  private final ProductType m_productType;

  private static ProcessEntityID m_theID = null;
}
