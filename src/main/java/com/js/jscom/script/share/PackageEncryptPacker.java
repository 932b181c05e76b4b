/*
 * Rebuilds a script package zip as a new zip beside it, re-encoding entries and embedding use
 * restrictions. encrypt reads the info entry through readInZDPK, which decrypts with AES or DES
 * depending on the entry name's suffix. It marks the package as encrypted, stores the user and
 * date limits, and writes the info back through writeInZDPK, which encrypts with the matching
 * cipher. It then walks every entry: script lines are parsed as JSON and wrapped with the limits,
 * optionally XOR-transformed with a key from PackageInfo; some entries are dropped, some
 * transformed and renamed, and the rest copied raw.
 */
package com.js.jscom.script.share;

import android.text.TextUtils;

import com.js.jscom.App;
import com.js.jscom.model.PackageInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageEncryptPacker {

    //脚本文件的key值
    private static final String Script_Content = "script";
    private static final String Script_Type = "";
    private static final String Script_Type_Encrypt = "";

    private static final String ScriptEnd_ENC = "";
    private static final String ScriptEnd_ENCV3 = "";

    public static final String App_Min_Version_Android = "";

    public static final String Limit_Time = "";
    public static final String Limit_User = "";

    private static final String Script_ContentEncrypt = "scriptEncrypt";

    /**
     * When withKey is false, script lines are wrapped but left as plain JSON. A null or empty
     * limitUsers adds no user limit, and a null limitDate adds no time limit. Returns the new
     * file, which sits in the same directory as srcFile.
     */
    public static File encrypt(File srcFile, String limitUsers,
                               Date limitDate, boolean withKey) throws Exception {

        ZipFile zipFile = new ZipFile(srcFile);
        String srcFileName = srcFile.getName();
        String toFileName = srcFileName;
        if (toFileName.endsWith("")) {
            // Removes a five-character extension before the new suffix is appended.
            toFileName = toFileName.substring(0, toFileName.length() - 5);
        }
        toFileName += "";

        if (limitDate != null) {
            // The limit date is appended after an underscore, so packages with different expiry
            // dates get different file names.
            toFileName = toFileName + "_" + sdfLimitTime.format(limitDate.getTime());
        }

        File fileParentFile = srcFile.getParentFile();
        File saveFile = new File(fileParentFile, toFileName + "");

        // FileOutputStream creates or truncates saveFile, so an earlier output with the same name
        // is replaced.
        ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(saveFile));

        // The info entry is read first because its decoded text builds the PackageInfo, whose
        // genKey supplies every XOR key used below.
        ZipEntry entryInfo = getEntry(zipFile, ".info");//处理info文件
        String info = readInZDPK(zipFile, entryInfo);
        PackageInfo packageInfo = new PackageInfo(info);
        packageInfo.setScriptEncrypt(true);
        if (limitUsers != null && limitUsers.length() > 0) {
            packageInfo.setLimitUsers(limitUsers);
        }
        if (limitDate != null) {
            packageInfo.setLimitDate(limitDate.getTime());
        }
        // The info is rewritten under its original name, so writeInZDPK picks the same cipher that
        // readInZDPK used to read it.
        writeInZDPK(zipOutputStream, entryInfo.getName(), packageInfo.toString());

        String scriptTransKey = null;
        if (withKey) {
            scriptTransKey = packageInfo.genKey();
        }

        Enumeration<ZipEntry> entries = zipFile.getEntries();
        // The enumeration is copied into a list so the loop iterates over a fixed snapshot of the
        // entries.
        ArrayList<ZipEntry> entriesList = Collections.list(entries);
        for (ZipEntry entry : entriesList) {
            if (entry.getName().endsWith("") || entry.getName().endsWith("")) {
                //脚本文件
                String scriptContent = readInZDPK(zipFile, entry);
                // Each script entry holds one JSON object per line. Rebuilt lines are rejoined
                // with CRLF whatever separator the input used.
                String[] reads = scriptContent.split("\n");

                StringBuilder builder = new StringBuilder();
                for (String read : reads) {
                    try {
                        JSONObject reader = new JSONObject(read.trim());
                        // getString throws JSONException when the type key is missing, and the
                        // catch below then keeps the line unchanged.
                        String type = reader.getString(Script_Type);
                        // Ignored types keep their raw line text. The type matched next is instead
                        // re-serialized through JSONObject, which can change key order and
                        // spacing.
                        if (Ignore_Script_Type.contains(type)) {
                            builder.append(read);
                        } else if ("".equals(type)) {
                            builder.append(reader.toString());
                        } else {
                            // Any other line becomes a wrapper object. It holds either the
                            // XOR-transformed text of the whole original object or the object
                            // nested as is, plus a type marker, the optional limits and, when
                            // encrypted, a marker set to 88.
                            JSONObject newScript = new JSONObject();
                            if (!TextUtils.isEmpty(scriptTransKey)) {//脚本要加密
                                newScript.put(Script_ContentEncrypt, xorTransform(scriptTransKey, reader.toString()));
                            } else {//脚本不加密
                                newScript.put(Script_Content, reader);
                            }
                            newScript.put(Script_Type, Script_Type_Encrypt);

                            if (limitUsers != null && limitUsers.length() > 0) {
                                newScript.put(Limit_User, limitUsers);
                            }
                            if (limitDate != null) {
                                newScript.put(Limit_Time, limitDate.getTime());
                            }
                            if (!TextUtils.isEmpty(scriptTransKey)) {//脚本要加密
                                newScript.put(ScriptEnd_ENCV3, 88);
                            }
                            builder.append(newScript.toString());
                        }
                    } catch (JSONException e) {
                        // Lines that are not JSON, blank lines included, are copied verbatim. Any
                        // other exception drops the line, but a line break is still appended.
                        e.printStackTrace();
                        builder.append(read);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    builder.append("\r\n");
                }

                writeInZDPK(zipOutputStream, entry.getName(), builder.toString());
            } else if (entry.getName().equals("") || entry.getName().equals("")) {
                //不写入新包

            } else if (entry.getName().endsWith("") || entry.getName().endsWith("")) {
                // These entries are decoded, XOR-transformed and stored under a renamed path,
                // which writeInZDPK re-encrypts according to the new name. genKey is called here
                // even when withKey is false.
                writeInZDPK(zipOutputStream, entry.getName().replace("", ""),
                        xorTransform(scriptTransKey != null ? scriptTransKey : packageInfo.genKey(),
                                readInZDPK(zipFile, entry)));
            } else {
                // Every remaining entry is copied byte for byte without decoding.
                writeInZDPK(zipOutputStream, entry.getName(), getBytesFromInputStream(zipFile.getInputStream(entry)));
            }
        }

        zipFile.close();
        zipOutputStream.close();
        return saveFile;
    }



    /**
     * Every AES encode and decode uses this same fixed IV, so AES data only decodes when it was
     * written with this IV and the same key.
     */
    private static final byte[] DES_IV = "".getBytes();
    private static final String DES_KEY = "";

    /**
     * Script lines whose type is in this set pass through encrypt unchanged.
     */
    private static final HashSet<String> Ignore_Script_Type = new HashSet<String>(Arrays.asList(
            "", "", "", "" ));

    private static final SimpleDateFormat sdfLimitTime = new SimpleDateFormat("");


    /**
     * Tries the plain name, then two suffixed variants in that order, and returns the first match
     * or null.
     */
    private static ZipEntry getEntry(ZipFile zipFile, String name) {
        ZipEntry entry = zipFile.getEntry(name);
        if (entry == null) {
            entry = zipFile.getEntry(name + "");
        }
        if (entry != null)
            return entry;

        return zipFile.getEntry(name + "");
    }

    /**
     * A null name writes nothing, and null text becomes an empty string so the entry is still
     * written. The cipher is chosen by the name's suffix and must mirror readInZDPK: AES keyed by
     * App.decodeUrlConstant, or DES keyed by DES_KEY.
     */
    private static void writeInZDPK(ZipOutputStream zipOutputStream, String name, String text)
            throws IOException {
        if (name == null) {
            return;
        } else if (text == null) {
            text = "";
        }

        if (name.endsWith("")) {
            writeInZDPK(zipOutputStream, name, AESEncode(text, App.decodeUrlConstant()));
        } else {
            writeInZDPK(zipOutputStream, name, DESEncode(text, DES_KEY));
        }
    }

    private static void writeInZDPK(ZipOutputStream zipOutputStream, String name, byte[] data)
            throws IOException {
        if (name == null) {
            return;
        }

        // Each call writes one complete entry: it opens the entry, writes all the bytes and closes
        // it.
        ZipEntry zipEntry = new ZipEntry(name);
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.write(data);
        zipOutputStream.closeEntry();
    }

    /**
     * Returns an empty string when there is no stream or no data. DESDecode failures propagate as
     * exceptions, whereas AESDecode reports a failure by returning null.
     */
    private static String readInZDPK(ZipFile packageFile, ZipEntry infoFile) throws Exception {
        InputStream inputStream = packageFile.getInputStream(infoFile);
        if (inputStream == null) {
            return "";
        }
        byte [] data = getBytesFromInputStream(inputStream);
        inputStream.close();

        if (data == null) {
            return "";
        }

        String content;
        if (infoFile.getName().endsWith("")) {
            content = AESDecode(data, App.decodeUrlConstant() );
        } else {
            content = DESDecode(data, DES_KEY);
        }

        return content;
    }

    /**
     * Reads the whole stream into memory in 4096-byte chunks. It returns null on any failure,
     * including a thread interrupt, which is checked between chunks and cleared by
     * Thread.interrupted. Closing bis also closes the wrapped stream.
     */
    private static byte[] getBytesFromInputStream(InputStream in) {
        BufferedInputStream bis = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            bis = new BufferedInputStream(in);
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len = 0;
            while ((len = bis.read(buf)) != -1) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                byteArrayOutputStream.write(buf, 0, len);
            }
            byte[] data = byteArrayOutputStream.toByteArray();
            return data;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            }
            catch (Exception localException3) {
            }
            try {
                if (bis != null) {
                    bis.close();
                }
            }
            catch (Exception localException2) {
            }
        }
    }

    /**
     * Cipher.getInstance("DES") uses the provider's default mode and padding. DESKeySpec takes the
     * first 8 bytes of the key in the default charset and throws if there are fewer. Any failure
     * is caught and null is returned.
     */
    private static byte[] DESEncode(String input, String key) {
        try {
            SecureRandom sr = new SecureRandom();
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, sr);
            byte[] data = input.getBytes("UTF-8");
            byte[] encryptedData = cipher.doFinal(data);
            return encryptedData;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Mirrors DESEncode but lets failures propagate instead of returning null.
     */
    private static String DESDecode(byte[] data, String key) throws Exception {
        SecureRandom sr = new SecureRandom();
        DESKeySpec dks = new DESKeySpec(key.getBytes());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, sr);
        byte[] decryptedData = cipher.doFinal(data);
        //如果加密前的原文为UTF－8，则这里也用UTF－8，既解决跨平台的编码问题
        String decodeResultString = new String(decryptedData, "UTF-8");
        return decodeResultString;
    }

    /**
     * The UTF-8 key must be 16, 24 or 32 bytes and the IV 16 bytes. Otherwise init throws and null
     * is returned.
     */
    private static byte[] AESEncode(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                    new IvParameterSpec(DES_IV));
            byte[] encryptedData = cipher.doFinal(data.getBytes("UTF-8"));
            return encryptedData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String AESDecode(byte[] data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                    new IvParameterSpec(DES_IV));
            byte[] decryptedData = cipher.doFinal(data);
            String decodeResultString = new String(decryptedData, "UTF-8");
            return decodeResultString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * XORs each character with the key, cycling through the key's characters. For "abc" with a
     * two-character key, positions 0, 1 and 2 use key characters 0, 1 and 0. Applying the
     * transform twice with the same key restores the input. An empty key makes charAt(0) throw.
     */
    private static String xorTransform(String key, String str)
    {
        StringBuilder storage = new StringBuilder();
        for(int i=0,k=0;i<str.length();i++,k++)
        {
            if(k==key.length())
            {
                k=0;
            }
            char c = str.charAt(i);
            char d =  key.charAt(k);
            char e = (char)(c^d);

            storage.append(e);
        }
        return storage.toString();
    }

}
