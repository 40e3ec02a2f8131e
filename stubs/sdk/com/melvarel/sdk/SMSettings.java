// Stand-in for com.melvarel.sdk.SMSettings of the Melvarel push and in-app messages SDK: the
// settings given to SMManager.start. The app's MelvarelController fills the account and endpoint
// fields; MelvarelCtrl sets the refresh, cache and display fields.
package com.melvarel.sdk;

public class SMSettings {

    /** Address of the Melvarel web service. */
    public String WebServiceUrl;
    /** The company's account code at Melvarel. */
    public String CompanyCode;
    /** The application's secret key at Melvarel. */
    public String ApplicationSecret;
    /** The GCM sender id the device registers for pushes with. */
    public String GCMSenderId;

    public SMInAppRefreshType InAppMessageRefreshType;
    public SMInAppRefreshType InAppContentRefreshType;
    public SMClearCache ClearCacheIntervalValue;
    public SMRemoteMessageDisplayType RemoteMessageDisplayType;
}
