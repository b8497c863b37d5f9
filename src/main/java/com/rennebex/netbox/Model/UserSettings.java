/*
 * Keeps all user settings in one lazily loaded instance, stored as a Java-serialized file under
 * the app's external files directory. getInstance reads the file once, accepting only classes
 * whose names pass isSettingsClass. It falls back to a fresh instance when the file is missing,
 * unreadable or rejected. oemInfo and connectionType are transient and reset after loading, so the
 * file never supplies them. save writes the whole object graph back to the same path.
 */
package com.rennebex.netbox.Model;

import com.rennebex.netbox.App;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgCom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class UserSettings implements Serializable {
    /**
     * save builds this path again instead of reading this field, so changing one does not move the
     * other.
     */
    public static String savedPath = App.getSharedInstance().getExternalFilesDir(null).getAbsolutePath() + "/NetBox/UsetSettings.data";
    private static UserSettings ourInstance;
    public AllPortSetupSettings allPortSetupSettings = new AllPortSetupSettings();
    public AllPortIPSettings allPortIPSettings = new AllPortIPSettings();
    public AllVeTestSettings allVeTestSettings = new AllVeTestSettings();
    public EthernetConnectionSetupSettings ethSettings = new EthernetConnectionSetupSettings();
    public WiFiConnectionSetupSettings wifiSettings = new WiFiConnectionSetupSettings();
    public BluetoothConnectionSetupSettings btSettings = new BluetoothConnectionSetupSettings();
    public RServerSettings rserverSettings = new RServerSettings();
    /**
     * Has no initializer, so it stays null until setCurrentLocation is called or a loaded file
     * supplies it.
     */
    public CurrentLocation currentLocation;
    public int FPGAType = 0;
    /**
     * Serialization skips transient fields and readObject leaves them null, so getInstance
     * restores both after loading.
     */
    public transient NetboxMsgCom.proto_stV300_OEMINFO_setting oemInfo = NetboxMsgCom.proto_stV300_OEMINFO_setting.getDefaultInstance();
    public transient ConnectionType connectionType = ConnectionType.RJ45;

    public static UserSettings getInstance() {
        // The method is not synchronized. The file is read only by a call that finds no instance
        // yet.
        if (ourInstance == null) {
            try (FileInputStream fis = new FileInputStream(savedPath)) {
                ObjectInputStream is = new ObjectInputStream(fis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Every class in the stream, including nested field types and array types,
                        // must pass the name check. Otherwise reading stops with
                        // InvalidClassException and the defaults are used.
                        if (!isSettingsClass(desc.getName()))
                            throw new InvalidClassException(desc.getName(), "Unexpected class in settings file");
                        return super.resolveClass(desc);
                    }
                };
                ourInstance = (UserSettings) is.readObject();
                //we dont want to save oemInfo
                ourInstance.oemInfo = NetboxMsgCom.proto_stV300_OEMINFO_setting.getDefaultInstance();
                //we dont want to save connectionType
                ourInstance.connectionType = ConnectionType.RJ45;
            } catch (IOException | ClassNotFoundException e) {
                // Failures are only logged. The finally block then supplies a fresh instance, so
                // after a read or class failure the method still returns a usable object.
                e.printStackTrace();
            } finally {
                if (ourInstance == null)
                    ourInstance = new UserSettings();
            }

        }
        return ourInstance;
    }

    private UserSettings() {
    }

    /**
     * Accepts names under com.rennebex.netbox., java.lang. and java.util. Array names are unwrapped
     * first: "[[Ljava.lang.String;" becomes "java.lang.String". Primitive arrays such as "[I"
     * leave one letter and pass.
     */
    private static boolean isSettingsClass(String name) {
        String n = name;
        // For example, "[Lcom.rennebex.netbox.Model.VeTestSetting;" loses the bracket, then the L
        // and semicolon, and passes as a com.rennebex.netbox. name.
        if (n.startsWith("[")) {
            while (n.startsWith("["))
                n = n.substring(1);
            if (n.length() == 1)
                return true;
            if (n.startsWith("L") && n.endsWith(";"))
                n = n.substring(1, n.length() - 1);
        }
        // The prefixes also admit every subpackage, such as java.util.concurrent.
        return n.startsWith("com.rennebex.netbox.") || n.startsWith("java.lang.") || n.startsWith("java.util.");
    }

    public void setCurrentLocation(CurrentLocation cl) {
        currentLocation = cl;
    }

    public void save() {
        try {
            File file = new File(App.getSharedInstance().getExternalFilesDir(null).getAbsolutePath() + "/NetBox/UsetSettings.data");
            // FileOutputStream does not create missing directories, so the NetBox folder is made
            // first.
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(file);
                 ObjectOutputStream os = new ObjectOutputStream(fos)) {
                // Writes this object and everything reachable from it except transient fields. Any
                // referenced class that is not Serializable makes writeObject throw
                // NotSerializableException, an IOException that is only logged.
                os.writeObject(this);
                os.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
