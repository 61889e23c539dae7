/*
 * Holds one license record that the nested Builder assembles. The builder collects values in
 * mutable fields that start with defaults, then build() passes twenty-four of them by position to
 * the public constructor. It then writes the seven name, timestamp, id and license-server fields
 * straight into the new object's private fields. The getters only return stored values. The extra
 * Properties map is the one part that setExtra keeps changing after construction.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Properties;

/**
 * Holds license data fixed at construction, except the extra properties, which setExtra can still
 * change. Calendar, File and URI values are stored as given, not copied, so changes made through
 * those references show here.
 */
public class SDKLicenseInfoImpl implements Licensing.SDKLicenseInfo {
    /**
     * Changing this value stops earlier serialized instances from deserializing.
     */
    private static final long serialVersionUID = 610;
    /**
     * Every field here is assigned once in the constructor and returned unchanged by its getter.
     * Nothing is validated, so null strings, an out-of-range source or type code, or a negative
     * seat count are stored as given.
     */
    private final String uid;
    /**
     * Meant to hold one of the LICENSE_SOURCE_* codes 0 to 5, which index SDKLicenseInfo.LICENSES.
     * For example, 3 matches "License server". No bounds check is made here, so indexing that
     * array with a bad code fails at the caller.
     */
    private final int licenseSource;
    private final int licenseType;
    /**
     * Stored as passed and never derived from validFrom or validUntil. A license can report valid
     * while its end date is already past.
     */
    private final boolean valid;
    private final Calendar validFrom;
    private final Calendar validUntil;
    private final String licenseeName;
    private final String licenseeOrganization;
    private final String additionalInfo;
    private final String email;
    private final File licenseFile;
    private final URI licenseLocation;
    private final boolean offlineLease;
    private final String errorMessage;
    private final String orderId;
    private final String guid;
    /**
     * Meant to hold -1 (unspecified), 0 (floating) or 1 (managed). The Builder defaults it to -1.
     */
    private final int lsTokenType;
    /**
     * Always starts empty because the constructor takes no extras. Values can only be added
     * through setExtra.
     */
    private final Properties extra;
    private final boolean areSeatsUnlimited;
    private final boolean areSeatsManagedByLicenseServer;
    /**
     * Kept separately from areSeatsUnlimited and areSeatsManagedByLicenseServer. No code here ties
     * them together, so unlimited seats can coexist with any count, including 0.
     */
    private final int numberOfSeats;
    /**
     * Supplied separately from licenseType, so the two can disagree. The builder only keeps them
     * in step when licenseType(LicenceType) is the last call to set either.
     */
    private final String typeAsString;
    private final String sourceAsString;
    private final boolean isLicenseSourceRemoting;
    private final String ide;
    
    /**
     * Many neighbouring parameters share a type: the String fields, the seat flags, typeAsString
     * and sourceAsString. A swapped argument still compiles, so build() must keep exactly this
     * order.
     */
    public SDKLicenseInfoImpl(String uid, String guid, int licenseSource, int licenseType, boolean valid,
    Calendar validFrom, Calendar validUntil, String licenseeName, String licenseeOrganization,
    String additionalInfo, String email, URI licenseLocation, File licenseFile, boolean offlineLease, String error, 
        String orderId, int lsTokenType, boolean areSeatsUnlimited, boolean areSeatsManagedByLicenseServer, 
        int numberOfSeats, String typeAsString, String sourceAsString, boolean isLicenseSourceRemoting, String ide) {
        // A null argument is stored as null and later returned as null by its getter. The order of
        // these assignments does not matter, because none reads another field.
        this.uid = uid;
        this.guid = guid;
        this.licenseSource = licenseSource;
        this.licenseType   = licenseType;
        this.valid         = valid;
        this.validFrom     = validFrom;
        this.validUntil    = validUntil;
        this.licenseeName  = licenseeName;
        this.licenseeOrganization = licenseeOrganization;
        this.additionalInfo = additionalInfo;
        this.email          = email;
        this.licenseFile    = licenseFile;
        this.offlineLease   = offlineLease;
        this.licenseLocation= licenseLocation;
        errorMessage        = error;
        this.orderId        = orderId;
        this.lsTokenType    = lsTokenType;
        // Each instance gets its own map. setExtra on one object never shows through another
        // object built from the same builder.
        extra               = new Properties();
        this.areSeatsUnlimited                  = areSeatsUnlimited;
        this.areSeatsManagedByLicenseServer     = areSeatsManagedByLicenseServer;
        this.numberOfSeats                      = numberOfSeats;                        
        this.typeAsString                       = typeAsString;
        this.sourceAsString                     = sourceAsString;
        this.isLicenseSourceRemoting            = isLicenseSourceRemoting;
        this.ide                                = ide;       
    }

    public String getUid() {
        return uid;
    }

    public String getGuid() {
        return guid;
    }

    public int getLicenseSource() {
        return licenseSource;
    }

    public int getLicenseType() {
        return licenseType;
    }

    public boolean isValid() {
        return valid;
    }

    public Calendar getValidFrom() {
        return validFrom;
    }

    /**
     * When an ActivationException takes its default translation for an evaluation-source license
     * (source 5), it calls before() on this value, so a null end date fails there.
     */
    public Calendar getValidUntil() {
        return validUntil;
    }

    public String getLicenseeName() {
        return licenseeName;
    }

    public String getLicenseeOrganization() {
        return licenseeOrganization;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getEMail() {
        return email;
    }

    public File getLicenseFile() {
        return licenseFile;
    }

    public boolean isOfflineLease() {
        return offlineLease;
    }

    public URI getLicenseLocation() {
        return this.licenseLocation;
    }

    /**
     * This text becomes the fault string of an ActivationException built from this info. A null
     * here yields the translated "Invalid license" text instead.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getLsTokenType() {
        return lsTokenType;
    }

    public String getExtra( String propertyName ) {
        // Returns null for a name that was never set.
        return extra.getProperty( propertyName, null );
    }

    public void setExtra( String propertyName, String propertyValue ) {
        // Replaces any existing value. Properties rejects a null name or value with
        // NullPointerException.
        extra.setProperty( propertyName, propertyValue );
    }

    /**
     * Only reports the flag given at construction, and numberOfSeats is not consulted.
     */
    public boolean areSeatsUnlimited() {
        return areSeatsUnlimited;
    }

    public boolean areSeatsManagedByLicenseServer() {
        return areSeatsManagedByLicenseServer;
    }

    public int getNumberOfSeats() {
        return numberOfSeats;
    }

    public String getTypeAsString() {
        return typeAsString;
    }

    public String getSourceAsString() {
        return sourceAsString;
    }

    public String getIde() {
        return ide;
    }
    /**
     * Returns the builder's licenseSourceRemoting value, which defaults to false.
     */
    public boolean isLicenseSourceRemoting() {
        return isLicenseSourceRemoting;
    }

    /**
     * These fields are neither final nor constructor parameters. Only Builder.build() sets them
     * after construction, so an object made with the public constructor directly returns null from
     * all seven getters.
     */
    private String firstName, lastName, zeroIds, myJRebelAuthenticationCode, licenseServerVersion, licenseServerGuid;
    private Long activationTimestamp;

    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    /**
     * Boxed Long, so null means no activation time rather than a time of 0 millis.
     */
    public Long getActivationTimestamp() { return activationTimestamp; }
    public String getZeroIds() { return zeroIds; }
    public String getMyJRebelAuthenticationCode() { return myJRebelAuthenticationCode; }
    public String getLicenseServerVersion() { return licenseServerVersion; }
    public String getLicenseServerGuid() { return licenseServerGuid; }
    
    /**
     * Unset fields keep the defaults below. These are source NONE, type UNLICENSED, token type
     * UNSPECIFIED, zero seats, false for flags and null for the rest. The constants resolve
     * unqualified because the enclosing class implements SDKLicenseInfo.
     */
    public static class Builder{
        private  String uid;
        /**
         * Field initializers give these defaults: source 0, type 128 and token type -1. Unlisted
         * primitives start at false or 0, and references at null.
         */
        private  int licenseSource = LICENSE_SOURCE_NONE;
        private  int licenseType =LICENSE_TYPE_UNLICENSED;
        private boolean valid;
        private  Calendar validFrom;
        private  Calendar validUntil;
        private  String licenseeName;
        private  String licenseeOrganization;
        private  String additionalInfo;
        private  String email;
        private  File licenseFile;
        private  URI licenseLocation;
        private  boolean offlineLease;
        private  String errorMessage;
        private  String orderId;
        private  String guid;
        private  int lsTokenType =LS_TOKEN_TYPE_UNSPECIFIED;
        private  boolean areSeatsUnlimited;
        private  boolean areSeatsManagedByLicenseServer;
        private  int numberOfSeats;
        private  String typeAsString;
        private  String sourceAsString;
        private  boolean isLicenseSourceRemoting;
        private  String ide;
        
        /**
         * Nothing to set up, because every default comes from a field initializer.
         */
        public Builder () {
            
        }
        
        public Builder uid (String uid) {
            this.uid = uid;
            return this;
        }
        
        public Builder licenseSource (int licenseSource) {
            this.licenseSource = licenseSource;
            return this;
        }
        
        /**
         * Sets only the numeric code and leaves typeAsString as it is. Mixing this with
         * licenseType(LicenceType) can leave the two out of step.
         */
        public Builder licenseType (int licenseType) {
            this.licenseType = licenseType;
            return this;
        }
        
        /**
         * Sets license type as well as licence type as String in one go.
         * 
         * @param type
         * @return the builder
         */
        public Builder licenseType(LicenceType type) {
            // Example: ENTERPRISE yields code 132 and typeAsString "ENTERPRISE". A null type
            // throws NullPointerException here, before the switch.
            typeAsString=type.name();
            // Maps the enum constants to codes 129 to 135 in declaration order of the int
            // constants. For example, FULL gives 135.
            switch(type){
                case EVALUATION:licenseType = LICENSE_TYPE_EVALUATION;
                break;
                case PERSONAL:licenseType = LICENSE_TYPE_PERSONAL;
                break;
                case BASE:licenseType = LICENSE_TYPE_BASE;
                break;
                case ENTERPRISE:licenseType = LICENSE_TYPE_ENTERPRISE;
                break;
                case FLOATING:licenseType = LICENSE_TYPE_FLOATING;
                break;
                case DEDICATED:licenseType = LICENSE_TYPE_DEDICATED;
                break;
                case FULL:licenseType = LICENSE_TYPE_FULL;
                break;
                // Any enum constant without its own case maps to LICENSE_TYPE_UNLICENSED, while
                // typeAsString still holds that constant's name.
                default: licenseType = LICENSE_TYPE_UNLICENSED;
                break;   
            }
            return this;
        }
        
        public Builder valid (boolean valid) {
            this.valid = valid;
            return this;
        }
        
        public Builder validFrom (Calendar validFrom) {
            this.validFrom = validFrom;
            return this;
        }
        
        public Builder validUntil (Calendar validUntil) {
            this.validUntil = validUntil;
            return this;
        }
        
        public Builder licenseeName (String licenseeName) {
            this.licenseeName = licenseeName;
            return this;
        }
        
        public Builder licenseeOrganization (String licenseeOrganization) {
            this.licenseeOrganization = licenseeOrganization;
            return this;
        }
        
        public Builder additionalInfo (String additionalInfo) {
            this.additionalInfo = additionalInfo;
            return this;
        }
        
        public Builder email (String email) {
            this.email = email;
            return this;
        }
        
        public Builder licenseFile (File licenseFile) {
            this.licenseFile = licenseFile;
            return this;
        }
        
        public Builder licenseLocation (URI licenseLocation) {
            this.licenseLocation= licenseLocation;
            return this;
        }
        
        public Builder licenseLocation (String licenseLocation) {
            try {
                // A syntax error surfaces as an unchecked RuntimeException wrapping
                // URISyntaxException. A null string throws NullPointerException from the URI
                // constructor.
                this.licenseLocation= new URI(licenseLocation);
            }
            catch (URISyntaxException e) {
                // Rethrown unchecked so this fluent setter needs no throws clause. The original
                // URISyntaxException stays reachable as the cause.
                throw new RuntimeException(e);
            }
            return this;
        }
        
        public Builder offlineLease (boolean offlineLease) {
            this.offlineLease = offlineLease;
            return this;
        }
        
        public Builder errorMessage (String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }
        
        public Builder orderId(String orderId) {
            this.orderId= orderId;
            return this;
        }
        
        public Builder guid (String guid) {
            this.guid = guid;
            return this;
        }
        
        public Builder lsTokenType (int lsTokenType) {
            this.lsTokenType = lsTokenType;
            return this;
        }
        
        public Builder areSeatsUnlimited (boolean areSeatsUnlimited) {
            this.areSeatsUnlimited = areSeatsUnlimited;
            return this;
        }
        
        public Builder areSeatsManagedByLicenseServer (boolean areSeatsManagedByLicenseServer) {
            this.areSeatsManagedByLicenseServer = areSeatsManagedByLicenseServer;
            return this;
        }
        
        public Builder numberOfSeats (int numberOfSeats) {
            this.numberOfSeats= numberOfSeats;
            return this;
        }
        
        /**
         * Called after licenseType(LicenceType), this replaces the name set there, but the numeric
         * code stays unchanged.
         */
        public Builder typeAsString(String typeAsString) {
            this.typeAsString= typeAsString;
            return this;
        }
        
        public Builder sourceAsString(String sourceAsString) {
            this.sourceAsString= sourceAsString;
            return this;
        }
        
        public Builder licenseSourceRemoting(boolean isLicenseSourceRemoting) {
            this.isLicenseSourceRemoting = isLicenseSourceRemoting;
            return this;
        }
        
        public Builder ide(String ide) {
            this.ide = ide;
            return this;
        }
        
        /**
         * Each call creates a new instance from the current builder state. One builder can
         * therefore produce several objects that share the same Calendar, File and URI references.
         */
        private String firstName, lastName, zeroIds, myJRebelAuthenticationCode, licenseServerVersion, licenseServerGuid;
        private Long activationTimestamp;

        /**
         * Sets both names together. Passing null for one of them clears that name, even if it was
         * set before.
         */
        public Builder names(String firstName, String lastName) {
            this.firstName = firstName;
            this.lastName = lastName;
            return this;
        }

        public Builder activationTimestamp(Long activationTimestamp) {
            this.activationTimestamp = activationTimestamp;
            return this;
        }

        public Builder zeroIds(String zeroIds) {
            this.zeroIds = zeroIds;
            return this;
        }

        public Builder myJRebelAuthenticationCode(String myJRebelAuthenticationCode) {
            this.myJRebelAuthenticationCode = myJRebelAuthenticationCode;
            return this;
        }

        /**
         * Version and guid are always set as a pair. Calling again replaces both, so passing null
         * for either clears it.
         */
        public Builder licenseServer(String licenseServerVersion, String licenseServerGuid) {
            this.licenseServerVersion = licenseServerVersion;
            this.licenseServerGuid = licenseServerGuid;
            return this;
        }

        /**
         * Reads the builder's current state without resetting it, so calls made after build() only
         * affect later builds.
         */
        public  SDKLicenseInfoImpl build() {
            // Arguments must follow the constructor's parameter order, not this builder's field
            // order. guid comes second and licenseLocation comes before licenseFile, and swapped
            // same-typed values would still compile.
            SDKLicenseInfoImpl info = new SDKLicenseInfoImpl(uid, guid, licenseSource, 
                    licenseType, valid, validFrom, validUntil, licenseeName, licenseeOrganization, additionalInfo, 
                    email, licenseLocation, licenseFile, offlineLease, errorMessage, orderId, lsTokenType, 
                    areSeatsUnlimited, areSeatsManagedByLicenseServer, numberOfSeats, typeAsString, sourceAsString, 
                    isLicenseSourceRemoting, ide);
            // Assigned after construction because the constructor has no parameters for these
            // fields. A nested class may write its enclosing class's private fields, so no setters
            // are needed.
            info.firstName = firstName;
            info.lastName = lastName;
            info.activationTimestamp = activationTimestamp;
            info.zeroIds = zeroIds;
            info.myJRebelAuthenticationCode = myJRebelAuthenticationCode;
            info.licenseServerVersion = licenseServerVersion;
            info.licenseServerGuid = licenseServerGuid;
            return info;
        }
    }
}
