/*
 * Identifies a profile by name and resolves it to a directory, by default a subfolder of the app's
 * private "profiles" directory. Profile entries are read by paths relative to that directory. A
 * profile counts as installed only when the directory holds a "profile.a3p" file. Equality,
 * hashing and parceling use the name alone, so an instance rebuilt from a parcel always points
 * back into the profiles directory.
 */
package com.dalrovia.droidcontrol.resources;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.config.Keywords;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a readable profile.
 */
public class ProfileUri implements Parcelable {
    private static final Logger log = LoggerFactory.getLogger("ProfileUri");

    /**
     * Shared empty result that lets listEntries avoid returning null.
     */
    private static final String[] NO_FILES = new String[0];
    private final String name;
    private final File directory;

    /**
     * Lists all installed profiles.
     *
     * @return the installed profiles
     */
    public static ArrayList<ProfileUri> listInstalled() {
        ArrayList<ProfileUri> profiles = new ArrayList<ProfileUri>();
        // Android's getDir creates this directory if it does not exist yet.
        File dir = AppContext.getContext().getDir("profiles", Context.MODE_PRIVATE);
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, which is treated here as no profiles at all.
        if (files == null) {
            files = new File[0];
        }
        // listFiles has no order of its own; sorted, the listing is the same on every device.
        Arrays.sort(files);
        for (File file : files) {
            ProfileUri uri = new ProfileUri(file.getName());
            // Folders or files without "profile.a3p" are left out of the list.
            if (uri.exists()) {
                profiles.add(uri);
            }
        }
        log.debug("Installed profiles: {}", profiles);
        return profiles;
    }

    public static ProfileUri fromFile(File file) {
        // Only the file name is kept, so a file outside the profiles directory still resolves to a
        // folder inside it.
        return new ProfileUri(file.getName());
    }

    public static ProfileUri withDirectory(String name, File directory) {
        // The only factory that keeps a caller-supplied directory.
        return new ProfileUri(name, directory);
    }

    public static File profileDirectory(String name) {
        File profileDir = AppContext.getContext().getDir("profiles", Context.MODE_PRIVATE);
        return new File(profileDir, name);
    }

    public static ProfileUri fromName(String name) {
        return create(name);
    }

    private static ProfileUri create(String name) {
        return new ProfileUri(name);
    }

    private ProfileUri(String name) {
        this.name = name;
        File profileDir = AppContext.getContext().getDir("profiles", Context.MODE_PRIVATE);
        this.directory = new File(profileDir, name);
    }

    private ProfileUri(String name, File directory) {
        this.name = name;
        this.directory = directory;
    }

    private boolean isInstalled() {
        return directory.isDirectory() && new File(directory, "profile.a3p").isFile();
    }

    String[] listEntries(String path) {
        File f = new File(directory, path);
        String[] entries = f.list();
        // A missing folder or a plain file makes list() return null, so callers get an empty array
        // instead.
        return entries == null ? NO_FILES : entries;
    }

    public InputStream openEntry(String relativePath) throws FileNotFoundException {
        // Throws FileNotFoundException when the entry is missing; ProfileResources uses this both
        // to detect missing resources and to fall back to scanning.
        return new FileInputStream(new File(directory, relativePath));
    }

    public File getBundleFile() {
        // Resolves under this profile's directory.
        return new File(directory, "profile.a3p");
    }

    public boolean exists() {
        boolean exists = isInstalled();
        log.trace("exists({}): {}", toString(), exists);
        return exists;
    }

    public boolean isBuiltIn() {
        String[] names = Keywords.BUILT_IN_PROFILES;
        return Arrays.asList(names).contains(name);
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return name;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances with the same name but different directories compare equal.
        return (obj instanceof ProfileUri) && ((ProfileUri) obj).name.equals(name);
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the name is written, so a custom directory is lost when the instance is parceled.
        parcel.writeString(name);
    }

    public static final Creator<ProfileUri> CREATOR = new Creator<ProfileUri>() {
        @Override
        public ProfileUri createFromParcel(Parcel parcel) {
            return readProfile(parcel);
        }

        @Override
        public ProfileUri[] newArray(int size) {
            return newProfileArray(size);
        }

        public ProfileUri readProfile(Parcel parcel) {
            // Rebuilds through create, which resolves the name against the profiles directory.
            return ProfileUri.create(parcel.readString());
        }

        public ProfileUri[] newProfileArray(int size) {
            return new ProfileUri[size];
        }
    };
}
