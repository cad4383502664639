/*
 * Holds what a schedule server reports about itself: identity, protocol level, profile list,
 * notification recipients, rule counts, an optional location and capability flags. One constructor
 * takes the values directly and derives the location capability from whether a location was given.
 * The other reads them from a keyed object and uses the "capabilities" entry, or all false when
 * that entry is missing. toJson writes the same keys back, and the supports* methods compare
 * protocolVersion against fixed levels. ProfileInfo holds one profile's per-language labels, id,
 * revision and active flag, with the same pair of constructor and toJson.
 */
package com.dalrovia.droidcontrol.schedule;

import com.dalrovia.droidcontrol.config.AppLocale;
import com.dalrovia.droidcontrol.config.Language;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.geo.GeoLocation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ScheduleServerInfo {

	private final List<NotificationRecipient> notificationRecipients;
	private final int protocolVersion;
	private final int ecoPilotVersionCode;
	private final String ecoPilotVersion;
	private final List<ProfileInfo> profiles;
	private final GeoLocation location;
	private final boolean hasLocationCapability;
	private final boolean hasInternetCapability;
	private final boolean hasEmailCapability;
	private final boolean hasSolarConditionsCapability;
	private final int currentRules;
	private final int maxRules;
	private final String name;
	private final String ecoPilotId;

	public ScheduleServerInfo(String ecoPilotId, String name, int protocolVersion, int ecoPilotVersionCode,
	                          String ecoPilotVersion,
	                          List<ProfileInfo> profiles, List<NotificationRecipient> notificationRecipients,
	                          int currentRules, int maxRules, GeoLocation location, boolean hasInternetCapability,
	                          boolean hasEmailCapability, boolean hasSolarConditionsCapability) {
		super();
		this.ecoPilotId = ecoPilotId;
		this.name = name;
		this.protocolVersion = protocolVersion;
		this.ecoPilotVersionCode = ecoPilotVersionCode;
		this.ecoPilotVersion = ecoPilotVersion;
		this.profiles = profiles;
		this.notificationRecipients = notificationRecipients;
		this.currentRules = currentRules;
		this.maxRules = maxRules;
		this.location = location;
		// In this constructor the location capability is simply whether a location was passed in;
		// the other constructor takes it from the "capabilities" entry instead.
		this.hasLocationCapability = location != null;

		this.hasInternetCapability = hasInternetCapability;
		this.hasEmailCapability = hasEmailCapability;
		this.hasSolarConditionsCapability = hasSolarConditionsCapability;
	}

	public ScheduleServerInfo(org.b.d json) {
		super();

		this.ecoPilotId = json.k("ecoPilotId");
		this.name = json.k("name");
		this.protocolVersion = json.h("protocolVersion");
		this.ecoPilotVersionCode = json.b("ecoPilotVersionCode", -1);
		this.ecoPilotVersion = json.a("ecoPilotVersion", "< 1.3.0");

		// Each element of the "profiles" array becomes one ProfileInfo, in array order.
		this.profiles = new ArrayList<>();
		final org.b.b profilesJson = json.m("profiles");
		for (int i = 0; i < profilesJson.a(); i++) {
			org.b.d profileVersionJson = profilesJson.e(i);
			this.profiles.add(new ProfileInfo(profileVersionJson));
		}

		// the recipients list is optional
		this.notificationRecipients = new ArrayList<>();
		final org.b.b notificationRecipientsJson = json.n("notificationRecipients");
		if (notificationRecipientsJson != null) {
			for (int i = 0; i < notificationRecipientsJson.a(); i++) {
				NotificationRecipient recipient = NotificationRecipient.fromJson(notificationRecipientsJson.e(i));
				this.notificationRecipients.add(recipient);
			}
		}

		this.currentRules = json.i("currentRules");
		this.maxRules = json.i("maxRules");

		// Without a "location" entry, location is null and toJson leaves the key out.
		org.b.d locationJson = json.p("location");
		if (locationJson != null) {
			this.location = new GeoLocation(locationJson.g("latitude"), locationJson.g("longitude"));
		} else {
			this.location = null;
		}

		org.b.d capabilitiesJson = json.p("capabilities");
		// A missing "capabilities" entry sets all four flags to false, even when a location was
		// read above.
		if (capabilitiesJson != null) {
			this.hasLocationCapability = capabilitiesJson.f("location");
			this.hasInternetCapability = capabilitiesJson.f("internet");
			this.hasEmailCapability = capabilitiesJson.f("email");
			this.hasSolarConditionsCapability = capabilitiesJson.f("solarConditions");
		} else {
			this.hasLocationCapability = false;
			this.hasInternetCapability = false;
			this.hasEmailCapability = false;
			this.hasSolarConditionsCapability = false;
		}
	}

	public org.b.d toJson() {
		org.b.d json = new org.b.d();

		json.a("ecoPilotId", (Object) ecoPilotId);
		json.a("name", (Object) name);
		json.a("protocolVersion", protocolVersion);
		json.a("ecoPilotVersionCode", ecoPilotVersionCode);
		json.a("ecoPilotVersion", (Object) ecoPilotVersion);
		json.a("currentRules", currentRules);
		json.a("maxRules", maxRules);

		org.b.b array = new org.b.b();
		for (ProfileInfo profileInfo : profiles) {
			array.a(profileInfo.toJson());
		}
		json.a("profiles", array);

		array = new org.b.b();
		for (NotificationRecipient recipient : notificationRecipients) {
			array.a(recipient.toJson());
		}
		// The recipients array is always written, empty if there are none, so a round trip through
		// the reading constructor gives an empty list again.
		json.a("notificationRecipients", array);

		if (location != null) {
			org.b.d locationJson = new org.b.d();
			locationJson.a("latitude", location.getLatitude());
			locationJson.a("longitude", location.getLongitude());
			json.a("location", locationJson);
		}

		org.b.d capabilitiesJson = new org.b.d();
		// The location flag is written from the stored field, not from whether location is null,
		// so the two can differ after a round trip.
		capabilitiesJson.a("location", hasLocationCapability);
		capabilitiesJson.a("internet", hasInternetCapability);
		capabilitiesJson.a("email", hasEmailCapability);
		capabilitiesJson.a("solarConditions", hasSolarConditionsCapability);
		json.a("capabilities", capabilitiesJson);

		return json;
	}

	public String getEcoPilotId() {
		return ecoPilotId;
	}

	public String getName() {
		return name;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public int getEcoPilotVersionCode() {
		return ecoPilotVersionCode;
	}

	public String getEcoPilotVersion() {
		return ecoPilotVersion;
	}

	public List<ProfileInfo> getProfiles() {
		return profiles;
	}

	public List<NotificationRecipient> getNotificationRecipients() {
		return notificationRecipients;
	}

	public int getCurrentRules() {
		return currentRules;
	}

	public int getMaxRules() {
		return maxRules;
	}

	public GeoLocation getLocation() {
		return location;
	}

	public boolean hasLocationCapability() {
		return hasLocationCapability;
	}

	public boolean hasInternetCapability() {
		return hasInternetCapability;
	}

	public boolean hasEmailCapability() {
		return hasEmailCapability;
	}

	/**
	 * These checks compare protocolVersion only; for example, version 6 passes supportsV5 and
	 * supportsV6 but fails supportsV7.
	 */
	public boolean supportsV5() {
		return protocolVersion >= 5;
	}

	public boolean supportsSolarConditions() {
		// All three must hold: the solar flag, protocol 5 or later and the location capability.
		return hasSolarConditionsCapability && protocolVersion >= 5 && hasLocationCapability;
	}

	public boolean supportsV6() {
		return protocolVersion >= 6;
	}

	public boolean supportsV7() {
		return protocolVersion >= 7;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Only name, id, protocol version, location and the profiles go into this text; each
		// profile is followed by a newline.
		sb.append(String.format(Locale.ENGLISH,
				"EcoPilot name: %s\nId: %s\nProtocol version: %s\nLocation: %s\nProfiles: ", name, ecoPilotId,
				protocolVersion, location));
		for (ProfileInfo profileInfo : profiles) {
			sb.append(profileInfo.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	public static final class ProfileInfo {
		public ProfileInfo(LocalizedString localizedLabels, String profileId, int revision, boolean active) {
			super();
			this.localizedLabels = localizedLabels;
			this.profileId = profileId;
			this.revision = revision;
			this.active = active;
		}

		public ProfileInfo(org.b.d json) {
			super();

			org.b.d labelsJson = json.o("label");

			// Each key of the "label" entry is a language code; a code that Language.fromCode does
			// not know throws IllegalStateException and aborts the whole parse.
			Iterator<String> langStrings = labelsJson.b();
			while (langStrings.hasNext()) {
				String langString = langStrings.next();

				Language language = Language.fromCode(langString);
				if (language == null) {
					throw new IllegalStateException("no such language: " + langString);
				}
				String label = labelsJson.k(langString);

				// The first label creates the LocalizedString and later ones are added to it,
				// which is why this field is not final.
				if (this.localizedLabels == null) {
					this.localizedLabels = new LocalizedString(language, label, AppLocale.getInstance());
				} else {
					this.localizedLabels.putValue(language, label);
				}
			}

			this.profileId = json.k("profileId");
			this.revision = json.h("revision");
			this.active = json.e("active");
		}

		public org.b.d toJson() {
			org.b.d json = new org.b.d();

			org.b.d labelJson = new org.b.d();
			// Writes one key per language code, giving back the shape the reading constructor
			// expects under "label".
			for (Map.Entry<Language, String> entry : localizedLabels) {
				labelJson.a(entry.getKey().getCode(), (Object) entry.getValue());
			}
			json.a("label", labelJson);

			json.a("profileId", (Object) profileId);
			json.a("revision", revision);
			json.a("active", active);

			return json;
		}

		public LocalizedString getLabels() {
			return localizedLabels;
		}

		public String getProfileId() {
			return profileId;
		}

		public int getRevision() {
			return revision;
		}

		private LocalizedString localizedLabels;
		private final String profileId;
		private final int revision;
		private final boolean active;

		@Override
		public String toString() {
			// Uses the labels' default value as the first line.
			return String.format(Locale.ENGLISH, "%s\nId: %s\nRevision: %d\nActive: %b",
					localizedLabels.getDefaultValue(), profileId, revision, active);
		}
	}

}
