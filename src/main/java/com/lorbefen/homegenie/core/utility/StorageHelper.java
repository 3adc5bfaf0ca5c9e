/*
 * Saves and restores the app's settings, modules, groups and programs with Java object
 * serialization, each in its own file in app-private storage. Each save reports success as a
 * boolean. Each load falls back to an empty or freshly built object when the file is missing or
 * cannot be read, so callers never get an exception. downloadPrograms and backupConfiguration also
 * copy the data to the public Downloads folder under a name that does not yet exist, then register
 * the copy with DownloadManager.
 */
package com.lorbefen.homegenie.core.utility;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenie.core.data.SerializableSettings;
import com.lorbefen.homegenie.core.data.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class StorageHelper
{
    /**
     * Part of every file name, so changing it makes the loaders look for new files and return
     * empty defaults until something is saved again.
     */
    private static final String VERSION = "v2";
    private static final String SETTINGS_FILE_NAME = "settings."+VERSION+".bin";
    private static final String MODULES_FILE_NAME = "modules."+VERSION+".bin";
    private static final String GROUPS_FILE_NAME = "groups."+VERSION+".bin";
    private static final String PROGRAMS_FILE_NAME = "programs."+VERSION+".bin";

    public static boolean saveSettings(Context context, Settings settings)
    {
        return saveObject(context, SETTINGS_FILE_NAME, settings);
    }

    public static Settings loadSettings(Context context)
    {
        Settings settings = new Settings();
        // Any failure, such as a missing file or a stored class that no longer deserializes,
        // leaves the new default Settings in place.
        try (ObjectInputStream objectStream = new ObjectInputStream(context.openFileInput(SETTINGS_FILE_NAME))) {
            settings = (Settings) objectStream.readObject();
        } catch (Exception e) {
        }
        return settings;
    }

    public static boolean saveModules(Context context, ArrayList<Module> modules)
    {
        return saveObject(context, MODULES_FILE_NAME, modules);
    }

    public static ArrayList<Module> loadModules(Context context)
    {
        ArrayList<Module> modules = new ArrayList<Module>();
        try (ObjectInputStream objectStream = new ObjectInputStream(context.openFileInput(MODULES_FILE_NAME))) {
            // The cast is unchecked on the element type; a stored object that is not an ArrayList
            // fails the cast, and the empty list is returned.
            modules = (ArrayList<Module>) objectStream.readObject();
        } catch (Exception e) {
        }
        return modules;
    }

    public static boolean savePrograms(Context context, ArrayList<ProgramScript> programs)
    {
        return saveObject(context, PROGRAMS_FILE_NAME, programs);
    }

    public static ArrayList<ProgramScript> loadPrograms(Context context)
    {
        ArrayList<ProgramScript> programs = new ArrayList<ProgramScript>();
        try (ObjectInputStream objectStream = new ObjectInputStream(context.openFileInput(PROGRAMS_FILE_NAME))) {
            programs = (ArrayList<ProgramScript>) objectStream.readObject();
        } catch (Exception e) {
        }

        return programs;
    }

    public static boolean saveGroups(Context context, ArrayList<Group> groups)
    {
        return saveObject(context, GROUPS_FILE_NAME, groups);
    }

    public static ArrayList<Group> loadGroups(Context context)
    {
        ArrayList<Group> groups = new ArrayList<Group>();
        try (ObjectInputStream objectStream = new ObjectInputStream(context.openFileInput(GROUPS_FILE_NAME))) {
            groups = (ArrayList<Group>) objectStream.readObject();
        } catch (Exception e) {
        }
        return groups;
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name, and any exception while opening or
     * writing makes the result false. Try-with-resources closes the stream.
     */
    public static boolean saveObject(Context context, String fileName, Object object)
    {
        boolean success = true;
        try (ObjectOutputStream objectStream = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            objectStream.writeObject(object);
            objectStream.flush();
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Returns the stored object when it can be read, a new instance from the class's no-argument
     * constructor when only the read fails, and null when that constructor cannot be used.
     */
    public static <T> T loadObject(Context context, String fileName, Class<T> objectClass)
    {
        Object object = null;
        try {
            object = objectClass.newInstance();
            try (ObjectInputStream objectStream = new ObjectInputStream(context.openFileInput(fileName))) {
                object = objectStream.readObject();
            }
        } catch (Exception e) {
        }
        return (T) object;
    }

    /**
     * Reads the named file from app-private storage, not from Downloads, and expects a Settings
     * object; on any failure a fresh Settings is returned.
     */
    public static Settings loadBackup(Context context, String backupFile)
    {
        Settings settings = new Settings();
        try (ObjectInputStream objectStream = new ObjectInputStream(context.openFileInput(backupFile))) {
            settings = (Settings) objectStream.readObject();
        } catch (Exception e) {
        }
        return settings;
    }

    public static void downloadPrograms(Context context)
    {
        // Save programs first
        ArrayList<ProgramScript> programs = HomeGenieManager.getInstance().getPrograms();
        savePrograms(context, programs);
        // Save backup to downloads folder
        File externalRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String suffix = "";
        File sourceFile = context.getFileStreamPath(PROGRAMS_FILE_NAME);
        File destinationFile = new File(externalRoot, "homegenie_programs.bin");
        // The first pass rebuilds the base name, so names run base, base(1), base(2) and so on. If
        // homegenie_programs.bin and homegenie_programs(1).bin both exist, the copy goes to
        // homegenie_programs(2).bin.
        for (int u = 0; destinationFile.exists(); u++) {
            destinationFile = new File(externalRoot, "homegenie_programs"+suffix+".bin");
            suffix = String.format(Locale.US, "(%d)", u + 1);
        }
        try {
            copy(sourceFile, destinationFile);
        } catch (IOException e) {
            // a failed copy is not registered as a download
            return;
        }

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager != null) {
            // Registers the file as a completed, media-scannable download with a visible
            // notification, using the file name as both title and description.
            manager.addCompletedDownload(
                    destinationFile.getName(),
                    destinationFile.getName(),
                    true,
                    "application/homegenie",
                    destinationFile.getAbsolutePath(),
                    destinationFile.length(),
                    true
            );
        }
    }

    public static boolean backupConfiguration(Context context)
    {
        HomeGenieManager homegenie = HomeGenieManager.getInstance();
        // The four collections are bundled into one SerializableSettings under fixed keys, so a
        // single object holds the whole configuration.
        SerializableSettings config = new SerializableSettings();
        config.set("settings", homegenie.getSettings());
        config.set("modules", homegenie.getModules());
        config.set("groups", homegenie.getGroups());
        config.set("programs", homegenie.getPrograms());
        // Save backup to app folder
        String backupFileName = "homegenie_backup.bin";
        // The result of this app-folder save does not affect the return value; only the Downloads
        // copy and its registration do.
        saveObject(context, backupFileName, config);
        // Save backup to downloads folder
        File externalRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String suffix = "";
        File backup = new File(externalRoot, backupFileName);
        for (int u = 0; backup.exists(); u++) {
            backup = new File(externalRoot, "homegenie_backup"+suffix+".bin");
            suffix = String.format(Locale.US, "(%d)", u+1);
        }

        boolean backupSuccess = true;
        // Serializing into memory first means the file is opened only after the whole object has
        // serialized without error.
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        try {
            ObjectOutput objectStream = new ObjectOutputStream(bStream);
            objectStream.writeObject(config);
            objectStream.flush();
            byte[] configData = bStream.toByteArray();
            // write bytes to file
            try (FileOutputStream fos = new FileOutputStream(backup)) {
                fos.write(configData);
                fos.flush();
            }
        } catch (Exception e) {
            backupSuccess = false;
        } finally {
            try {
                bStream.close();
            } catch (IOException ignored) {
            }
        }

        // Returns true only when the bytes were written and DownloadManager was available to
        // register them.
        if (backupSuccess) {
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager != null) {
                manager.addCompletedDownload(
                        backup.getName(),
                        backup.getName(),
                        true,
                        "application/homegenie",
                        backup.getAbsolutePath(),
                        backup.length(),
                        true
                );
            } else {
                backupSuccess = false;
            }
        }
        return backupSuccess;
    }

    /**
     * Copies in 1 KB chunks until read reports end of stream, overwriting dst if it exists. The
     * nested finally blocks close the output and then the input even when a read or write throws.
     */
    public static void copy(File src, File dst) throws IOException
    {
        FileInputStream inStream = new FileInputStream(src);
        try {
            FileOutputStream outStream = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = inStream.read(buf)) > 0) {
                    outStream.write(buf, 0, len);
                }
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }
}
