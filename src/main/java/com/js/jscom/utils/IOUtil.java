/*
 * Helpers for moving text and bytes between strings, files and streams, writing text as UTF-8.
 * Most methods report failure by printing the stack trace and returning false, an empty string or
 * null instead of throwing; only fillInputStreamTo and copyStream pass IOExceptions on. readFile
 * and the UTF-8 overload both end in readInputStream(InputStreamReader), which, like copyStream,
 * stops when the thread is interrupted. writeOutputStream, readInputStream and
 * getBytesFromInputStream close the streams given to them, while copyStream and fillInputStreamTo
 * leave closing to the caller.
 */
package com.js.jscom.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class IOUtil {

	/**
	 * Returns true once write returns without error. The finally block closes the writer and with
	 * it outputStream, so that stream can't be used afterwards.
	 */
	public static boolean writeOutputStream(String string,OutputStream outputStream){
		OutputStreamWriter out=new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
		boolean flag=false;
		try {
			out.write(string);
			flag=true;
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return flag;
	}
	
	public static void writeToFile(File file, byte[] bytes, boolean append){
		FileOutputStream fileOutputStream=null;
		try {
			// When append is true, bytes are added to the end of an existing file; when false, its
			// contents are replaced. Failures are printed and otherwise ignored.
			fileOutputStream=new FileOutputStream(file, append);
			fileOutputStream.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileOutputStream!=null)fileOutputStream.close();
			} catch (Exception e2) {
			}
		}
	}

	public static void writeFile(String string, File saveFile) {
		try {
			// Missing parent directories are created first. The text is written as UTF-8 through
			// writeOutputStream, which already closes dataOut.
			if (saveFile.getParentFile() != null && !saveFile.getParentFile().exists())saveFile.getParentFile().mkdirs();
			FileOutputStream dataOut=null;
			dataOut = new FileOutputStream(saveFile);
			IOUtil.writeOutputStream(string, dataOut);
			try {
				dataOut.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 读取文件中的文本
	 * @param file
	 * @return 失败返回空字符串
	 */
	public static String readFile(File file){
		try {
			// Any failure, including a missing file, gives an empty string, so an empty file and
			// an error look the same to the caller.
			return readFileImpl(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	private static String readFileImpl(File file) throws Exception{
		FileInputStream fis=null;
		try {
			fis = new FileInputStream(file);
			return readInputStream(fis);
		}finally{
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 读满buffer或读到流结束为止
	 */
	public static void fillInputStreamTo(InputStream ins,byte[] buffer)throws IOException{
		// Loops because one read may return fewer bytes than asked: a 10-byte buffer on a 4-byte
		// stream fills positions 0 to 3, then stops at end of stream with the rest unchanged. The
		// caller cannot tell how many bytes arrived. A zero-length buffer ends on the first pass,
		// since that read returns 0.
		final int bufferlen = buffer.length;
		int bufferpos = 0;
		for (;;){
			final int readcount = ins.read(buffer, bufferpos, buffer.length - bufferpos);
			if (readcount == -1) break;
			bufferpos += readcount;
			if (bufferlen == bufferpos)break;
		}
	}

	/**
	 * 使用 utf-8 编码读取
	 */
	public static String readInputStream(InputStream inputStream)
	{
		return readInputStream(inputStream, "UTF-8");
	}
	private static String readInputStream(InputStream inputStream,String charset)
	{
		try {
			// An unknown charset name gives an empty string.
			return readInputStream(new InputStreamReader(inputStream, charset));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
	public static String readInputStream(InputStreamReader inputStreamReader)
	{
		BufferedReader br = null;;
		try {
			br = new BufferedReader(inputStreamReader);
			StringBuilder sb = new StringBuilder();
			char[] buff = new char[1024];
			int count = -1;
			for(;;){
				// Interruption is checked after each read of up to 1024 chars. Thread.interrupted
				// clears the flag, and the InterruptedException is caught below, so the caller
				// gets an empty string with the interrupt status cleared.
				count = br.read(buff);
				if (count == -1)break;
				if (Thread.interrupted()) throw new InterruptedException();
				sb.append(buff,0,count);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				// Closing the BufferedReader also closes the wrapped reader and its stream.
				if (br!=null)br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	
	public static byte[] getBytesFromFile(File file) {
		FileInputStream ins=null;
		try {
			ins=new FileInputStream(file);
			// A missing file gives null, and read errors inside getBytesFromInputStream give null
			// too.
			return getBytesFromInputStream(ins);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally{
			try {
				if (ins!=null)ins.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return null;
	}
	
	public static byte[] getBytesFromInputStream(InputStream inputStream) {
		if (inputStream==null)return null;
		// try-with-resources closes the caller's stream through the BufferedInputStream. Null
		// input or any read error gives null.
		try(BufferedInputStream in=new BufferedInputStream(inputStream)){
			try(ByteArrayOutputStream out=new ByteArrayOutputStream()){
				byte[] b=new byte[1024*16];
				int len;
				while((len=in.read(b))!=-1){
					out.write(b,0,len);
				}
				return out.toByteArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void copyStream(InputStream inputStream, OutputStream outputStream) throws InterruptedException, IOException {
		copyStream(inputStream, outputStream, 1024*16);
	}
    
	public static void copyStream(InputStream inputStream, OutputStream outputStream, int bufferSize) throws InterruptedException, IOException {
		final byte[] buffer = new byte[bufferSize];
		int count=0;
		while (true) {
			// If the thread was interrupted, the chunk just read is dropped. Neither stream is
			// closed or flushed here.
			if ((count = inputStream.read(buffer)) == -1) break;
			if (Thread.interrupted()) throw new InterruptedException();
			outputStream.write(buffer, 0, count);
		}
	}

}
