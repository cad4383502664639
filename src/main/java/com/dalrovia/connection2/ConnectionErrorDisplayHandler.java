package com.dalrovia.connection2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalrovia.app.AppContext;
import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.DeviceControl;
import com.dalrovia.droidcontrol.config.KnxAddress;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows connection states and address warnings in a banner container. Failed read and write
 * entries are collected until the user closes the details dialog or clear() is called.
 */
public class ConnectionErrorDisplayHandler implements ConnectionErrorHandler {
    private static final Logger LOG = LoggerFactory.getLogger("ConnectionErrorDisplayHandler");
    private final Activity activity;
    private final ViewGroup container;
    private final TextView messageView;
    private final ArrayList<TimedConfigEntry> unreadableAddresses = new ArrayList<>();
    private final ArrayList<TimedConfigEntry> unwritableAddresses = new ArrayList<>();
    private boolean enabled;
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    public ConnectionErrorDisplayHandler(Activity activity, ViewGroup container) {
        LOG.trace("Creating ConnectionErrorDisplayHandler {} for activity {}", this, activity);
        this.activity = activity;
        this.container = container;
        // The container's first child must be a TextView, or this cast throws ClassCastException.
        messageView = (TextView) container.getChildAt(0);
        enabled = true;
    }

    @Override
    public void hide() {
        // Posted to the UI thread, so hide() may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void showState(ConnectionState state) {
        // Once clear() has run, nothing is shown again; no method sets enabled back to true.
        if (enabled) {
            final int messageId;
            switch (state) {
                case CONNECTING:
                    messageId = R.string.connecting;
                    break;
                case DISCONNECTED:
                    messageId = R.string.connection_error;
                    break;
                case FAILED_TEMPORARILY:
                    // no message is shown when connection failed temporarily
                    return;
                case NO_MORE_CONNECTIONS:
                    messageId = R.string.connection_error_no_more_connections;
                    break;
                case NO_NETWORK:
                    messageId = R.string.connection_error_no_network;
                    break;
                // CONNECTED reaches this branch and throws, so a connected state has to be
                // signalled through hide() instead.
                default:
                    throw new IllegalStateException();
            }
            // The string is resolved on the calling thread; the posted runnable only updates
            // views.
            final String message = activity.getString(messageId);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    container.setBackgroundColor(ContextCompat.getColor(AppContext.getContext(), R.color.connection_error));
                    messageView.setText(message);
                    // Removes the details listener a previous warning installed, so tapping a
                    // state message opens no dialog.
                    messageView.setOnClickListener(null);
                    container.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Entries accumulate with timestamps and duplicates are kept. Only the dialog's close button
     * or clear() empties the lists.
     */
    @Override
    public void showWarning(DeviceControl readConfigEntry, DeviceControl writeConfigEntry) {
        if (enabled) {
            if (readConfigEntry != null) {
                unreadableAddresses.add(new TimedConfigEntry(System.currentTimeMillis(), readConfigEntry));
            }
            if (writeConfigEntry != null) {
                unwritableAddresses.add(new TimedConfigEntry(System.currentTimeMillis(), writeConfigEntry));
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    container.setBackgroundColor(ContextCompat.getColor(AppContext.getContext(), R.color.connection_warning));
                    messageView.setText(R.string.connection_warning_message);
                    container.setVisibility(View.VISIBLE);
                    // Tapping the warning opens a dialog listing every collected entry.
                    messageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDetails();
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds the details text. Only KnxAddress entries get their address in parentheses followed
     * by a line break.
     */
    private void showDetails() {
        StringBuilder messageBuilder = new StringBuilder();
        if (!unreadableAddresses.isEmpty()) {
            messageBuilder.append(activity.getString(R.string.dialog_message_some_addresses_could_not_be_read));
            for (TimedConfigEntry configEntry : unreadableAddresses) {
                messageBuilder.append("- ").append(timeFormat.format(new Date(configEntry.getTimestamp()))).append(": ");
                DeviceControl config = configEntry.getConfig();
                messageBuilder.append(config.getName());
                if (config instanceof KnxAddress) {
                    messageBuilder.append(" (").append(((KnxAddress) config).getReadAddress()).append(")\n");
                }
            }
        }
        if (!unwritableAddresses.isEmpty()) {
            messageBuilder.append(activity.getString(R.string.dialog_message_some_addresses_could_not_be_written));
            for (TimedConfigEntry configEntry : unwritableAddresses) {
                messageBuilder.append("- ").append(timeFormat.format(new Date(configEntry.getTimestamp()))).append(": ");
                DeviceControl config = configEntry.getConfig();
                messageBuilder.append(config.getName());
                if (config instanceof KnxAddress) {
                    messageBuilder.append(" (").append(((KnxAddress) config).getWriteAddress()).append(")\n");
                }
            }
        }
        messageBuilder.append(activity.getString(R.string.dialog_message_check_configuration));
        showDialog(activity, activity.getString(R.string.dialog_title_unreadable_addresses), messageBuilder.toString());
    }


    private void showDialog(final Activity activity, String title, String message) {
        // The AppCompat light theme is applied through a wrapper, so the dialog is styled
        // regardless of the activity's theme.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light));

        final AlertDialog closeDialog = alertDialogBuilder.create();
        closeDialog.setTitle(title);
        closeDialog.setMessage(message);
        // Not cancelable, so only the neutral button closes it; that button also drops all
        // collected entries and hides the banner.
        closeDialog.setCancelable(false);
        closeDialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.close_and_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unreadableAddresses.clear();
                unwritableAddresses.clear();
                hide();
            }
        });

        // The icon is set in onShow because AlertDialog creates its buttons only when the dialog
        // is shown.
        closeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button neutralButton = closeDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButton.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(android.R.drawable.ic_menu_delete), null, null, null);
            }
        });


        // Skips showing a dialog for an activity that is already finishing.
        if (!activity.isFinishing()) {
            closeDialog.show();
        }
    }

    /**
     * Permanently disables this handler and drops collected entries, but leaves the banner's
     * current visibility unchanged.
     */
    public void clear() {
        enabled = false;
        unreadableAddresses.clear();
        unwritableAddresses.clear();
    }

    /**
     * Pairs a failed entry with the time it was reported, in milliseconds since the epoch.
     */
    public class TimedConfigEntry {
        private final long timestamp;
        private final DeviceControl config;

        public TimedConfigEntry(long timestamp, DeviceControl config) {

            this.timestamp = timestamp;
            this.config = config;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public DeviceControl getConfig() {
            return config;
        }
    }
}
