/*
 * Carries the outcome of a profile import. A success holds the imported profile's URI and a
 * message; a failure holds only an ImportError, which maps to a string resource for display.
 */
package com.dalrovia.droidcontrol;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.resources.ProfileUri;

public class ProfileImportResult {
    private final ProfileUri profileUri;
    private final String message;
    private final ImportError error;

    ProfileImportResult(ProfileUri profileUri, String message) {
        this.profileUri = profileUri;
        this.message = message;
        this.error = null;
    }

    ProfileImportResult(ImportError error) {
        this.profileUri = null;
        this.message = null;
        this.error = error;
    }

    /**
     * Success is defined only by the absence of an error, so on failure the URI and message are
     * null.
     */
    public boolean isSuccess() {
        return error == null;
    }

    public ProfileUri getProfileUri() {
        return profileUri;
    }

    public String getMessage() {
        return message;
    }

    public ImportError getError() {
        return error;
    }

    public int getErrorCode() {
        // Zero stands for success; a failure returns its error's string resource id.
        return error == null ? 0 : error.getMessageResId();
    }

    /**
     * Each constant is bound to the string resource shown to the user for that import failure.
     */
    public enum ImportError {
        INVALID_PROFILE_DATA(R.string.error_importing_profile_invalid_profile_data),
        UNSUPPORTED_PROFILE_VERSION(R.string.error_importing_profile_unsupported_profile_version),
        NUMBER_PROFILES_EXCEEDED(R.string.error_importing_profile_number_profiles_exceeded),
        NOT_LICENSE_CONFORM(R.string.error_importing_profile_not_license_conform),
        PROFILE_EMPTY(R.string.error_importing_profile_profile_empty),
        IO_ERROR(R.string.error_importing_profile_io_error);

        private final int messageResId;

        ImportError(int messageResId) {
            this.messageResId = messageResId;
        }

        public int getMessageResId() {
            return messageResId;
        }
    }
}
