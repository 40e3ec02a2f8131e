package com.jalvetix.melvarel;

import com.jalvetix.jalvetix.melvarel.MelvarelCtrl;
import com.melvarel.sdk.SMSettings;

/**
 * The one MelvarelCtrl the app uses (MelvarelCtrl.getInstance creates it). It fills the Melvarel
 * account and endpoint into the settings. The values are placeholders, one set for debug builds
 * and one for release builds; the real account's values go here.
 */
public class MelvarelController extends MelvarelCtrl {

    public MelvarelController() {
    }

    @Override
    protected void setUpDebug(SMSettings settings) {
        settings.WebServiceUrl = "placeholder-melvarel-web-service-url-debug";
        settings.CompanyCode = "placeholder-melvarel-company-code-debug";
        settings.ApplicationSecret = "placeholder-melvarel-application-secret-debug";
        settings.GCMSenderId = "placeholder-gcm-sender-id-debug";
    }

    @Override
    protected void setUpRelease(SMSettings settings) {
        settings.WebServiceUrl = "placeholder-melvarel-web-service-url-release";
        settings.CompanyCode = "placeholder-melvarel-company-code-release";
        settings.ApplicationSecret = "placeholder-melvarel-application-secret-release";
        settings.GCMSenderId = "placeholder-gcm-sender-id-release";
    }
}
