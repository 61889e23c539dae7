package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;

/**
 * All JRebel-related licensing operations.
 * 
 */
public interface Licensing  {
  
  // Public API status codes
  public static final int API_CODE_OK                = 0;
  /**
   * These status codes reuse the values of ActivationException fault codes, so 1 and 2 here are
   * also TEMP_FILE_WRITE and LICENSE_FILE_WRITE there. Do not compare the two sets with each
   * other.
   */
  public static final int API_CODE_GENERAL_EXCEPTION = 1;
  public static final int API_CODE_LICENSING_EXCEPTION = 2;
  
  /**
   * Is this active JRebel an Enterprise edition.
   * 
   * @return <code>true</code> if the Enterprise edition is active
   *         <code>false</code> otherwise
   */
  public boolean isEnterprise();

  /**
   * Returns the license information for the currently active JRebel
   * license.
   * 
   * @return the information about the currently active license
   */
  public SDKLicenseInfo getLicenseInfo();

  /**
   * Returns the license information for the currently active JRebel
   * license. In some cases it may try to connect to the server for
   * verification purposes if the data in the local cache is not
   * sufficient.
   * 
   * @return the latest license information
   * @throws ActivationException
   *           if something goes wrong
   */
  public SDKLicenseInfo getCurrentLicense() throws ActivationException;

  /**
   * Uses the given activation code to connect to myJRebel and activate the
   * current JRebel installation.
   * 
   * @param activationKey
   *          the License Key for JRebel or myJRebel activation code
   * @return the SDKLicenseInfo
   * @throws ActivationException
   *           if something goes wrong
   */
  public SDKLicenseInfo activateFromKey( String activationKey ) throws ActivationException,
      ExpiredLicenseException;
  
  /**
   * Uses the given activation code to connect to myJRebel and activate the
   * current JRebel installation. 
   * 
   * @param activationKey the License Key for JRebel or myJRebel activation code
   * @param subscribedEmail the email address that should be associated with this JRebel activation
   * @return the SDKLicenseInfo
   * @throws ActivationException if something goes wrong
   */
  public SDKLicenseInfo activateFromKey( String activationKey, String subscribedEmail) throws ActivationException,
    ExpiredLicenseException;

  /**
   * Uses the given JRebel license file for acquiring a valid license.
   * 
   * @param licenseFile
   *          the JRebel license file
   * @return the SDKLicenseInfo
   * @throws ActivationException
   *           if something goes wrong
   */
  public SDKLicenseInfo activateFromFile( File licenseFile ) throws ActivationException,
      ExpiredLicenseException;

  /**
   * Uses the given activation code to check if JRebel is activated the JRebel
   * installation.
   * 
   * @param activationKey
   *          the OACTIVATE code from license server
   * @return the SDKLicenseInfo
   * @throws ActivationException
   *           if something goes wrong
   * @throws ExpiredLicenseException
   */
  public SDKLicenseInfo validateFromKey( String activationKey ) throws ActivationException,
      ExpiredLicenseException;

  /**
   * Uses the given JRebel license file for checking the license.
   * 
   * @param licenseFile
   *          the JRebel license file
   * @return the SDKLicenseInfo
   * @throws ActivationException
   *           if something goes wrong
   * @throws ExpiredLicenseException
   */
  public SDKLicenseInfo validateFromFile( File licenseFile ) throws ActivationException,
      ExpiredLicenseException;

  /**
   * Returns the offline lease of the current JRebel license to the server.
   * Throws an exception is anything goes wrong.
   * 
   * @throws ActivationException
   *           if anything goes wrong
   */
  public void goOnline() throws ActivationException;

  /**
   * Retrieves an offline lease from the JRebel Server.
   * 
   * @param numberOfDays
   *          the number of days for the lease
   * @throws ActivationException
   *           if anything goes wrong
   */
  public void goOffline( int numberOfDays ) throws ActivationException;

  /**
   * Allows to reserve a seat in the JRebel Server once it becomes available.
   * 
   * @throws ActivationException
   *           if anything goes wrong
   */
  public SDKLicenseInfo reserveSeat() throws ActivationException;

  /**
   * Updates the pending status for managed JRebel Server license seats.
   * 
   * @throws ActivationException
   *           if anything goes wrong
   */
  public void getPendingStatus() throws ActivationException;

  /**
   * Records an evaluation in-progress footstep.
   * 
   * @throws ActivationException
   *           in case of exception
   */
  public void wasEvalHere() throws ActivationException;

  /**
   * Checks if and when the evaluation period will end.
   * 
   * @throws ActivationException
   *           in case of exception
   */
  public void getTrialEnd() throws ActivationException;

  /**
   * The main container for license information.
   * 
   */
  public static interface SDKLicenseInfo extends Serializable {

    /**
     * The names of the license sources, indexed by the source constants.
     */
    public static final String[] LICENSES = { "None", "myJRebel", "License server 1", "License server", "License file", "Evaluation" };

    /**
     * The license source is invalid or not yet set.
     */
    public static final int LICENSE_SOURCE_NONE    = 0;
    /**
     * myJRebel was used as the license source.
     */
    public static final int LICENSE_SOURCE_MYJREBEL = 1;
    /**
     * License server version 1 was used as the license source.
     */
    public static final int LICENSE_SOURCE_LSERVER1 = 2;
    /**
     * License server version 2 was used as the license source.
     */
    public static final int LICENSE_SOURCE_LSERVER2 = 3;
    /**
     * A JRebel license file was used as the license source.
     */
    public static final int LICENSE_SOURCE_FILE    = 4;
    /**
     * Evaluation mode was used as the license source. Deprecated.
     */
    @Deprecated
    public static final int LICENSE_SOURCE_EVAL    = 5;

    /**
     * The license type is invalid or has not been set.
     */
    public static final int LICENSE_TYPE_UNLICENSED = 128;
    /**
     * Evaluation license type.
     */
    public static final int LICENSE_TYPE_EVALUATION = 129;
    /**
     * Personal license type.
     */
    public static final int LICENSE_TYPE_PERSONAL   = 130;
    /**
     * Base license type.
     */
    public static final int LICENSE_TYPE_BASE       = 131;
    /**
     * Enterprise license type.
     */
    public static final int LICENSE_TYPE_ENTERPRISE = 132;
    /**
     * Floating license type.
     */
    public static final int LICENSE_TYPE_FLOATING   = 133;
    /**
     * Dedicated license type.
     */
    public static final int LICENSE_TYPE_DEDICATED  = 134;
    /**
     * Full license type.
     */
    public static final int LICENSE_TYPE_FULL       = 135;

    /**
     * License server token type unspecified.
     */
    public static final int LS_TOKEN_TYPE_UNSPECIFIED = -1;
    /**
     * License server token type: floating.
     */
    public static final int LS_TOKEN_TYPE_FLOATING = 0;
    /**
     * License server token type: managed.
     */
    public static final int LS_TOKEN_TYPE_MANAGED = 1;

    /**
     * Returns the source of the license, one of the LICENSE_SOURCE_*
     * constants.
     * 
     * @return the license source
     */
    public int getLicenseSource();

    /**
     * Returns the license type, one of the LICENSE_TYPE_* constants.
     * 
     * @return the license type
     */
    public int getLicenseType();

    /**
     * Returns whether or not the license is valid.
     * 
     * @return the license validity
     */
    public boolean isValid();

    /**
     * Returns the date from which JRebel was considered "valid".
     * 
     * @return valid from license date
     */
    public Calendar getValidFrom();

    /**
     * Returns the date from which JRebel will stop being "valid".
     * 
     * @return the license end date
     */
    public Calendar getValidUntil();

    /**
     * Returns the name of the licensee.
     * 
     * @return name of the licensee
     */
    public String getLicenseeName();

    /**
     * Returns the name of the licensee organization.
     * 
     * @return name of the organization
     */
    public String getLicenseeOrganization();

    /**
     * Returns the additional information of the license.
     * 
     * @return the additional information
     */
    public String getAdditionalInfo();

    /**
     * Returns the email address associated with this license.
     * 
     * @return the email of the licensee
     */
    public String getEMail();
    
    /**
     * Returns {@code true} if the license was acquired using the offline
     * leasing system.
     * 
     * @return whether or not the license is an offline lease
     */
    public boolean isOfflineLease();

    /**
     * Returns the URI to the service which handles the verification.
     * 
     * @return the URI to the service which handles the verification
     */
    public URI getLicenseLocation();

    /**
     * Returns the license file if the JRebel license file was the license
     * source.
     * 
     * @return the JRebel license file (if used)
     */
    public File getLicenseFile();

    /**
     * Returns the error message if there was a problem when acquiring the
     * license.
     * 
     * @return the error message (if there was one)
     */
    public String getErrorMessage();

    /**
     * Returns the <code>uid</code> of the license.
     * 
     * @return the <code>uid</code> parameter value
     */
    public String getUid();

    /**
     * Returns the <code>guid</code> of the license.
     * 
     * @return the <code>guid</code> parameter value
     */
    public String getGuid();

    /**
     * Returns the order identifier from fetched IDE token.
     */
    public String getOrderId();

    /**
     * Returns the License Server token type or LS_TOKEN_TYPE_UNSPECIFIED if type not known.
     */
    public int getLsTokenType();

    /**
     * Returns an extra feature by propertyName or null
     */
    public String getExtra( String propertyName );

    /**
     * Sets an extra feature by propertyName, overrides existing instance
     */
    public void setExtra( String propertyName, String propertyValue );

    /**
     * Returns {@code true} if the number of seats is unlimited.
     */
    public boolean areSeatsUnlimited();

    /**
     * Returns {@code true} if the seats are managed by the License Server.
     */
    public boolean areSeatsManagedByLicenseServer();

    /**
     * Returns the total number of available seats.
     */
    public int getNumberOfSeats();

    /**
     * Returns the license type as string.
     */
    public String getTypeAsString();

    /**
     * Returns the license source as string.
     */
    public String getSourceAsString();

    /**
     * Returns the currently running IDE as string.
     */
    public String getIde();

    /**
     * Licensee first and last name, activation time (millis), zero ids, myJRebel authentication
     * code and license server version and guid; null when the license does not carry them.
     */
    public String getFirstName();
    public String getLastName();
    public Long getActivationTimestamp();
    public String getZeroIds();
    public String getMyJRebelAuthenticationCode();
    public String getLicenseServerVersion();
    public String getLicenseServerGuid();

    /**
     * Interface members are public even without the modifier, so implementations must declare this
     * method public.
     */
    boolean isLicenseSourceRemoting();

  }

  /**
   * The exception is thrown in case of exceptional situations in the licensing
   * process. For example there are no seats left from the License Server, the
   * remote JRebel Server is not answering or the license file is invalid.
   *
   */
  public static class ActivationException extends Exception {
    /**
     * Changing this value stops earlier serialized instances from deserializing.
     * ExpiredLicenseException uses the same number separately.
     */
    private static final long serialVersionUID = 555;
    
    /**
     * Fault codes run without gaps from 1 to 21. Every code except REBEL_CLIENT_NEW has its own
     * case in translateFaultCode. A new code without a case gets the default text.
     */
    public static final int TEMP_FILE_WRITE = 1;
    public static final int LICENSE_FILE_WRITE = 2;
    public static final int INVALID_LICENSE = 3;
    public static final int PROPERTIES_FILE_WRITE = 4;
    public static final int LS_CONNECT_FAILURE = 5;
    public static final int LS_NOT_CONFIGURED = 6;
    public static final int INVALID_KEY_STRING = 7;
    public static final int MYJREBEL_CONNECTION_ERROR = 8;
    public static final int LICENSE_EXPIRED    = 9;
    public static final int MYJREBEL_LIMIT_EXCEEDED = 10;
    public static final int FILE_DOES_NOT_EXIST = 11;
    public static final int REBEL_CLIENT_PENDING = 12;
    public static final int REBEL_CLIENT_CONFIRMED = 13;
    public static final int REBEL_CLIENT_TIMED_OUT = 14;
    public static final int CONFIRMATION_EMAIL_FAILED = 15;
    public static final int REBEL_CLIENT_ACTIVATED = 16;
    /**
     * This code has no translation case, so without an explicit fault string it falls through to
     * the default message.
     */
    public static final int REBEL_CLIENT_NEW   = 17;
    public static final int TRIAL_LICENSE_EXPIRED = 18;
    public static final int TRIAL_RECORD_FOUND = 19;
    public static final int LS_CONNECT_FAILURE_GO_ONLINE_FAILED = 20;
    public static final int LS_OFFLINE_SEAT_EXISTS = 21;

    /** The code describing the fault */
    protected int faultCode;
	/** The license info */
	protected SDKLicenseInfo licenseInfo;
    /** The fault string */
    protected String faultString;

    /**
     * Constructs the exception based on the returned license info.
     * @param info  the JRebel license info
     */
    public ActivationException(SDKLicenseInfo info) {
        // info must be non-null because its error message is read here. The fault code is always
        // INVALID_LICENSE. When the error message is null, the text is translated from that code.
        this(INVALID_LICENSE, null, info.getErrorMessage(), info);
    }

    /**
     * Constructs the exception based on the error code.
     * @param faultCode
     * @param ex
     */
    public ActivationException(int faultCode, Exception ex) {
        // No fault string is passed, so getFaultString returns the translated text for faultCode.
        this(faultCode, ex, null, null);
    }

    /**
     * Constructs a new ActivationException with the code and a fault string
     * @param faultCode
     * @param ex
     */
    public ActivationException(int faultCode, Exception ex, String faultString) {
        this(faultCode, ex, faultString, null);
    }

	/** Constructs a new ActivationException
	 * @param faultCode the code descibing the exception
	 * @param ex the source exception
     * @param faultString the fault string
     * @param licenseInfo the license info
	 * */
	public ActivationException(int faultCode, Exception ex, String faultString, SDKLicenseInfo licenseInfo) {
		// getMessage() returns the fault string exactly as passed, which may be null.
		// getFaultString() falls back to the translated text instead.
		super(faultString, ex);
		this.faultCode = faultCode;
		this.licenseInfo = licenseInfo;
		// Any non-null faultString is kept, even an empty one. Translation only runs when it is
		// null.
		this.faultString = (faultString != null ? faultString : translateFaultCode(faultCode, licenseInfo));
	}

    public int getFaultCode() {
        return this.faultCode;
    }

    /**
     * Null unless the four-argument or info-based constructor supplied a license info.
     */
    public SDKLicenseInfo getLicenseInfo() {
        return this.licenseInfo;
    }

    public String getFaultString() {
        return faultString;
    }

    /**
     * Returns false for null, so callers can pass the result of a catch or lookup without checking
     * it.
     */
    public static boolean isManagedLicensePendingException(ActivationException e) {
      if (e == null) {
        return false;
      }

      // Only these four client states count as pending. CONFIRMATION_EMAIL_FAILED and
      // REBEL_CLIENT_NEW return false.
      switch(e.getFaultCode()) {
        case ActivationException.REBEL_CLIENT_CONFIRMED:
        case ActivationException.REBEL_CLIENT_ACTIVATED:
        case ActivationException.REBEL_CLIENT_PENDING:
        case ActivationException.REBEL_CLIENT_TIMED_OUT:
          return true;
        default:
          return false;
      }
    }

    // If faultString is not initialized in constructor, then it will be
    // translated from faultCode here.
    private static String translateFaultCode(int faultCode , SDKLicenseInfo licenseInfo) {
        // Runs inside the constructor, before any subclass constructor body. For
        // ExpiredLicenseException the text is therefore derived from INVALID_LICENSE, not
        // LICENSE_EXPIRED.
        switch (faultCode) {

            case TEMP_FILE_WRITE:
                return "Error saving temproary file";
            case LICENSE_FILE_WRITE:
                    return "Error saving license file";
            case INVALID_LICENSE:
                return "Invalid license";
            case PROPERTIES_FILE_WRITE:
                return "Error saving properties file";
            case LS_CONNECT_FAILURE:
                return "Error connecting to license server";
            case LS_NOT_CONFIGURED:
                return "License server not configured?";
            case INVALID_KEY_STRING:
                return "Invalid license code";
            case MYJREBEL_CONNECTION_ERROR:
                return "Unable to connect to myJRebel";
            case LICENSE_EXPIRED:
                return "The license has expired";
            case MYJREBEL_LIMIT_EXCEEDED:
                return "The myJRebel license has been activated too many times, please contact support";
            case FILE_DOES_NOT_EXIST:
                return "The provided License file does not exist or is unreadable";
            case REBEL_CLIENT_PENDING:
                return "Validation link sent to email provided. Click it to activate.";
            case REBEL_CLIENT_CONFIRMED:
                return "License activated successfully.";
            case REBEL_CLIENT_TIMED_OUT:
                return "Activation expired. Please re-activate JRebel.";
            case CONFIRMATION_EMAIL_FAILED:
                return "Sending validation email failed. Contact license server administrator.";
            case REBEL_CLIENT_ACTIVATED:
                return "Email confirmed. You can now activate JRebel.";
            case TRIAL_LICENSE_EXPIRED:
              	return "The trial license has expired";
            case TRIAL_RECORD_FOUND:
            	return "Found trial license footstep";
            case LS_CONNECT_FAILURE_GO_ONLINE_FAILED:
              // This text contains HTML anchor markup, so it suits a view that renders HTML.
              // Plain-text output will show the tags.
              return "Failed to contact License Server. Offline seat not removed. Refer to License Server manual for <a href=\"http://manuals.vendor.example/license-server/jrebel-configuration.html#delete-offline\">forced offline seat deletion</a>.";
            case LS_OFFLINE_SEAT_EXISTS:
              return "Cannot reactivate JRebel with an active offline seat. Deactivate offline seat (go online) to return it to the License Server.";
            default:
                // Only reached for codes without their own case. An evaluation-sourced license
                // whose end date is before now gets the trial text instead. That check reads
                // getValidUntil(), so such a license needs an end date set.
                if (licenseInfo != null && licenseInfo.getLicenseSource() == SDKLicenseInfo.LICENSE_SOURCE_EVAL && licenseInfo.getValidUntil().before(Calendar.getInstance())) {
                	return "You have already used up your 14-day JRebel trial period. \nTo extend the period, please contact sales@vendor.example";
                }
                // Example: faultCode 17 with no license info gives "An internal license error(17)
                // occurred".
                return "An internal license error("+faultCode+") occurred";
        }
    }
  }

  /**
   * This sub class indicates that the used license has expired.
   *
   */
  public static class ExpiredLicenseException extends ActivationException {
    private static final long serialVersionUID = 555;
    
    /** Constructs a new exception
     * @param info the JRebel license info
     * */
    public ExpiredLicenseException(SDKLicenseInfo info) {
      // super(info) has already set the fault string, either from the info's error message or,
      // when that is null, from INVALID_LICENSE.
      super(info);
      // Only the code changes here. getFaultString() keeps the text the superclass constructor
      // computed.
      faultCode = LICENSE_EXPIRED;
    }
  }
}
