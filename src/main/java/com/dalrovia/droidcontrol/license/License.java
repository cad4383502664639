/*
 * Holds one license's feature limits and feature flags, plus sales partner contact data and the
 * installation id the license was issued for, in a single mutable object. The field initializers
 * are the starting values for both the shared BASIC default built by getInstance and each license
 * that LicenseReader fills in entry by entry. Most setters are package-private, so only code in
 * this package changes a license, while public getters expose the limits to the rest of the app.
 * equals compares the type, every limit and every flag; LicenseManager uses it to tell a stored
 * license from the default one.
 */
package com.dalrovia.droidcontrol.license;

public class License {
    /**
     * Shared default license, created on the first call of getInstance and then returned unchanged
     * on every later call.
     */
    private static License instance = null;

    /**
     * Stays -1 unless set, so a parsed license with no AppVersionCode entry fails LicenseManager's
     * check for version code 300.
     */
    private int appVersionCode = -1;
    private String salesPartnerName = "Sample support";
    private String salesPartnerEmail = "support@sample.example";
    private String salesPartnerPhone = "+00 000 000 00 00";
    /**
     * Stays null unless a deviceID entry sets it; LicenseManager calls getDeviceKey().equals on
     * this value, so a null id never matches and the license is rejected.
     */
    private String installationId = null;

    /**
     * No initializer, so a parsed license without a V3LicenseType entry has a null type, which
     * getLicenseTypeName shows with the basic name.
     */
    LicenseEdition licenseType;
    /**
     * These initial limits apply to any license whose file leaves the matching entry out, and to
     * the default from getInstance except where it overrides them.
     */
    int numberOfKnxConnections = 9999;
    int numberOfIrConnections = 9999;
    int numberOfHttpConnections = 9999;
    int numberOfDmxConnections = 9999;
    int numberOfSonosConnections = 0;
    int numberOfConnections = 9999;
    int numberOfJsConnections = 0;
    int numberOfSceneControls = 1;
    int numberOfSipControls = 0;
    int numberOfRgbControls = 0;
    int numberOfSqueezeBoxControls = 0;
    int numberOfIpCameras = 1;
    int numberOfStandardControls = 6;
    int numberOfControls = 6;
    int numberOfMultimediaButtons = 2;
    int numberOfProfiles = 1;
    int numberOfPinAreas = 9999;
    boolean useLogoImage = true;
    boolean useHotelMode = true;
    boolean useRemote = false;
    boolean useScheduler = true;
    boolean useCustomJavascriptCode = false;
    boolean useSolarConditions = false;
    /**
     * Only the public setter writes this field; toString and equals read it.
     */
    private int schedulerNumberOfProfiles = 1;
    int schedulerNumberOfRulesPerProfile = 1;


    /**
     * Protected, so code outside this package can only build a License through getInstance or a
     * subclass, while LicenseReader in this package builds fresh ones directly.
     */
    protected License() {
    }

    /**
     * Only the first call's argument counts: after a first call with true sets numberOfControls to
     * 1, a later call with false still returns that same object with 1. Every call shown in
     * LicenseManager passes AppContext.isChromium(), which keeps the argument consistent.
     */
    public static License getInstance(boolean isLicensedSingleControl) {
        if (instance == null) {
            instance = new License();
            // Gives the default a non-null type, so getLicenseTypeName's switch treats it as
            // BASIC.
            instance.setLicenseType(LicenseEdition.BASIC);

            if (isLicensedSingleControl) {
                // Only the total controls limit is lowered to 1; numberOfStandardControls keeps
                // its initial 6.
                instance.setNumberOfControls(1);
            }
            // Uses the same version code that LicenseManager.validateLicense requires of parsed
            // licenses. The default never passes through that check.
            instance.setAppVersionCode(300);
        }
        return instance;
    }


    /**
     * @return version-code of the app that this license is for
     */
    int getAppVersionCode() {
        // Read only within this package, by LicenseManager's version check.
        return appVersionCode;
    }

    /**
     * Set from the AppVersionCode entry by LicenseReader and to 300 by getInstance.
     */
    void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public String getSalesPartnerName() {
        return salesPartnerName;
    }

    void setSalesPartnerName(String salesPartnerName) {
        this.salesPartnerName = salesPartnerName;
    }

    public String getSalesPartnerEmail() {
        return salesPartnerEmail;
    }

    void setSalesPartnerEmail(String salesPartnerEmail) {
        this.salesPartnerEmail = salesPartnerEmail;
    }

    public String getSalesPartnerPhone() {
        return salesPartnerPhone;
    }

    void setSalesPartnerPhone(String salesPartnerPhone) {
        this.salesPartnerPhone = salesPartnerPhone;
    }

    public String getInstallationId() {
        return installationId;
    }

    /**
     * Set from the deviceID entry; LicenseManager accepts the license only when this equals its
     * device key.
     */
    void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public int getNumberOfKnxConnections() {
        return numberOfKnxConnections;
    }

    void setNumberOfKnxConnections(int numberOfKnxConnections) {
        this.numberOfKnxConnections = numberOfKnxConnections;
    }

    public int getNumberOfIrConnections() {
        return numberOfIrConnections;
    }

    void setNumberOfIrConnections(int numberOfIrConnections) {
        this.numberOfIrConnections = numberOfIrConnections;
    }

    public int getNumberOfHttpConnections() {
        return numberOfHttpConnections;
    }

    void setNumberOfHttpConnections(int numberOfHttpConnections) {
        this.numberOfHttpConnections = numberOfHttpConnections;
    }

    public int getNumberOfDmxConnections() {
        return numberOfDmxConnections;
    }

    void setNumberOfDmxConnections(int numberOfDmxConnections) {
        this.numberOfDmxConnections = numberOfDmxConnections;
    }

    public int getNumberOfSonosConnections() {
        return numberOfSonosConnections;
    }

    void setNumberOfSonosConnections(int numberOfSonosConnections) {
        this.numberOfSonosConnections = numberOfSonosConnections;
    }

    public int getNumberOfJsConnections() {
        return numberOfJsConnections;
    }

    void setNumberOfJsConnections(int numberOfJsConnections) {
        this.numberOfJsConnections = numberOfJsConnections;
    }

    public int getNumberOfConnections() {
        return numberOfConnections;
    }

    void setNumberOfConnections(int numberOfConnections) {
        this.numberOfConnections = numberOfConnections;
    }

    public int getNumberOfSceneControls() {
        return numberOfSceneControls;
    }

    void setNumberOfSceneControls(int numberOfSceneControls) {
        this.numberOfSceneControls = numberOfSceneControls;
    }

    public int getNumberOfSipControls() {
        return numberOfSipControls;
    }

    void setNumberOfSipControls(int numberOfSipControls) {
        this.numberOfSipControls = numberOfSipControls;
    }

    public int getNumberOfRgbControls() {
        return numberOfRgbControls;
    }

    void setNumberOfRgbControls(int numberOfRgbControls) {
        this.numberOfRgbControls = numberOfRgbControls;
    }

    public int getNumberOfSqueezeBoxControls() {
        return numberOfSqueezeBoxControls;
    }

    void setNumberOfSqueezeBoxControls(int numberOfSqueezeBoxControls) {
        this.numberOfSqueezeBoxControls = numberOfSqueezeBoxControls;
    }

    public int getNumberOfIpCameras() {
        return numberOfIpCameras;
    }

    void setNumberOfIpCameras(int numberOfIpCameras) {
        this.numberOfIpCameras = numberOfIpCameras;
    }

    public int getNumberOfStandardControls() {
        return numberOfStandardControls;
    }

    void setNumberOfStandardControls(int numberOfStandardControls) {
        this.numberOfStandardControls = numberOfStandardControls;
    }

    public int getNumberOfControls() {
        return numberOfControls;
    }

    /**
     * getInstance calls this with 1 for a single-control default.
     */
    void setNumberOfControls(int numberOfControls) {
        this.numberOfControls = numberOfControls;
    }

    public int getNumberOfMultimediaButtons() {
        return numberOfMultimediaButtons;
    }

    void setNumberOfMultimediaButtons(int numberOfMultimediaButtons) {
        this.numberOfMultimediaButtons = numberOfMultimediaButtons;
    }

    public int getNumberOfProfiles() {
        return numberOfProfiles;
    }

    void setNumberOfProfiles(int numberOfProfiles) {
        this.numberOfProfiles = numberOfProfiles;
    }

    public int getNumberOfPinAreas() {
        return numberOfPinAreas;
    }

    void setNumberOfPinAreas(int numberOfPinAreas) {
        this.numberOfPinAreas = numberOfPinAreas;
    }

    public boolean isUseLogoImage() {
        return useLogoImage;
    }

    void setUseLogoImage(boolean useLogoImage) {
        this.useLogoImage = useLogoImage;
    }

    public boolean isUseHotelMode() {
        return useHotelMode;
    }

    void setUseHotelMode(boolean useHotelMode) {
        this.useHotelMode = useHotelMode;
    }

    public boolean isUseRemote() {
        return useRemote;
    }

    void setUseRemote(boolean useRemote) {
        this.useRemote = useRemote;
    }

    public boolean isUseCustomJavascriptCode() {
        return useCustomJavascriptCode;
    }

    /**
     * Public, unlike most setters, so code outside the package can change this flag on a license
     * object, including the shared default.
     */
    public void setUseCustomJavascriptCode(boolean useCustomJavascriptCode) {
        this.useCustomJavascriptCode = useCustomJavascriptCode;
    }

    public boolean isUseScheduler() {
        return useScheduler;
    }

    void setUseScheduler(boolean useScheduler) {
        this.useScheduler = useScheduler;
    }

    /**
     * There is no getter for this value, so outside this class it can be written but not read.
     */
    public void setSchedulerNumberOfProfiles(int schedulerNumberOfProfiles) {
        this.schedulerNumberOfProfiles = schedulerNumberOfProfiles;
    }

    public void setSchedulerNumberOfRulesPerProfile(int schedulerNumberOfRulesPerProfile) {
        this.schedulerNumberOfRulesPerProfile = schedulerNumberOfRulesPerProfile;
    }

    public void setUseSolarConditions(boolean useSolarConditions) {
        this.useSolarConditions = useSolarConditions;
    }

    @Override
    public String toString() {
        // Lists every field except licenseType, with appVersionCode first and the scheduler values
        // last.
        return "appVersionCode=" + appVersionCode + ", salesPartnerName=" + salesPartnerName + ", salesPartnerEmail=" + salesPartnerEmail + ", salesPartnerPhone=" + salesPartnerPhone +
                ", installationId=" + installationId + ", numberOfKnxConnections=" + numberOfKnxConnections + ", numberOfIrConnections=" + numberOfIrConnections +
                ", numberOfHttpConnections=" + numberOfHttpConnections + ", numberOfDmxConnections=" + numberOfDmxConnections +
                ", numberOfSonosConnections=" + numberOfSonosConnections + ", numberOfConnections=" + numberOfConnections +
                ", numberOfSceneControls=" + numberOfSceneControls + ", numberOfSipControls=" + numberOfSipControls +
                ", numberOfRgbControls=" + numberOfRgbControls + ", numberOfSqueezeBoxControls=" + numberOfSqueezeBoxControls +
                ", numberOfIpCameras=" + numberOfIpCameras + ", numberOfStandardControls=" + numberOfStandardControls +
                ", numberOfControls=" + numberOfControls + ", numberOfMultimediaButtons=" + numberOfMultimediaButtons +
                ", numberOfProfiles=" + numberOfProfiles + ", numberOfPinAreas=" + numberOfPinAreas +
                ", useLogoImage=" + useLogoImage + ", useHotelMode=" + useHotelMode + ", useRemote=" + useRemote +
                ", useCustomJavascriptCode=" + useCustomJavascriptCode + ", useScheduler=" + useScheduler +
                ", useSolarConditions=" + useSolarConditions + ", schedulerNumberOfProfiles=" + schedulerNumberOfProfiles +
                ", schedulerNumberOfRulesPerProfile=" + schedulerNumberOfRulesPerProfile;
    }


    /**
     * hashCode is not overridden alongside this method.
     */
    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test and returns false.
        if (!(obj instanceof License)) {
            return false;
        }
        License other = (License) obj;
        // appVersionCode, the sales partner fields and installationId are left out of the
        // comparison, so two licenses for different devices with the same type and limits are
        // equal. Every other field is compared, and licenseType is compared by identity, which
        // works for enum constants and for null.
        return (licenseType == other.licenseType) &&
                (numberOfKnxConnections == other.numberOfKnxConnections) &&
                (numberOfIrConnections == other.numberOfIrConnections) &&
                (numberOfHttpConnections == other.numberOfHttpConnections) &&
                (numberOfDmxConnections == other.numberOfDmxConnections) &&
                (numberOfSonosConnections == other.numberOfSonosConnections) &&
                (numberOfConnections == other.numberOfConnections) &&
                (numberOfSceneControls == other.numberOfSceneControls) &&
                (numberOfSipControls == other.numberOfSipControls) &&
                (numberOfRgbControls == other.numberOfRgbControls) &&
                (numberOfSqueezeBoxControls == other.numberOfSqueezeBoxControls) &&
                (numberOfIpCameras == other.numberOfIpCameras) &&
                (numberOfStandardControls == other.numberOfStandardControls) &&
                (numberOfControls == other.numberOfControls) &&
                (numberOfMultimediaButtons == other.numberOfMultimediaButtons) &&
                (numberOfProfiles == other.numberOfProfiles) &&
                (numberOfPinAreas == other.numberOfPinAreas) &&
                (useLogoImage == other.useLogoImage) &&
                (useHotelMode == other.useHotelMode) &&
                (useRemote == other.useRemote) &&
                (useScheduler == other.useScheduler) &&
                (useCustomJavascriptCode == other.useCustomJavascriptCode) &&
                (useSolarConditions == other.useSolarConditions) &&
                (schedulerNumberOfProfiles == other.schedulerNumberOfProfiles) &&
                (schedulerNumberOfRulesPerProfile == other.schedulerNumberOfRulesPerProfile);
    }

    public LicenseEdition getLicenseType() {
        return licenseType;
    }

    /**
     * Public, and used by getInstance to mark the default as BASIC and by LicenseReader with the
     * edition decoded from V3LicenseType.
     */
    public void setLicenseType(LicenseEdition licenseType) {
        this.licenseType = licenseType;
    }
}
