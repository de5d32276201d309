/*
 * Static helpers for identifying the device and hashing strings. getSerial picks an id from one of
 * four sources, in this order of checks: a player service class reached by reflection, the build
 * fingerprint, a random UUID kept in default shared preferences, or the build serial. setCUID
 * passes a value to that same player service. Both player paths run only when the R.bool flag is
 * true, and any reflection failure is logged and swallowed. Encrypt hashes with MessageDigest and
 * formats the result through bytesToHex, the only instance method, which is why Encrypt creates a
 * Security object.
 */
package fi.lanrovia.hbx.mediaplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import fi.lanrovia.hbx.mediaplayer.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Device identification and hashing helpers.
 */

public class Security {
    public static final String TAG = Security.class.getSimpleName();

    /**
     * Shared by getSerial's read and write, so the generated UUID is found again on later calls
     * and after restarts.
     */
    public static final String UUID_KEY = "uuid_key";

    public static String getSerial(Context context) {
        String serial = null;
        boolean fromPlayer = false;

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // The player lookup needs a WifiManager that reports a non-null MAC address. The R.bool
        // flag is read only after that check passes.
        if (wm != null && wm.getConnectionInfo().getMacAddress() != null &&
                context.getResources().getBoolean(R.bool.uses_verimatrix)) {
            // Verimatrix builds take the id from the VisualOn player service, looked up by reflection
            try {
                Class<?> c = Class.forName("fi.lanrovia.hbx.mediaplayer.VisualOnMediaPlayerService");
                Method method = c.getMethod("getPlayerUUID", new Class[]{Context.class});
                String result = (String) method.invoke(c, context);

                serial = result;
                // Set even when the call returns null, which skips every fallback below. The final
                // null check then returns Build.SERIAL.
                fromPlayer = true;
            } catch (ClassNotFoundException e) {
                // Any reflection failure leaves fromPlayer false, so the build-based fallbacks
                // below still run.
                Log.e(TAG, e.getMessage());
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // Fall back to the build serial when the player did not provide an id
        if (!fromPlayer) {
            if (Build.SERIAL == null || Build.SERIAL.length() == 0) {
                Log.w(TAG, "Serial is empty, Probably running on a emulator");
                serial = Build.FINGERPRINT;
            } else if (Build.SERIAL != null && (Build.SERIAL.compareTo("0123456789ABCDEF") == 0 || Build.SERIAL.compareTo("unknown") == 0)) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // A fresh UUID is made as the default on every call, but it is kept only when
                // nothing is stored yet. It is then saved, so later calls return the same id.
                serial = sp.getString(UUID_KEY, UUID.randomUUID().toString());
                if (!sp.contains(UUID_KEY))
                    sp.edit().putString(UUID_KEY, serial).apply();
            } else {
                // Any other serial leaves this null, so the code below returns Build.SERIAL
                // itself.
                serial = null;
            }
        }

        if (serial != null) {
            return serial;
        } else {
            return Build.SERIAL;
        }

    }

    /**
     * Hashes the default-charset bytes of input. A null or empty algorithm name falls back to MD5,
     * and an unknown name returns null. For example, MD5 gives a 16-byte digest, which becomes 32
     * lowercase hex characters.
     */
    public static String Encrypt(String input, String algorithém) {
        Security s = new Security();
        String r;

        byte[] m_byteValueToHash = input.getBytes();
        // default algorithém to md5 if non selected.
        if(algorithém == null || algorithém.equals("")) {
            algorithém = "MD5";
        }
        try {
            MessageDigest md = MessageDigest.getInstance(algorithém);
            md.update(m_byteValueToHash);
            byte[] digest = md.digest();
            r = s.bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Invalid algorithm./n" + e.getMessage());
            r = null;
        }
        return r;
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits, padding single digits
     * with a zero. For example, 0x0A becomes "a" and then "0a", and -1 becomes 255 and then "ff".
     * Empty data gives "".
     */
    public final String bytesToHex(byte[] data) {
        String s = "";
        for (int x = 0; x < data.length; x++) {
            String tmp = Integer.toHexString(data[x] & 0xff);
            if (tmp.length() == 1)
                s = s + "0";
            s = s + tmp;
        }
        return s;
    }

    /**
     * Upper-cases only the first character and keeps the rest, so "tv box" becomes "Tv box". Null
     * or empty input gives "", and a string that already starts upper-case is returned as is.
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Avoids repeating the manufacturer when the model already starts with it. Manufacturer
     * "maker" with model "maker M1" gives "Maker M1". The check is case-sensitive, so model "Maker
     * M1" gives "Maker Maker M1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getMacAddress(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager and a null MAC both lead to the fixed all-zero address string
        // returned below.
        String macAddress = wm == null ? null : wm.getConnectionInfo().getMacAddress();

        return macAddress == null ? "00:00:00:00:00:00" : macAddress;
    }

    /**
     * Hands cuid to setPlayerCUID(Context, String) on the player service class by reflection, only
     * when the R.bool flag is true. If the class or method is missing, only a stack trace is
     * printed.
     */
    public static void setCUID(Context context, String cuid) {
        if (context.getResources().getBoolean(R.bool.uses_verimatrix)) {
            try {
                Class<?> c = Class.forName("fi.lanrovia.hbx.mediaplayer.VisualOnMediaPlayerService");
                Method method = c.getMethod("setPlayerCUID", new Class[]{Context.class, String.class});
                method.invoke(c, context, cuid);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
}
