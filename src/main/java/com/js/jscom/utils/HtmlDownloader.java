/*
 * Saves a web page and the resources it links to for offline use. startDownload parses the HTML
 * with Jsoup against its URL and makes every href absolute. It then passes link hrefs, src
 * attributes and background:url styles through downloadRes, which stores each resource under the
 * save directory as host/path and returns the relative ./host/path that replaces the attribute.
 * dealCSS scans linked CSS files for image URLs and stores those images in a css_imgs folder
 * beside each CSS file. Every file is first written with a .dl suffix and renamed at the end, and
 * each startDownload call resets the static fields that the helpers rely on.
 */
package com.js.jscom.utils;

import com.js.jscom.App;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class HtmlDownloader {

	/**
	 * Holds the full URLs handled in the current run; a URL in here is not fetched again, even if
	 * its download failed.
	 */
	private static ArrayList<String> downloadedUrls;
	/**
	 * Holds the temporary .dl files written in this run, which are renamed to their final names
	 * once the page itself is in place.
	 */
	private static ArrayList<File> downloadedFiles;
	private static String HomeSaveDir;
	/**
	 * When false, a resource whose final file already exists is not downloaded again.
	 */
	private static boolean isWriteExistFile;

	/**
	 * 下载一个页面到指定home文件夹下
	 * @param url 页面地址
	 * @param htmlText 页面文字内容
	 */
	public static void startDownload(String url, String htmlText, boolean isWriteExistFile){
		HtmlDownloader.isWriteExistFile = isWriteExistFile;
		downloadedUrls=new ArrayList<String>();
		downloadedFiles=new ArrayList<File>();
		// The page is first written to the home data path plus .dl, and that file's parent
		// directory also serves as the save root for all resources.
		File tempFile = new File(App.getHomeFileDataPath()+".dl");
		File homeDir = new File(tempFile.getParent());
		homeDir.mkdirs();
		HomeSaveDir =homeDir.getPath();
		final Document doc = Jsoup.parse(htmlText, url);
		//无内容退出
		if (doc.body().html().length()<200){
			return;
		}
		//处理href文件，变成绝对路径
		Elements hrefs = doc.select("[href]");
		for (Element e : hrefs){
			e.attr("href",e.absUrl("href"));
		}

		//下载css文件
		Elements css = doc.select("link");
		for (Element link : css) {
			String absUrl = link.absUrl("href");
			String saveUrl = downloadRes(absUrl);
			if (saveUrl.endsWith("css"))dealCSS(new File(homeDir, saveUrl.substring(2)+".dl"), absUrl);
			link.attr("href", saveUrl);
		}
		//下载src文件
		Elements src = doc.select("[src]");
		for (Element element : src) {
			element.attr("src",downloadRes(element.absUrl("src")));
		}
		Elements styles = doc.select("[style]");
		for (Element element : styles) {
			element.attr("style",dealStyle(element.baseUri(),element.attr("style")));
		}

		try {
			try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile)))) {
				writer.write(doc.html());
			}

			// The old page is deleted so the temporary one can take its name. Resources are
			// renamed only if that rename succeeds; otherwise they keep their .dl suffix.
			File oldFile = new File(App.getHomeFileDataPath());
			oldFile.delete();
			if (tempFile.renameTo(oldFile)){
				for (File file : downloadedFiles) {
					// Cutting the last three characters removes the .dl suffix, and any existing
					// file with that name is deleted first.
					File newFile = new File(file.getPath().substring(0,file.getPath().length()-3));
					newFile.delete();
					file.renameTo(newFile);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String dealStyle(String uri,String style){
		if (!style.startsWith("background:url")) return style;
		int start = style.indexOf("(");
		int end = style.indexOf(")",start+1);
		if (end<=0 || start<0) return style;
		return style.substring(0, start+1)+downloadRes(getAbsUrl(style.substring(start+1,end), uri))+style.substring(end);
	}

	private static String downloadRes(String url){
		return downloadRes(HomeSaveDir,url);
	}

	private static String downloadRes(String cssImgSaveDir, String url){
		System.out.println("downloadRes:"+url);
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		// An address that is no valid URI, or one without a host such as a data: URI, keeps its
		// original URL.
		if (uri == null || uri.getHost() == null) return url;
		// The query string is not part of the saved path, so URLs that differ only in their query
		// map to the same file.
		File saveFile = new File(cssImgSaveDir + "/" + uri.getHost() + uri.getPath());
		String saveUrl = "./" + uri.getHost() + uri.getPath();
		// Canonical paths resolve .. segments, so a path that lands outside the save directory is
		// not downloaded and the original URL is kept.
		if (!isInsideDir(new File(cssImgSaveDir), saveFile)) {
			return url;
		}
		// The fetch is skipped when this run already handled the URL, or when the final file
		// exists and overwriting is off. The check looks at the final name, not the .dl file.
		if (!downloadedUrls.contains(url)&&(!saveFile.exists()||isWriteExistFile)) {
			File tempSaveFile = new File(saveFile.getPath() + ".dl");
			tempSaveFile.getParentFile().mkdirs();
			System.out.println("downloadRes To:"+tempSaveFile.getPath());
			try {
				URL website = new URL(url);
				URLConnection con = website.openConnection();
				// Only the connection has a 10-second timeout; the data is copied in 10 KB chunks
				// into the .dl file.
				con.setConnectTimeout(10000);
				try (InputStream in = con.getInputStream(); FileOutputStream dataOut = new FileOutputStream(tempSaveFile)) {
					byte[] bts = new byte[10240];
					int len = 0;
					while ((len = in.read(bts)) != -1) {
						dataOut.write(bts, 0, len);
					}
				}
				downloadedFiles.add(tempSaveFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("downloadRes Finished");
			// The URL is recorded even when the fetch threw, and ./host/path is still returned, so
			// the page points at the local path either way.
			downloadedUrls.add(url);
		}

		return saveUrl;
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			// A trailing separator is added so that a sibling such as /home/data2 does not pass as
			// being inside /home/data.
			if (!base.endsWith(File.separator)) base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 根据url返回页面文本内容
	 */
	private static String getHtml(String url){
		System.out.println("getHtml:"+url);
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			// Each line is followed by \n, so the original line endings are normalized; any
			// failure yields an empty string.
			BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
			while ((line = in.readLine()) != null) {
				sb.append(line).append("\n");
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Reads with the platform default charset and appends \n after every line, including the last.
	 * On failure it returns null instead of throwing.
	 */
	public static String getStringInFile(File file) {
		try {
			try (BufferedReader rd = new BufferedReader(new FileReader(file))) {
				String line;
				StringBuilder sb = new StringBuilder();
				while ((line = rd.readLine()) != null) {
					sb.append(line).append("\n");
				}
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Resolves url against base by attaching it to a detached <a> element whose base URI is base,
	 * then using Jsoup's absUrl.
	 */
	private static String getAbsUrl(String url, String base){
		final Element link = new Element(Tag.valueOf("a"), base);
		link.attr("url", url);
		return  link.absUrl("url");
	}

	/**
	 * 遍历css文件，找到url(***)中的资源，使其下载到css_imgs文件夹
	 */
	private static void dealCSS(File cssFile, String baseUri){
		if (!cssFile.exists()) return;
		File imgFile = new File(cssFile.getParent(),"css_imgs");
		imgFile.mkdirs();
		String css = getStringInFile(cssFile);
		// The lookbehind and lookahead capture just the text inside each url(...), matching lazily
		// up to the first ). A quoted URL ends with a quote, so it fails the extension test below.
		Pattern ptn = Pattern.compile("(?<=url\\()(.+?)(?=\\))");
		Matcher m = ptn.matcher(css);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String url = m.group();
			// Images already pointing into ./css_imgs are skipped, so a CSS file rewritten earlier
			// is not processed twice.
			if ((url.endsWith(".png")||url.endsWith("gif")||url.endsWith("jpg"))&&!url.startsWith("./css_imgs")) {
				// Images are saved below css_imgs beside the CSS file, so ./ex.com/img/b.png from
				// downloadRes becomes ./css_imgs/ex.com/img/b.png, a path relative to the CSS
				// file.
				String imgurl = downloadRes(imgFile.getPath(), getAbsUrl(url,baseUri));
				if (imgurl.startsWith("./")) {
					m.appendReplacement(sb, "./css_imgs"+imgurl.substring(1));
				}
			}
		}
		m.appendTail(sb);
		try {
			// The rewritten CSS goes back into the same .dl file, which startDownload renames
			// later.
			try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cssFile)))) {
				writer.write(sb.toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties dir recursively, deleting nested files and folders but leaving dir itself in place.
	 */
	private static void deleteDir(File dir){
		if (dir.isDirectory()) {
			for (File file: dir.listFiles()) {
				if (file.isDirectory())deleteDir(file);
				file.delete();
			}
		}
	}

}
