/*
 * Registers the device with Google Cloud Messaging, turns the registration id into an SNS platform
 * endpoint, and wraps the endpoint ARN in a PushRecipient that getRegistration returns. All of
 * this runs in the constructor. A token already stored in AppSettings is reused, and registration
 * runs only when none is stored; its result is then saved. An unsupported device, missing Play
 * services or a failed registration leave the registration null, so callers must handle a null
 * recipient.
 */
package com.dalrovia.droidcontrol.schedule.notification;

import android.app.Activity;
import android.os.Build;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.license.LicenseManager;
import com.dalrovia.droidcontrol.schedule.PushRecipient;
import com.dalrovia.util.DeviceUtil;
import com.google.android.gms.b.GoogleCloudMessaging;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kommuniziert mit SNS zum Speichern eines PushRecipient.
 */
public class PushNotificationClient {
    private static final Logger LOG = LoggerFactory.getLogger(PushNotificationClient.class.getSimpleName());

    /**
     * Used for the Play services check and to post its error dialog on the UI thread.
     */
    private final Activity activity;
    private final AmazonSNSClient snsClient;
    /**
     * Null whenever the constructor returns early; it is set once and never changed.
     */
    private final PushRecipient registration;

    public PushNotificationClient(Activity activity) {
        this.activity = activity;
        // Returning here leaves both the SNS client and the registration null.
        if(!isSupportedDevice()) {
            snsClient = null;
            registration = null;
            return;
        }

        // The credentials are built from two values supplied by LicenseManager. The client is
        // pointed at the AppSettings endpoint before any request is sent.
        final BasicAWSCredentials credentials = new BasicAWSCredentials(LicenseManager.getSecretOne(), LicenseManager.getSecretTwo());
        snsClient = new AmazonSNSClient(credentials);
        snsClient.setEndpoint(AppSettings.getSnsEndpoint());

        String endpointArn = AppSettings.getPushNotificationToken();
        // A saved endpoint ARN skips GCM and SNS entirely, so network registration repeats only
        // until one attempt succeeds.
        if(endpointArn == null) {
            endpointArn = registerForPush();
            if(endpointArn == null) {
                registration = null;
                return;
            }
            // This is saved only when registration produced an ARN, so after a failure the next
            // instance tries again.
            AppSettings.setPushNotificationToken(endpointArn);
        }

        registration = new PushRecipient(DeviceUtil.getDeviceName(), PushRecipient.DeviceType.ANDROID, endpointArn);
    }

    /**
     * Any device whose manufacturer string matches this value, ignoring case, is treated as
     * unsupported.
     */
    private boolean isSupportedDevice() {
        //Pushes funktionieren derzeit nur mit Google
        return !Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    /**
     * Returns null when Play services are unavailable or when GCM registration or endpoint
     * creation throws. Otherwise it returns the ARN from createEndpoint.
     */
    private String registerForPush() {
        if(!checkPlayServices()) {
            return null;
        }

        String endpointArn = null;
        //obtain instance of gcm client
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(AppContext.getContext());

        try {
            //Sender ID from GCM
            String regId = gcm.register("YOUR_GCM_SENDER_ID");
            endpointArn = createEndpoint(PushNotifier.PushPlatform.GCM, regId, "arn:aws:sns:eu-west-1:000000000000:app/GCM/YOUR_PLATFORM_APPLICATION");

            LOG.trace("Successfully registered for push notifications. EndpointARN: {}", endpointArn);
        } catch (IOException | AmazonClientException ex) {
            LOG.error("Error in push registration.", ex);
        }
        return endpointArn;
    }

    /**
     * Any status other than success returns false. A user-recoverable status also shows the Play
     * services error dialog, posted through runOnUiThread so this check can be called from another
     * thread.
     */
    private boolean checkPlayServices() {
        final int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // 0: Google Play services available
        if (playServicesStatus != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(playServicesStatus)) {
                // If the user can resolve the error, show the error dialog
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GooglePlayServicesUtil.getErrorDialog(playServicesStatus, activity, 6274).show();
                    }
                });
            } else {
                // If any other error occurred
                LOG.info("Device doesn't support Google Play Services.");
            }
            return false;
        }
        return true;
    }

    public PushRecipient getRegistration() {
        return registration;
    }

    /**
     * Builds an SNS CreatePlatformEndpoint request from the token and the platform application
     * ARN, and returns the endpoint ARN from the response. For BAIDU the token must have the form
     * channel|user. For example, "c1|u7" becomes token "c1" with attributes UserId=u7 and
     * ChannelId=c1.
     */
    private String createEndpoint(final PushNotifier.PushPlatform platform, String applicationToken, String arn) {
        // a token containing "/" is returned unchanged
        String endpointArn = applicationToken;
        if (!applicationToken.contains("/")) {
            final CreatePlatformEndpointRequest platformEndpointRequest = new CreatePlatformEndpointRequest();
            if (platform == PushNotifier.PushPlatform.BAIDU) {
                String channelId = applicationToken.split("\\|")[0];
                String userId = applicationToken.split("\\|")[1];
                applicationToken = channelId;
                Map<String, String> attributes = new HashMap<>();
                attributes.put("UserId", userId);
                attributes.put("ChannelId", applicationToken);
                platformEndpointRequest.setAttributes(attributes);
            }
            platformEndpointRequest.setToken(applicationToken);
            platformEndpointRequest.setPlatformApplicationArn(arn);
            // With no SNS client, no request is sent and null is returned, even though the request
            // has already been built.
            if(snsClient == null) return null;
            LOG.trace("Creating platform endpoint.\nARN: {}\nToken: {}", arn, applicationToken);
            final CreatePlatformEndpointResult createPlatformEndpointResult = snsClient.createPlatformEndpoint(platformEndpointRequest);
            LOG.info("Created platform endpoint: {}", createPlatformEndpointResult);
            // The ARN in the service's response replaces the token as the method's result.
            endpointArn = createPlatformEndpointResult.getEndpointArn();
        }
        return endpointArn;
    }
}
