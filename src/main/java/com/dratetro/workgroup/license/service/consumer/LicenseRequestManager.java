/*
 * Builds license params for a fixed node and product and starts request, release and permanent
 * requests through LicenseAsyncCaller. Each instance creates its own LicenseRenewalManager. The
 * manager is passed only with ordinary requests, so granted countable tokens get renewed;
 * permanent requests and assertions go without it. Releases first drop the matching token from the
 * renewal queue, then send it marked for deletion with no listener.
 */
package com.dratetro.workgroup.license.service.consumer;

import com.dratetro.workgroup.license.service.common.IFeatureID;
import com.dratetro.workgroup.license.service.common.IGroupID;
import com.dratetro.workgroup.license.service.common.ILicenseParams;
import com.dratetro.workgroup.license.service.common.ILicenseToken;
import com.dratetro.workgroup.license.service.common.ILockID;
import com.dratetro.workgroup.license.service.common.INodeID;
import com.dratetro.workgroup.license.service.common.IProductID;
import com.dratetro.workgroup.license.service.common.LicenseParams;
import com.dratetro.workgroup.license.service.common.LicenseToken;

public class LicenseRequestManager
{
  /**
   * The listener given to the three-argument constructor receives renewal results only if this
   * instance's manager is the one that starts the shared renewal thread.
   */
  private LicenseRenewalManager m_renewalManager;
  private INodeID m_nodeID;
  private IProductID m_productID;

  public LicenseRequestManager( INodeID nodeID, IProductID productID ) 
  {
    m_renewalManager = new LicenseRenewalManager();
    m_nodeID = nodeID;
    m_productID = productID;
  }
  
  public LicenseRequestManager( INodeID nodeID, IProductID productID, ILicenseRequestListener listener ) 
  {
    m_renewalManager = new LicenseRenewalManager( listener );
    m_nodeID = nodeID;
    m_productID = productID;
  }
  
  public ILicenseParams createLicenseParams( IFeatureID featureID, IGroupID groupID, ILockID lockID )
  {
    // Wraps the single lock ID in a one-element array so both overloads build LicenseParams the
    // same way.
    ILockID lockIDs[] = { lockID };
    return( new LicenseParams( m_nodeID, m_productID,
                               featureID, groupID, lockIDs ) );
  }
  
  public ILicenseParams createLicenseParams( IFeatureID featureID, IGroupID groupID, ILockID lockIDs[] )
  {
    return( new LicenseParams( m_nodeID, m_productID,
                               featureID, groupID, lockIDs ) );
  }
  
  /**
   * Request a license, and notification of the result will be made through the given listener
   * @param licenseParams
   * @throws LicenseRequestException
   */
  public void request( ILicenseParams licenseParams,
                       ILicenseRequestListener listener )
                throws LicenseRequestException
  {
    // Passing the renewal manager means a granted countable result is queued for renewal before
    // the listener gets its copy.
    LicenseToken token = new LicenseToken( licenseParams );
    LicenseAsyncCaller.getInstance().initiateAsyncCall( token, listener, m_renewalManager );
  }
  
  public void release( ILicenseParams licenseParams )
               throws LicenseRequestException
  {
    LicenseToken token = new LicenseToken( licenseParams );
    // Removing the token from the renewal queue before sending the delete stops the renewal thread
    // from requesting the license again. A freshly built token works because the queue matches on
    // params.
    m_renewalManager.release( token );
    token.setDelete( true );
    LicenseAsyncCaller.getInstance().initiateAsyncCall( token, null ); 
  }
  
  public void release( ILicenseToken token )
               throws LicenseRequestException
  {
    m_renewalManager.release( token );
    ((LicenseToken)token).setDelete( true );
    // The caller's token must be a LicenseToken, because it is cast and its delete flag is set in
    // place.
    LicenseAsyncCaller.getInstance().initiateAsyncCall( (LicenseToken)token, null ); 
  }

  /**
   * Request a permanent (non-renewing) license.
   * @param licenseParams
   * @param listener
   * @throws LicenseRequestException
   */
  public void requestPermanent( ILicenseParams licenseParams, ILicenseRequestListener listener ) throws LicenseRequestException
  {
    LicenseToken token = new LicenseToken( licenseParams );
    // Persistent, and sent without a renewal manager, so the result is never queued for renewal.
    token.setPersistent( true );
    LicenseAsyncCaller.getInstance().initiateAsyncCall( token, listener );
  }
  
  /**
   * Assert the granting of a permanent license for a particular set of params by sending
   * a guaranteed license token.
   * @param licenseParams Parameters of the license to assert.
   * @param listener Optional listener that gets notified of the result of the assertion.
   */
  public void assertPermanent( ILicenseParams licenseParams, ILicenseRequestListener listener ) 
                               throws LicenseRequestException
  {
	  LicenseToken token = new LicenseToken( licenseParams );
	  token.setPersistent( true );
	  // Differs from requestPermanent only by also marking the token guaranteed.
	  token.setGuaranteed( true );
	  LicenseAsyncCaller.getInstance().initiateAsyncCall( token, listener );
  }
}
