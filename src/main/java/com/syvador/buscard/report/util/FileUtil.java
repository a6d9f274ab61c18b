/*
 * Handles files in the app's private storage through an Activity, and plain directories through
 * File. downLoad starts a background thread that fetches a URL over HTTP GET and streams it into a
 * private file. While that thread runs, the URL stays in downloadingFiles, so a repeat request for
 * the same URL is ignored. writeBytesToFile and readFile do synchronous whole-file writes and
 * reads. Failures are swallowed and show only as false, null or a printed stack trace.
 */
package com.syvador.buscard.report.util;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileUtil {
	/**
	 * Keys are URLs currently being downloaded, with the URL as the value too; downLoad adds an
	 * entry and removes it in its finally block whether or not the download succeeded.
	 */
	public static Map<String,String> downloadingFiles = new ConcurrentHashMap<String,String>();
	/*
	 * 删除文件
	 */
	public static void delete(Activity context ,String fileName)
	{
		context.deleteFile(fileName);
	}
	/*
	 * 发起一个异步过程下载文件
	 */
	public static void downLoad(final Activity context,final String href,final String fileName){
		//已经在下载了
		if(downloadingFiles.containsKey(href))
			return;
		// Marked before the thread starts, so a second call for the same href made right away
		// returns at the check above.
		downloadingFiles.put(href, href);
		//异步执行
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				InputStream in = null;
				FileOutputStream fos = null;
				try {
					URL url=new URL(href);
					HttpURLConnection connection = (HttpURLConnection) url
				                    .openConnection();
					// Five-second limits apply to connecting and to each read; a stalled server
					// ends in an exception, and the entry is still cleared.
					connection.setReadTimeout(5 * 1000);
				    connection.setConnectTimeout(5 * 1000);
				    connection.setRequestProperty("Charset", "UTF-8");
				    connection.setRequestMethod("GET");
				    in = connection.getInputStream();
				    
				    if (in != null) { // 判断网络请求是否成功返回
				    	// MODE_PRIVATE replaces any existing file of that name, so a download that
				    	// fails midway can leave a partial file.
				    	fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				    	
				        byte[] b = new byte[1024];
				        int i = 0;
				        while ((i = in.read(b)) != -1) {
				            fos.write(b, 0, i);
				        }
				        if (fos != null) {
				            fos.close();
				            fos = null;
				        }
				    }
				    
				}
				catch(Exception e)
				{
					// The caller gets no failure signal; only the presence or content of the file
					// shows the outcome.
					e.printStackTrace();
				}
				finally{
					if(in!=null)
					{
						try{
							in.close();
						}
						catch(Exception e)
						{
						}
						in=null;
					}
					if(fos!=null)
					{
						try{
							fos.close();
						}
						catch(Exception e)
						{
						}
					}
					downloadingFiles.remove(href);
				}
			}
		}).start(); 
	}
	
	/**
	 * mode goes straight to openFileOutput, for example Context.MODE_APPEND to add to a file;
	 * returns false for null data or name or any I/O exception.
	 */
	public static boolean writeBytesToFile(Activity context,byte[] data,String fileName,int mode){
		if(data==null||fileName==null)
			return false;
		FileOutputStream fos = null;
		try{
			fos = context.openFileOutput(fileName, mode);
			fos.write(data, 0, data.length);
			if (fos != null) {
	            fos.close();
	            fos = null;
	        }
			return true;
		}
		catch(Exception e){
			return false;
		}
		finally{
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/*
	 * 判断文件是否存在
	 */
	public static boolean isExist(String dir,String fileName)
	{
		return new File(dir, fileName).exists();
	}
	/*
	 * 创建指定文件夹
	 */
	public static void mkdir(String dir){
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		
	}
	
	/**
	 * Creates the directory tree but not the file itself, so the returned File may not exist yet.
	 */
	public static File createFile(String dir,String fileName)
	{
		FileUtil.mkdir(dir);
		
		File file = new File(dir, fileName);
		return file;
	
	}

	
	/*
	 * 读取文件
	 */
	public static byte[] readFile(Activity context,String fileName)
	{
		FileInputStream is = null;
		ByteArrayOutputStream bos = null;
		try {
			is = context.openFileInput(fileName);
			bos = new ByteArrayOutputStream();
			
		    byte[] b = new byte[1024];
		    int n;
		    while ((n = is.read(b)) != -1) {
		        bos.write(b, 0, n);
		    }
		    // An empty file yields an empty array; a missing file or a read error yields null.
		    return bos.toByteArray();
		}
		catch(Exception e){
		}
		finally {
		    try {
				if (is!=null)
				is.close();
			} catch (Exception e) {
			}
		    try {
				if (bos!=null)
					bos.close();
			} catch (Exception e) {
			}
		}
	  
		
	   return null;
	}
}
