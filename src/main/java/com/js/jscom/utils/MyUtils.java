/*
 * Collects static helpers for an Android app: lenient conversion of arbitrary objects to numbers
 * and booleans, marker-based substring cutting, form-field lookup in NameValuePair lists, hashing
 * and symmetric ciphers, timestamp formatting, path resolution, stream reading and writing, and
 * clipboard, keyboard and notification calls. The shared state is the SimpleDateFormat fields,
 * each locked on itself when used, and the static notification counter. Stream reading is layered:
 * readInputStreamAutoDecode gathers raw bytes with getBytesFromInputStream and then picks a
 * charset through EncodingDetect. getAbsolutePath calls getRelativePath in one of its branches.
 */
package com.js.jscom.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.js.jscom.App;
import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.preference.SettingActivity;
import com.js.jscom.window.BrowserWindow;

import cz.msebera.android.httpclient.NameValuePair;

import org.apache.commons.io.FilenameUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jsoup.nodes.Node;

public class MyUtils {
	
	/**
	 * Patterns behind the SimpleDateFormat fields below; HH is the 24-hour clock, so no AM/PM
	 * marker is needed.
	 */
	public static final String ShowFormat="yyyy-MM-dd HH:mm:ss";
	public static final String ShowFormatH="yyyy-MM-dd HH:mm";
	public static final String ShowFormatM="yyyy-MM-dd HH:mm";
	public static final String ShowFormatD="yyyy-MM-dd";
	public static final String FileNameFormat="";
	
	/**
	 * A null obj gives default_value and a Boolean is unboxed. Anything else goes through
	 * Boolean.parseBoolean on its text, which yields true only for "true" in any case and never
	 * throws, so "yes" gives false rather than the default.
	 */
	public static boolean parseBoolean(Object obj, boolean default_value)
	{
		if(obj==null)
			return default_value;
		if(obj instanceof Boolean)
			return ((Boolean) obj).booleanValue();
		else
		{
			try{
				return Boolean.parseBoolean(obj.toString());
			}catch(Exception e){
			}
			return default_value;
		}
	}
	
	/**
	 * A Number is narrowed with intValue, so 3.9 becomes 3. Other values are parsed from their
	 * text, where "12" gives 12 but "12.5", " 12" or "abc" throw inside valueOf and fall back to
	 * 0.
	 */
	public static int parseInt(Object obj)
	{
		if(obj==null)
			return 0;
		if(obj instanceof Number)
			return ((Number) obj).intValue();
		else
		{
			try{
				return Integer.valueOf(obj.toString());
			}catch(Exception e){
			}
			return 0;
		}
	}

	/**
	 * Same rules as parseInt, but widened to long, so text beyond the int range such as
	 * "5000000000" still parses.
	 */
	public static long parseLong(Object obj)
	{
		if(obj==null)
			return 0L;
		if(obj instanceof Number)
			return ((Number) obj).longValue();
		else
		{
			try{
				return Long.valueOf(obj.toString());
			}catch(Exception e){
			}
			return 0L;
		}
	}
	
	/**
	 * A Number gives floatValue and text goes through Float.valueOf, so "1.5" gives 1.5f;
	 * unparsable text gives 0f.
	 */
	public static float parseFloat(Object obj)
	{
		if(obj==null)
			return 0;
		if(obj instanceof Number)
			return ((Number) obj).floatValue();
		else
		{
			try{
				return Float.valueOf(obj.toString());
			}catch(Exception e){
			}
			return 0f;
		}
	}
	
	public static void shareFileToFriends(Activity act, File file, String title) {
		CommonShareUtil.shareFileToFriends(act, file, title);
	}
	
	/**
	 * Returns only the leaves of the subtree in depth-first document order. Nodes that have
	 * children are never added, and a node passed in with no children yields an empty list rather
	 * than itself.
	 */
	public static ArrayList<Node> getAllNode(Node node)
	{
		ArrayList<Node> ret_nodes=new ArrayList<Node>();
		appendChildNode(ret_nodes, node);
		return ret_nodes;
	}
	private static void appendChildNode(ArrayList<Node> ret_nodes, Node node)
	{
		if(ret_nodes!=null && node!=null)
		{
			for(int i=0; i<node.childNodes().size(); i++)
			{
				Node nodeChild = node.childNode(i);
				if(nodeChild!=null)
				{
					// Recursion depth equals tree depth; a leaf is added at the point where it is
					// met, which keeps siblings in order.
					if(nodeChild.childNodes().size()>0)
						appendChildNode(ret_nodes, nodeChild);
					else
						ret_nodes.add(nodeChild);
				}
			}
		}
	}

	/**
	 * Renders the full stack trace, including causes, into a String so it can be logged or shown
	 * as text.
	 */
	public static String printException(Throwable e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String trace=sw.toString();
		try {
			sw.close();
			pw.close();
		} catch(Exception er) {}
		return trace;
	}

	public static String cutString(String content, String start_str, String end_str)
	{
		// Lenient cutting (cutByEndAll true) applies whenever the setting does not ask for strict
		// filtering.
		return cutString(content, start_str, end_str, !SettingActivity.isFilterStringStrict());
	}
	
	/**
	 * 截断函数
	 */
	private static String cutString(String content, String start_str, String end_str, boolean cutByEndAll)
	{
		// Null or empty content gives an empty string, never null.
		if (TextUtils.isEmpty(content))
			return "";

		int start = 0;
		int end = content.length();

		// The start marker is the first occurrence and the end marker the last, so "[a][b]" with
		// "[" and "]" yields "a][b".
		if (!TextUtils.isEmpty(start_str))
			start = content.indexOf(start_str);
		if (!TextUtils.isEmpty(end_str))
			end = content.lastIndexOf(end_str);

		// An end at or before the start marker means nothing lies between them; for example "]a["
		// gives start 2 and end 0, so the result is null.
		if (start >= 0 && end >= 0 && end <= start)
			return null;
		// Skips past the start marker: "a[x]b" with "[" and "]" moves start from 1 to 2 and cuts
		// substring(2,3), giving "x". A missing start marker means "cut from the beginning" in
		// lenient mode and null in strict mode.
		if (start >= 0)
			start = start_str != null ? start + start_str.length() : start;
		else if (cutByEndAll)
			start = 0;
		else
			return null;
		// A missing end marker means "cut to the end" in lenient mode and null in strict mode.
		if (end < 0)
		{
			if (cutByEndAll || end_str==null)
			{
				end = content.length();
			}
			else
				return null;
		}

		return content.substring(start, end);
	}

	/**
	 * Index 0 picks a random element, a positive index is 1-based, and a negative one counts back
	 * from the end. With 3 elements, 1 gives element 0, -1 gives element 2, -3 gives element 0,
	 * and 4 or -4 give null; an empty list always gives null.
	 */
	public static <T> T getAppearNumInList(List<T> ret_list, int index)
	{
		int list_len = ret_list.size();
		if (list_len <= 0)
			return null;
		if (index == 0)
			return ret_list.get(new Random().nextInt(list_len));
		else if (index > 0)
		{
			if (index <= list_len)
				return ret_list.get(index - 1);
			else
				return null;
		}
		else
		{
			int nindex = list_len + index;
			if (nindex < 0)
				return null;
			else
				return ret_list.get(nindex);
		}
	}

	/**
	 * Divides by 1024 while the value is at least 1024, counting the steps to pick the suffix from
	 * sizeunits. For example, 3145728 is divided twice to 3.0 and takes suffix index 2.
	 */
	public static String sizeToString(float size)
	{
		int order_unit = 0;
		while (order_unit < 5 && size >= 1024)
		{
			size = size / 1024;
			order_unit++;
		}

		return String.format("", size) + sizeunits[order_unit];
	}

	public static void removeNameFormInputs(List<NameValuePair> ret_inputs, String key)
	{
		if (key == null)
			return;
		// leni is fixed before removal starts, so the extra size check stops reads past the
		// shrinking list. The i-- re-examines the slot that a later element shifts into: for names
		// [a,a,b] and key a, both a entries are removed at index 0 in turn.
		for (int i = 0, leni = ret_inputs.size(); i < leni; i++)
		{
			if (i < ret_inputs.size() && key.equals(ret_inputs.get(i).getName()))
			{
				ret_inputs.remove(i--);
			}
		}
	}

	/**
	 * Returns the position of the first entry whose name matches, or -1 for a null key or no
	 * match.
	 */
	public static int getIndexFromInputsByName(List<NameValuePair> ret_inputs, String key)
	{
		if (key == null)
			return -1;
		for (int i = 0, leni = ret_inputs.size(); i < leni; i++)
		{
			if (i < ret_inputs.size() && key.equals(ret_inputs.get(i).getName()))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Each char is cut to its low 8 bits before hashing, so chars above 255 lose their high byte,
	 * for example U+20AC becomes 0xAC. Any failure prints the trace and returns an empty string
	 * instead of throwing.
	 */
	public static String MD5(final String src)
	{
		try
		{
			MessageDigest digest = java.security.MessageDigest.getInstance("");
			byte[] bs = new byte[src.toCharArray().length];
			for (int i = 0; i < src.toCharArray().length; i++)
			{
				bs[i] = (byte) (src.toCharArray()[i]);
			}
			byte[] md5bytes = digest.digest(bs);

			StringBuilder sb = new StringBuilder();
			for (byte h : md5bytes)
			{
				// Masking turns a signed byte into 0 to 255, for example -1 into 255 ("ff").
				// Values under 16 get a leading zero, so 0x0A becomes "0a" and every byte gives
				// exactly two hex digits.
				int ih = h & 0xff;
				if (ih < 16)
					sb.append("0");
				sb.append(Integer.toHexString(ih));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Hashes the raw bytes with the same algorithm name and the same hex encoding as the String
	 * overload.
	 */
	public static String MD5(final byte[] src)
	{
		try
		{
			byte[] md5bytes = MessageDigest.getInstance("").digest(src);
			StringBuilder sb = new StringBuilder();
			for (byte h : md5bytes)
			{
				int ih = h & 0xff;
				if (ih < 16)
					sb.append("0");
				sb.append(Integer.toHexString(ih));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * XORs each content char with the key char at the same position, restarting the key when it
	 * runs out. Key "ab" on content "xyz" uses a, b, a. Applying the same key twice restores the
	 * original text.
	 */
	public static String xorString(String xor, String content)
	{
		String tempStr = "";
		int x = 0;
		int y = 0;
		while (y < content.length())
		{
			if (x == xor.length())
			{
				x = 0;
			}
			tempStr += (char) (content.charAt(y) ^ xor.charAt(x));

			y++;
			x++;
		}
		return tempStr;
	}

	/**
	 * The key is the UTF-8 bytes of pass, so AES accepts them only at 16, 24 or 32 bytes; any
	 * other length makes init throw and the method return null. PKCS5 padding rounds up to the
	 * next 16-byte block, so a 5-byte plaintext gives 16 bytes and a 16-byte one gives 32.
	 */
	public static byte[] aesEncode(String plaintext, String pass)
	{
		String algorithm = "AES/CBC/PKCS5Padding";
		try
		{
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pass.getBytes("UTF-8"),"AES"), new IvParameterSpec(DES_IV));
			return cipher.doFinal(plaintext.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reverses aesEncode only with the same pass and the same DES_IV; a wrong key or damaged input
	 * usually fails the padding check, and the method returns null.
	 */
	public static String aesDecode(byte[] cipherText, String pass)
	{
		String algorithm = "AES/CBC/PKCS5Padding";
		try
		{
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pass.getBytes("UTF-8"),"AES"), new IvParameterSpec(DES_IV));
			return new String(cipher.doFinal(cipherText), "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Shared as the CBC IV by both AES methods, so decoding can reverse encoding only because both
	 * read this one value.
	 */
	private static final byte[] DES_IV = "".getBytes();

	/**
	 * Encodes the text as UTF-8 before encrypting; any failure gives null.
	 */
	public static byte[] desEncryptString(String dataSource, String password)
	{
		try
		{
			return desEncryptBytes(dataSource.getBytes("UTF-8"), password);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * DESKeySpec takes the first 8 bytes of the password's UTF-8 form; a shorter password throws
	 * InvalidKeyException, which is caught here and gives null. The "DES" transformation leaves
	 * mode and padding to the provider's default.
	 */
	public static byte[] desEncryptBytes(byte[] data, String password)
	{
		try
		{
			SecureRandom sr = new SecureRandom();
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			DESKeySpec dks = new DESKeySpec(password.getBytes("UTF-8"));
			SecretKey key = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES");

			cipher.init(Cipher.ENCRYPT_MODE, key, sr);
			return cipher.doFinal(data);
		}catch(Throwable e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Unlike the encrypt side, failures propagate to the caller as exceptions rather than becoming
	 * null.
	 */
	public static String desDecryptString(byte[] src, String password) throws Exception
	{
		return new String(desDecryptBytes(src, password), "UTF-8");
	}

	/**
	 * Builds the key from password.getBytes() in the platform charset, while encryption uses
	 * UTF-8. The keys match for the same password only when the platform charset is UTF-8, as it
	 * is on Android.
	 */
	public static byte[] desDecryptBytes(byte[] src, String password) throws Exception
	{
		SecureRandom sr = new SecureRandom();
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		DESKeySpec dks = new DESKeySpec(password.getBytes());
		SecretKey key = keyFactory.generateSecret(dks);
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, key, sr);
		return cipher.doFinal(src);
	}

	/**
	 * Unit suffixes indexed by the number of 1024 divisions done in sizeToString.
	 */
	private static String[] sizeunits = { "", "", "", "", "" };

	/**
	 * SimpleDateFormat keeps mutable parse state, so each use below synchronizes on the instance.
	 * Formatting follows the default locale and time zone.
	 */
	private final static SimpleDateFormat sdf = new SimpleDateFormat(ShowFormat);
	private final static SimpleDateFormat sdfH = new SimpleDateFormat(ShowFormatH);
	private final static SimpleDateFormat sdfM = new SimpleDateFormat(ShowFormatM);
	private final static SimpleDateFormat sdfD = new SimpleDateFormat(ShowFormatD);
	private final static SimpleDateFormat sdfFileName = new SimpleDateFormat(FileNameFormat);
	
	/**
	 * Does nothing when either argument is null; hiding is keyed to the view's window token.
	 */
	public static final void hideKeyBoard(Context context, View v)
	{
		if(v!=null && context!=null)
		{
			final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
        
	}

	public static void showSystemInputBord(EditText et) {
		// Focus is requested first so the input method has a focused target to attach to.
		et.requestFocusFromTouch();
		InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, 0);
	}

	// 时间字符串转Long格式
	public static Long parseShowedTime(String sh_time) {
		// Null, empty or unparsable text all give null. parse reads only a leading match, so
		// trailing text after the seconds is ignored, and the default lenient mode rolls over
		// out-of-range fields such as month 13.
		if (sh_time != null && sh_time.length() != 0) {
			try {
				synchronized (sdf) {
					return sdf.parse(sh_time).getTime();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String formatShowedTime(Long stime) {
		// A null time gives the literal "error param" rather than null, so callers that display
		// the result always get text.
		if (stime == null)
			return "error param";
		synchronized (sdf) {
			return sdf.format(new Date(stime));
		}
	}

	public static String formatShowedTimeH(Long stime) {
		if (stime == null)
			return "error param";
		synchronized (sdfH) {
			return sdfH.format(new Date(stime));
		}
	}

	public static String formatShowedTimeHM(Long stime) {
		if (stime == null)
			return "error param";
		synchronized (sdfM) {
			return sdfM.format(new Date(stime));
		}
	}

	public static String formatShowedTimeDay(Long stime) {
		if (stime == null)
			return "error param";
		synchronized (sdfD) {
			return sdfD.format(new Date(stime));
		}
	}

	/**
	 * Same null rule as the other formatters, using the file-name pattern.
	 */
	public static String formatFileNameTime(Long stime) {
		if (stime == null)
			return "error param";
		synchronized (sdfFileName) {
			return sdfFileName.format(new Date(stime));
		}
	}
	
	public static String getAbsolutePath(File file, String link)//得到相对路径的绝对路径
	{
		// A null file falls back to the app directory as the base for resolving link.
		if(file==null)
			file=App.getAppDir();
		try{
			// Failures in this special branch are printed and fall through to plain URL resolution
			// below.
			try{
				if(!file.exists())//不存在，可能是相对路径
				{
					String path= file.getPath();
					int app_pos=path.indexOf("");
					if(app_pos>0)
					{
						String ret_path= new URL(file.toURI().toURL(), link).getPath();
						if(new File(ret_path).exists())
							return ret_path;
						else if(ret_path.contains(""))
						{
							String old_path=path.substring(0, app_pos);
							ret_path=new URL(new File(old_path).toURI().toURL(), link).getPath();
							if(new File(ret_path).exists())
								return ret_path;
							return file.getPath();
							
						}else
						{
							String old_path=path.substring(0, app_pos+5);
							// Appending a file name makes getRelativePath treat old_path as the
							// directory that holds the base file, so no extra ".." is emitted for
							// that name.
							String relative_path=MyUtils.getRelativePath(old_path+"/.info", ret_path);
							if(!relative_path.startsWith("/"))
								relative_path="/"+relative_path;
							return new File(old_path+relative_path).getPath();
						}
					}
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// Resolves link as a URL relative to the file's URI. For file /a/b/page.html and link
			// "img/x.png" this gives /a/b/img/x.png, while a link starting with "/" replaces the
			// whole path.
			return new URL(file.toURI().toURL(), link).getPath();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		// Reached only when URL resolution itself throws; the base path is returned unchanged.
		return file.getPath();
	}
	
	
	/**相对路径
	 * Resolves the relative path between two dirs of a file
	 * @param baseDir The dir that is used as base to which you need the relative path
	 * @param baseAndFile This is the more complete info where the relative path is built for
	 * @return The relative path. Like "../../foo.txt" or "dir/foo.txt" etc., or baseAndFile if it cannot be resolved
	 */
	public static String  getRelativePath(String baseDir, String baseAndFile) {
		// Uses the platform separator; any exception, including a lack of common path elements,
		// returns baseAndFile unchanged.
		try{
		return  getRelativePath(baseDir, baseAndFile, File.separator);
		}catch(Exception e)
		{
			return baseAndFile;
		}
	}
	
	 private static String getRelativePath(String baseDir, String baseAndFile, String fileSep) {
	  if (baseAndFile.toLowerCase().startsWith("file:/")) { baseAndFile = baseAndFile.substring(6); while (baseAndFile.startsWith("/")) baseAndFile = baseAndFile.substring(1); }
	  if (baseDir.toLowerCase().startsWith("file:/")) { baseDir = baseDir.substring(6); while (baseDir.startsWith("/")) baseDir = baseDir.substring(1); }

	  // Use the absolute path of an existing file, trying again with a leading "/" on Unix
	  String dir = baseDir;
	  // Swaps in the absolute path only when an existing regular file is found. On "/" systems it
	  // retries once with a leading slash, so "a/b" from above is tested as "/a/b"; directories
	  // never match.
	  do {
	   File bd = new File(dir);
	   if (bd.exists() && bd.isFile()) { baseDir = bd.getAbsolutePath(); break; }
	   if (fileSep.equals("/") && !dir.startsWith("/")) dir = "/" + dir;
	   else break;
	  } while (true);

	  String bf = baseAndFile ;
	  do {
	   File bd = new File(bf);
	   if (bd.exists() && bd.isFile()) { baseAndFile = bd.getAbsolutePath(); break; }
	   if (fileSep.equals("/") && !bf.startsWith("/")) bf = "/" + bf;
	   else break;
	  } while (true);


	  // Normalize separators in case transient OS styled separators
	  String normalizedFile = FilenameUtils.normalizeNoEndSeparator(baseAndFile);
	  // Normalizing collapses "." and ".." and drops a trailing separator. If ".." climbs above
	  // the root the result is null, and the later split throws into the public wrapper.
	  String normalizedDir = FilenameUtils.normalizeNoEndSeparator(baseDir);
	  // Convert to Unix style paths
	  if (fileSep.equals("/")) {
	   normalizedFile = FilenameUtils.separatorsToUnix(normalizedFile);
	   normalizedDir = FilenameUtils.separatorsToUnix(normalizedDir);
	   // Convert to Windows style paths
	  } else if (fileSep.equals("\\")) {
	   normalizedFile = FilenameUtils.separatorsToWindows(normalizedFile);
	   normalizedDir = FilenameUtils.separatorsToWindows(normalizedDir);
	  } else {
	   throw new IllegalArgumentException("Unrecognised dir separator '" + fileSep + "'");
	  }

	  // Absolute paths split with an empty first segment, so two absolute paths always share at
	  // least that segment.
	  String[] diffDirVect = normalizedDir.split(Pattern.quote(fileSep));
	  String[] baseVect = normalizedFile.split(Pattern.quote(fileSep));

	  StringBuffer commonPath = new StringBuffer();
	  int common = 0;
	  // Counts leading segments that are equal after trimming and builds the shared prefix that is
	  // cut off the target at the end.
	  for (int i = 0; i < baseVect.length; i++) {
	   if (!(i < diffDirVect.length)) break;
	   if (!baseVect[i].trim().equals(diffDirVect[i].trim())) break; else { commonPath.append(baseVect[i].trim() + fileSep); common++; }
	  }

	  if (0 == common) {
	   File file = new File(baseAndFile);
	   if (file.exists() && file.isFile() ) {  return file.getAbsolutePath();}
	   else throw new IllegalArgumentException("No common path element found for '" + normalizedFile + "' and '" +  normalizedDir + "'");
	  }

	  // Decides whether the base names a directory: an existing path is judged by isFile,
	  // otherwise by a trailing separator.
	  boolean isSubdir;
	  File testFile = new File(normalizedDir);
	  if (testFile.exists()) isSubdir = !testFile.isFile() ;
	  else isSubdir = baseDir.endsWith(fileSep) ;

	  StringBuffer relpath = new StringBuffer();
	  if (diffDirVect.length != common) {
	   // A file base contributes its own name as a segment, so one fewer ".." is needed. For base
	   // /a/b/c.info and target /a/d/e.txt, the base has 4 segments and 2 are common, so 4-2-1
	   // gives 1, and the result is "../" plus "d/e.txt".
	   int numDirsUp = (isSubdir ? diffDirVect.length - common : diffDirVect.length - common - 1) ;
	   for (int i = 0; i < numDirsUp; i++) relpath.append(".." + fileSep);
	  }
	  relpath.append(normalizedFile.substring(commonPath.length()));
	  return relpath.toString();
	 }

	/**
	 * Deletes children before their directory because File.delete fails on a non-empty directory.
	 * A null listing is skipped, and delete results are ignored, so failures are silent.
	 */
	public static void delectFile(File file)
	{
		if(file.isDirectory())
		{
			File[] files=file.listFiles();
			if(files!=null)
			{
				for(File sfile : files)
				{
					delectFile(sfile);
				}
			}
			file.delete();
		}else
		{
			file.delete();
		}
	}
		
	/**
	 * Advanced after each notification so every one gets its own id and PendingIntent request
	 * code; starts at 1.
	 */
	private static int noticeId=1;
	/**
	 * Cancels every notification this app has posted; errors are only printed.
	 */
	public static void noticeClear(Context c)
	{
		try{
			NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		}catch(Exception e){e.printStackTrace();}
	}
	public static void notice(BrowserWindow windowitem, String msg)
	{
		// Uses the main activity instance as context; if it is null, the call fails inside the try
		// of the full overload and nothing is shown.
		notice(MainActivity.getInstance(), windowitem, msg, msg);
	}
	public static void notice(BrowserWindow windowitem, String tickerText, String contentText)
	{
		notice(MainActivity.getInstance(), windowitem, tickerText, contentText);
	}
	/**
	 * The title is the app name followed by the window label, and the ticker is
	 * "label:tickerText". On Android 8 and later the notification shows only if the "jscom_script"
	 * channel exists.
	 */
	@SuppressWarnings("deprecation")
	public static void notice(Context c, BrowserWindow windowitem, String tickerText, String contentText)
	{
		try{
			NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			String app_name=c.getString(R.string.app_name);
			String windows_name=windowitem.getIndexAndNameForShow(false);
			
			app_name+=windows_name;
			String ticker=windows_name+":"+tickerText;//标题栏显示内容
			
			Intent intent = new Intent(c, MainActivity.class);
			// Tapping opens MainActivity with the window index, so the right window can be
			// activated again.
			intent.putExtra("last_actived_window", windowitem.getWindowIndex());
			NotificationCompat.Builder builder = new NotificationCompat.Builder(c, "jscom_script");
			builder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_launcher))
					.setSmallIcon(R.drawable.ic_launcher_smail)
					.setTicker(ticker)
					.setContentTitle(app_name)
					.setContentText(contentText)
					.setAutoCancel(true)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(
							PendingIntent.getActivity(c, noticeId, intent,
									PendingIntent.FLAG_IMMUTABLE))
					.setDefaults(Notification.DEFAULT_ALL);
			// The post-increment uses the same value as the request code above, then advances the
			// counter for the next call.
			notificationManager.notify(noticeId++, builder.build());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies in 4 KB chunks and checks the interrupt flag between chunks, so a cancelled thread
	 * stops with InterruptedException; neither stream is closed, so the caller owns both.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws Exception
	{
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1)
		{
			if (Thread.interrupted())
				throw new InterruptedException();
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Writes UTF-8 text and returns false only if the write fails. Closing flushes the encoder's
	 * buffer and also closes ous, so ous cannot be reused afterwards.
	 */
	public static boolean writeOutputStream(String data, OutputStream ous)
	{
		OutputStreamWriter ouw = new OutputStreamWriter(ous, StandardCharsets.UTF_8);
		boolean ret = true;

		try
		{

			ouw.write(data);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			ret = false;
		}
		try
		{
			ouw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	public static String readInputStreamAutoDecode(InputStream is)
	{
        // Reads the whole stream into memory first, because charset detection needs all the bytes.
        return getAutoDecodeString(getBytesFromInputStream(is));
	}

	public static String readInputStream(InputStream is)
	{
		return readInputStream(is, "UTF-8");
	}

	/**
	 * An unsupported charset name gives an empty string.
	 */
	private static String readInputStream(InputStream is, String charset)
	{
		try
		{
			return readInputStream(new InputStreamReader(is, charset));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Reads in 1024-char chunks with an interrupt check. Any exception, interruption included,
	 * discards the partial text and returns an empty string; the reader, and so the underlying
	 * stream, is always closed.
	 */
	public static String readInputStream(InputStreamReader isr)
	{
		BufferedReader br = null;
		String response = "";
		try
		{
			br = new BufferedReader(isr);

			StringBuilder sb = new StringBuilder();
			char[] buf=new char[1024];
			int len;
			while ((len = br.read(buf)) != -1)
			{
				if (Thread.interrupted())
					throw new InterruptedException();
				sb.append(buf,0,len);
			}
			response = sb.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			response = "";
		}
		finally
		{
			if (br != null)
				try
				{
					br.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
		}
		return response;
	}
	
	/**
	 * Null input gives null, and so does any read failure; the try-with-resources closes the
	 * wrapped input stream as well.
	 */
	public static byte[] getBytesFromInputStream(InputStream input)
    {
        if(input==null)
            return null;
        try(BufferedInputStream bis=new BufferedInputStream(input))
        {
            try(ByteArrayOutputStream baos=new ByteArrayOutputStream())
            {
                byte[] temp = new byte[4096];
                int len;
                while ((len = bis.read(temp)) != -1)
                {
                    baos.write(temp, 0, len);
                    temp=new byte[4096];
                }
                return baos.toByteArray();
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * Falls back to "UTF8", a name Java accepts as an alias for UTF-8, when detection throws.
	 */
	private static String getFileEncode(byte[] allbytes) {
		try {
			return EncodingDetect.getDetect(allbytes);
		} catch (Exception e) {
			e.printStackTrace();
			return "UTF8";
		}
	}

	public static String getAutoDecodeString(byte[] bytes) {
		try {
			// If the detected name is not a supported charset, the catch decodes with the platform
			// default charset instead.
			return new String(bytes, getFileEncode(bytes));
		} catch (Exception e) {
			e.printStackTrace();
			return new String(bytes);
		}
	}
	
	/**
	 * Uses the legacy text-only clipboard API. A null text copies nothing and shows no toast; an
	 * empty notice falls back to the standard success message.
	 */
	public static void copyTextToClipboard(Context c, String text, String notice)
	{
		ClipboardManager cmb = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
		if(text==null)
			return;
		cmb.setText(text);
		if(notice!=null && notice.length()>0)
			Toast.makeText(c, notice, Toast.LENGTH_SHORT).show();
		else
		{
			Toast.makeText(c, R.string.Commons_CopySuccess, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Concatenates with no separator, and null elements appear as "null"; join("a", 1, null) gives
	 * "a1null".
	 */
	public static String join(Object... args) {
		StringBuilder sb=new StringBuilder();
    	for(Object s:args)sb.append(s);
    	
    	return sb.toString();
	}
}
