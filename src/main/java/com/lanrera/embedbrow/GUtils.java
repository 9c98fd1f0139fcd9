/*
 * Static helpers for an Android app that hosts an embedded runtime. The largest group unpacks
 * bundled assets into a local folder: it copies them, joins "gchunk" pieces into whole files, and
 * can unzip a bundled archive, so that locateExtractedFileByType can later find the results by
 * suffix. Other helpers convert between bytes, hex, slash-escaped text, delimited lists, JSON and
 * date strings, and wrap preferences, email intents, notifications, SMS and contacts queries.
 * Results from the contacts and notification helpers go back through GoDBWrap.postNotify. The
 * static ctx, act and isFetching fields are the only shared state.
 */
package com.lanrera.embedbrow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.lanrera.activity.GoDBVMActivity;
import com.google.android.gcm.GCMRegistrar;
import com.openda.apps.qxmobilewarehouse.GMainActivity;
import com.openda.apps.qxmobilewarehouse.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GUtils 
{
	/**
	 * Remembers the last non-null Context given to handleContext; it stays null until the first
	 * such call.
	 */
	private static Context ctx = null;
	/**
	 * Remembers the last non-null activity given to handleGoDBActivity, in the same way as ctx.
	 */
	private static GoDBVMActivity act = null;	
	/**
	 * Lookup table for bytesToHex: a value from 0 to 15 picks its uppercase hex digit.
	 */
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Set while a fetchContacts thread is working; a second fetch that sees it set reports an
	 * error and returns.
	 */
	static Boolean isFetching = false;
	
	/**
	 * Works as both setter and getter: a non-null argument replaces the stored Context, and
	 * passing null only reads the stored one.
	 */
	public static Context handleContext(Context sctx)
	{
		if(sctx!=null)
		{
			ctx = sctx;
		}
		return ctx;
	}
	/**
	 * Works as setter and getter like handleContext: passing null returns the stored activity
	 * without changing it.
	 */
	public static GoDBVMActivity handleGoDBActivity(GoDBVMActivity gAct)
	{
		if(gAct!=null)
		{
			act = gAct;
		}
		return act;
	}
	public static String getMimeFromURL(String url)
	{
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) 
		{
		    MimeTypeMap mime = MimeTypeMap.getSingleton();
		    type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}
	/**
	 * Captures the text that printStackTrace would print, so it can be logged or sent back as one
	 * string.
	 */
	public static String getStackTrace(Exception e)
	{
		StringWriter stringWriter = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(stringWriter);
	    e.printStackTrace(printWriter);
	    StringBuffer error = stringWriter.getBuffer();
		return error.toString();
	}
	/**
	 * Separate overload because UnsatisfiedLinkError is an Error, not an Exception, and so cannot
	 * be passed to the overload above.
	 */
	public static String getStackTrace(UnsatisfiedLinkError e)
	{
		StringWriter stringWriter = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(stringWriter);
	    e.printStackTrace(printWriter);
	    StringBuffer error = stringWriter.getBuffer();
		return error.toString();
	}	
	/**
	 * Replaces every literal (non-regex) occurrence, scanning left to right; after a match the
	 * search resumes past it, so "aaa" with "aa"→"b" gives "ba".
	 */
	public static String replace(String str, String pattern, String replace) 
	{
	    int s = 0;
	    int e = 0;
	    StringBuffer result = new StringBuffer();
	    while ((e = str.indexOf(pattern, s)) >= 0) 
	    {
	        result.append(str.substring(s, e));
	        result.append(replace);
	        s = e+pattern.length();
	    }
	    result.append(str.substring(s));
	    return result.toString();
	}
	/**
	 * Returns null for a null or empty array, and also when reading any element fails, so callers
	 * cannot tell these cases apart.
	 */
	public static  String[] getArrayFromJSONArray(JSONArray jarr)
	{
		String strArr[] = null;
		try
		{
			if(jarr!=null && jarr.length()!=0)
			{
				strArr = new String[jarr.length()];
				for(int i=0;i<strArr.length;i++)
				{
					strArr[i] = jarr.getString(i);
				}
			}
		}
		catch(Exception e)
		{
			strArr = null;
		}
		return strArr;
	}
	/**
	 * Expects JSON such as
	 * {"to":[..],"cc":[..],"bcc":[..],"subject":..,"message":..,"type":..,"files":[..],"launch":..}.
	 * getString and getJSONArray throw when a key is absent, so every one of these keys must be
	 * present; any failure is logged and no activity starts.
	 */
	public static void sendEmail(Context ctx,String JSONdef,GoDBWrap gWrap)
	{
	  try
	  {
		JSONObject jsonObj = new JSONObject(JSONdef);
		String	    toArr[] = getArrayFromJSONArray(jsonObj.getJSONArray("to"));
		String		sub     = null;
		String		msg     = null;
		String	    type    = null;
		String	    ccArr[] = null;
		String	    bccArr[] = null;
		String	    launch = null;
		
		// An empty "to" array comes back from getArrayFromJSONArray as null and is rejected here.
		if(toArr==null)
		{
			throw new Exception("to cannot be empty");
		}
		sub = jsonObj.getString("subject");
		if(sub==null)sub = "";
		
		msg = jsonObj.getString("message");
		if(msg==null)msg = "";

		type = jsonObj.getString("type");
		if(type==null)type = "text/plain";
				
		ccArr = getArrayFromJSONArray(jsonObj.getJSONArray("cc"));

		bccArr = getArrayFromJSONArray(jsonObj.getJSONArray("bcc"));
	
		// SEND_MULTIPLE lets EXTRA_STREAM carry a list of attachment URIs, not just one.
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType(type);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toArr);
		if(ccArr!=null)emailIntent.putExtra(android.content.Intent.EXTRA_CC, ccArr);
		if(bccArr!=null)emailIntent.putExtra(android.content.Intent.EXTRA_BCC, bccArr);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, sub);
		emailIntent.putExtra(Intent.EXTRA_TEXT, msg);

		JSONArray jsonArr = jsonObj.getJSONArray("files");
		if(jsonArr!=null)
		{
			ArrayList<Uri> uriArr = new ArrayList<Uri>();
			for(int i=0;i<jsonArr.length();i++)
			{
				uriArr.add(Uri.parse(jsonArr.getString(i)));
			}
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArr);
		}
		
		launch = jsonObj.getString("launch");
		if(launch==null)launch="";
		// Only the exact value "choose" shows the app chooser; any other value starts the intent
		// directly.
		if(launch.equals("choose"))
		{	
			ctx.startActivity(Intent.createChooser(emailIntent, "Choose Email App..."));
		}
		else
		{
			ctx.startActivity(emailIntent);
		}
	  }
	  catch(Exception e)
	  {
			Log.e("GoDB","Problem sending email "+getStackTrace(e));
	  }
	}
	/**
	 * Reads the whole file into memory in 1 MB reads. Any failure, including a missing file,
	 * returns null.
	 */
	public static byte[] getFileContent(String finpath)
	{
        byte[] data = null;
		try
		{
             byte[] buf = new byte[1024 * 1024];
             ByteArrayOutputStream bos = new ByteArrayOutputStream();             
             InputStream is = new FileInputStream(new File(finpath));
             int n;
             while ((n = is.read(buf)) > 0) 
             {
             	bos.write(buf,0,n);
             }
             is.close();
             data = bos.toByteArray();
             bos.close();             
        }
        catch(Exception e)
        {
        	data = null;
        }
		return data;
	}
	/**
	 * Matches names in the asset root without regard to case. If no name matches, the result is an
	 * empty array, not null. If several names differ only in case, their contents are joined one
	 * after another.
	 */
	public static byte[] getAsset(AssetManager mgr,String name)
	{
        byte[] data = null;
		try
		{
            byte[] buf = new byte[1024 * 1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();             
            String filelist[] = mgr.list("");
	        for (String filename : filelist) 
	        {
	        	if(filename.equalsIgnoreCase(name))
	        	{
	        		InputStream is = mgr.open(filename);
	        		int n;
	        		while ((n = is.read(buf)) > 0) 
	        		{
	        			bos.write(buf,0,n);
	        		}
	        		is.close();
	        		bos.close();
	        	}
	        }
	        data = bos.toByteArray();
        }
        catch(Exception e)
        {
        	data = null;
        }
		return data;
	}	
	/**
	 * Copies an asset path into root recursively. root is joined to the path without adding a
	 * separator, so it must end with one. An asset path that lists no children is treated as a
	 * file.
	 */
	public static void copyFileOrDir(AssetManager assetManager,String root,String path) 
	{
	    try 
	    {
	        String assets[] = assetManager.list(path);
	        if (assets.length == 0) 
	        {
	            copyFile(assetManager,root,path);
	        } 
	        else 
	        {
	            String fullPath = root + path;
	            File dir = new File(fullPath);
	            // mkdir creates only the last directory level; this is enough because the
	            // recursion always creates the parent first.
	            if (!dir.exists())
	                dir.mkdir();
	            for (int i = 0; i < assets.length; ++i) 
	            {
	                // At the top level the path is "", so child names are used as they are, with
	                // no leading slash.
	                if(path.equals(""))
	                {
	                    copyFileOrDir(assetManager,root,assets[i]);
	                }
	                else
	                {
	                    copyFileOrDir(assetManager,root,path+"/"+assets[i]);
	                }
	            }
	        }
	    } 
	    catch (IOException ex) 
	    {
	        Log.e("GoDB", "I/O Exception", ex);
	    }
	}

	/**
	 * Copies one asset to root+filename. Errors are swallowed after both streams are closed, so
	 * callers get no signal that the copy failed.
	 */
	private static void copyFile(AssetManager assetManager,String root,String filename)
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = assetManager.open(filename);
			String newFileName = root + filename;
			out = new FileOutputStream(newFileName);

			byte[] buffer = new byte[100*1024];
			int read;
			while((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
		}
		catch(Exception e)
		{
			try { if(in != null) in.close(); if(out != null) out.close(); } catch(Exception e1) {}
		}
	}	
	/**
	 * Copies every asset into folder, then scans the copied root files. A plain .bdb or .db name
	 * is kept as it is. For a "gchunk" piece, the text after its first dot names the target, so
	 * "gchunk2.app.bdb" gives "app.bdb". Each target is then rewritten from the assets, and the
	 * .bdb name is returned, or null on failure. If several candidates exist, the last one listed
	 * wins.
	 */
	public static String extractResourcesNew(Activity ctx,AssetManager mgr,String folder)
	{
		String bdbFileName = null;
		String bdbDbFileName = null;
		ArrayList<String>bdbFiles = new ArrayList<String>();
		ArrayList<String>dbFiles = new ArrayList<String>();			
		copyFileOrDir(mgr,folder,"");
		File f = new File(folder);
        String filelist[] = f.list();
        // "gchunk"-prefixed files are pieces of one file; the copies are removed and the pieces joined from the assets
        for (String filename : filelist) 
		{
			if (filename.endsWith(".bdb") && filename.startsWith("gchunk") == false)
            {
              	bdbFileName = filename;                  
            }
            else if (filename.endsWith(".bdb") && filename.startsWith("gchunk") == true)
            {
               	bdbFileName = filename.substring(filename.indexOf(".") + 1);
                bdbFiles.add(filename);
                File bdbChunk = new File(folder,filename);
                bdbChunk.delete();
            }
            
            if (filename.endsWith(".db") && filename.startsWith("gchunk") == false)
            {
      	     bdbDbFileName = filename;
                 
            }
            else if (filename.endsWith(".db") && filename.startsWith("gchunk") == true)
            {
                 bdbDbFileName = filename.substring(filename.indexOf(".") + 1);
                 dbFiles.add(filename);
                 File dbChunk = new File(folder,filename);
                 dbChunk.delete();                  
            }   
		}
            
        // Without a .bdb the method returns null, but the files copied above stay in folder.
        if(bdbFileName == null)
        {
        	return null;
        }
        Collections.sort(bdbFiles);
           InputStream is;
            int n;
            try 
            {             
            	byte[] buf = new byte[1024 * 200];
            	File bdb = new File(folder,bdbFileName);
            	OutputStream os = new FileOutputStream(bdb);                                   
            	// With no pieces, the target is written again straight from the asset of the same
            	// name, overwriting the copy that copyFileOrDir made.
            	if(bdbFiles.size() == 0)
            	{
            		is = mgr.open(bdbFileName);
            		while ((n = is.read(buf)) > 0) 
            		{
            			os.write(buf,0,n);
            		}
            		is.close();
            	}
            	else
            	{
						// GComparator decides the order in which pieces are appended, and so the
						// byte order of the joined file.
						Collections.sort(bdbFiles, new GComparator()); 
            		Iterator <String>itr = bdbFiles.iterator();
            		while(itr.hasNext())
            		{
            			String fname = itr.next();                        	
            			is = mgr.open(fname);
            			while ((n = is.read(buf)) > 0) 
            			{
            				os.write(buf,0,n);
            			}
            			is.close();
            		}
            	}
            	os.close();                                   
            	// The .db companion is optional; a .bdb alone is enough for success.
            	if(bdbDbFileName != null)
            	{
            		bdb = new File(folder,bdbDbFileName);
            		os = new FileOutputStream(bdb);
            		if(dbFiles.size() == 0)
            		{
            			is = mgr.open(bdbDbFileName);
                        while ((n = is.read(buf)) > 0) 
                        {
                        	os.write(buf,0,n);
                        }
                        is.close();
                    }
                    else
                    {
                    	Collections.sort(dbFiles, new GComparator());                                   
                        Iterator <String>itr = dbFiles.iterator();
                        while(itr.hasNext())
                        {
                        	String fname = itr.next();
                            is = mgr.open(fname);
                            while ((n = is.read(buf)) > 0) 
                            {
                                os.write(buf,0,n);
                            }
                            is.close();
                        }
                   }
                   os.close();                                   
            }                              
            
    	}
        catch(Exception e)
        {
        	// Any I/O failure during joining makes the method return null, even if the .bdb was
        	// already written.
        	Log.d("GoDB","extractResourcesNew error : ");
        	bdbFileName = null;
        }
        return bdbFileName;        
	}
	/**
	 * Copies app.bdb first. If the asset root has a file named exactly "assets.jar", it is copied,
	 * unzipped into folder and deleted; otherwise the "gchunk*.jar" pieces are joined into
	 * assets.jar and unzipped. Returns "app.bdb" when unzipping succeeds, and null when there are
	 * no assets or jars, unzipping fails, or an error occurs.
	 */
	public static String extractResources(AssetManager mgr,String folder)
	{
		byte buf[] = new byte[1024*200];
		// copyFile swallows its own errors, so a missing app.bdb does not stop extraction.
		copyFile(mgr,folder,"app.bdb");
		ArrayList<String> jarFiles = new ArrayList<String>();
		try
		{
			String filelist[] = mgr.list("");
			if(filelist.length == 0)
				return null;
			for(int i = 0; i < filelist.length; i++)
			{
				if(filelist[i].equals("assets.jar"))
					{
						File assetOut = new File(folder,"assets.jar");
        	        	OutputStream os = new FileOutputStream(assetOut);
        	        	InputStream is = mgr.open(filelist[i]);
        	           	int n;
        	            while ((n = is.read(buf)) > 0) 
        	            {
        	            	os.write(buf,0,n);
        	            }
        	            is.close();
        	        	os.close(); 
						// The path is built by plain concatenation, so folder must end with a
						// separator for it to point at the file written just above.
						if(GUtils.unZipFile(folder+filelist[i],folder) == true)
						{
							new File(folder,"assets.jar").delete();
							return "app.bdb";
						}
						else
						{
							return null;
						}	
					}	  
			}
			// no single assets.jar: join the "gchunk" jar pieces into one
			for (String filename : filelist) 
	        {        	   
	        	if(filename.endsWith(".jar") && filename.startsWith("gchunk"))
	        	{
	        		jarFiles.add(filename);
	        	}
	        }
	        // Returns null when there is neither an "assets.jar" nor any "gchunk" jar piece.
	        if(jarFiles.size() == 0)
	            return null;
			File assetOut;
			OutputStream os;
			Collections.sort(jarFiles);
        	assetOut = new File(folder,"assets.jar");
        	os = new FileOutputStream(assetOut);
        	// Pieces are appended in GComparator order, which decides their byte order inside
        	// assets.jar.
        	Collections.sort(jarFiles, new GComparator());             	        	
			for(int i = 0; i<jarFiles.size(); i++)        		 
        	{
               	InputStream is;
    			int n;
    			String chunk = jarFiles.get(i);
    	    	is = mgr.open(chunk);
            	while ((n = is.read(buf)) > 0) 
            	{
            		os.write(buf,0,n);
            	}
            	is.close();
        	} 
			os.close();   				
			
			File assetsFile = new File(folder,"assets.jar");
			if(GUtils.unZipFile(assetsFile.getAbsolutePath(),folder) == true)
			{
				assetsFile.delete();
				return "app.bdb";
			}
			else
			{
				return null;
			}
		}
        catch(Exception e)
        {
        	Log.d("GoDB","extractResources error : ");
        	return null;
        }
	}
	/**
	 * Works like extractResourcesNew but reads names straight from the asset root instead of
	 * copying everything first. It also writes a .pem asset as "ROOT.pem", but only when exactly
	 * one exists, and copies each .ttf under its own name. Any exception returns null.
	 */
	public static String extractResources_old(AssetManager mgr,String folder)
	{
		String bdbFileName = null;
		String bdbDbFileName = null;
		ArrayList<String>bdbFiles = new ArrayList<String>();
		ArrayList<String>dbFiles = new ArrayList<String>();
		ArrayList<String>pemFiles = new ArrayList<String>();
		ArrayList<String>miscFiles = new ArrayList<String>();
		try
		{
			String filelist[] = mgr.list("");
	        for (String filename : filelist) 
	        {
	        	Log.d("GoDB","File : "+filename);
	        	if(filename.endsWith(".bdb") && filename.startsWith("gchunk") == false)
	        	{
	        		bdbFileName = filename;
	        	}
	        	else if(filename.endsWith(".bdb") && filename.startsWith("gchunk") == true)
	        	{
	        		bdbFileName = filename.substring(filename.indexOf(".")+1);
	        		bdbFiles.add(filename);
	        	}
	        	if(filename.endsWith(".db") && filename.startsWith("gchunk") == false)
	        	{
	        		bdbDbFileName = filename;
	        	}
	        	else if(filename.endsWith(".db") && filename.startsWith("gchunk") == true)
	        	{
	        		bdbDbFileName = filename.substring(filename.indexOf(".")+1);
	        		dbFiles.add(filename);
	        	}       	
	        	else if(filename.endsWith(".pem"))
	        	{
	        		pemFiles.add(filename);
	        	}
	        	else if(filename.endsWith(".ttf"))
	        	{
	        		miscFiles.add(filename);
	        	}
	        }
	        if(bdbFileName == null)
	        	return null;
	        // The join order below is decided by the GComparator sort.
	        Collections.sort(bdbFiles);
	        byte buf[] = new byte[1024*200];
        	File bdbOut = new File(folder,bdbFileName);
        	OutputStream os = new FileOutputStream(bdbOut);
        	InputStream is;
        	int n;
        	if(bdbFiles.size() == 0)
			{
        		is = mgr.open(bdbFileName);
				while ((n = is.read(buf)) > 0) 
				{
					os.write(buf,0,n);
				}
				is.close();
			}
			else
			{
				Collections.sort(bdbFiles, new GComparator());   		
				Iterator <String>itr = bdbFiles.iterator();
				while(itr.hasNext())
				{
					String fname = itr.next();                        	
					is = mgr.open(fname);
					while ((n = is.read(buf)) > 0) 
					{
						os.write(buf,0,n);
					}
					is.close();
				}
			}
			os.close();                                   
			if(bdbDbFileName != null)
			{
				bdbOut = new File(folder,bdbDbFileName);
				os = new FileOutputStream(bdbOut);
				if(dbFiles.size() == 0)
				{
					is = mgr.open(bdbDbFileName);
					while ((n = is.read(buf)) > 0) 
					{
						os.write(buf,0,n);
					}
					is.close();
				}
				else
				{
					Collections.sort(dbFiles, new GComparator());
					Iterator <String>itr = dbFiles.iterator();
					while(itr.hasNext())
					{
						String fname = itr.next();
						is = mgr.open(fname);
						while ((n = is.read(buf)) > 0) 
						{
							os.write(buf,0,n);
						}
						is.close();
					}
				}
				os.close();                                   
			}
			int n1;
			// With zero or several .pem assets, no ROOT.pem is written.
			if(pemFiles.size() == 1)
			{
				File pemOut = new File(folder,"ROOT.pem");
				os = new FileOutputStream(pemOut);
				Iterator <String>itr = pemFiles.iterator();
				while(itr.hasNext())
				{
					String fname = itr.next();
					buf = new byte[1024*200];
					is = mgr.open(fname);
					while ((n1 = is.read(buf)) > 0) 
					{
						os.write(buf,0,n1);
					}
					// The loop runs once because the list holds exactly one name, so closing os
					// inside it is fine.
					os.close();
					is.close();
				}
			}  
			OutputStream miscOs;
			Iterator <String>itr = miscFiles.iterator();
			while(itr.hasNext())
			{
				String fname = itr.next();
				File miscOut = new File(folder,fname);
				miscOs = new FileOutputStream(miscOut);
				buf = new byte[1024*200];
				is = mgr.open(fname);
				while ((n1 = is.read(buf)) > 0) 
				{
					miscOs.write(buf,0,n1);
				}
				miscOs.close();
				is.close();
			}
		}
        catch(Exception e)
        {	
        	bdbFileName = null;
        }
		return bdbFileName;
	}
	public static boolean fileExists(String folder,String fname)
	{
		File f = new File(folder,fname);
		return f.exists();
	}
	public static long fileSize(String folder,String fname)
	{
		File f = new File(folder,fname);
		// File.length gives 0 for a missing file, so a missing file and an empty file look the
		// same here.
		return f.length();
	}	
	/**
	 * Returns the first name in folder whose lower-cased form ends with ftype. Case is ignored,
	 * and the result depends on the order f.list gives. Returns null when folder cannot be listed
	 * or nothing matches.
	 */
	public static String locateExtractedFileByType(String folder,String ftype)
	{
		String fileName = null;
		File f = new File(folder);
		if(f!=null)
		{
			ftype = ftype.toLowerCase();
			String filelist[] = f.list();
			if(filelist!=null)
			{
				for(int i = 0; i<filelist.length;i++)
				{
					String s = filelist[i].toLowerCase();
					if(s.endsWith(ftype)==true)
					{
						fileName = filelist[i];
						break;
					}	
				}
			}
		} 
		return fileName;
	}
	/**
	 * Parses strings such as "Android1280x720" into {1280, 720}. Anything without "android"
	 * followed by digits, an "x" and digits gives {-1, -1}.
	 */
	public static int[] getResolutionFromPlatformStr(String platform)
	{
		int sz[] = {-1,-1};
		platform = platform.toLowerCase();
		// An index above 7 means at least one character sits between "android" and the "x".
		if(platform.startsWith("android") && platform.indexOf("x") > 7)
		{
			try
			{
				int idx = platform.indexOf("x");
				int width = Integer.parseInt(platform.substring(7,idx));
				int height = Integer.parseInt(platform.substring(idx+1));
				sz[0] = width;
				sz[1] = height;
			}
			catch(Exception e)
			{
				sz[0] = -1;
				sz[1] = -1;
			}
		}
		return sz;
	}
	/**
	 * A null value removes the key, and a null name does nothing. commit writes synchronously
	 * before returning.
	 */
	public static void handleSharedPref(Context ctx,String name,String value)
	{
		if(name!=null)
		{
			SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor sEdit = sPref.edit();
			if(value==null)
			{
				sEdit.remove(name);
			}
			else
			{
				sEdit.putString(name,value);
			}
			sEdit.commit();
		}
	}
	/**
	 * Returns "" for an absent key, so an absent key and an empty stored value cannot be told
	 * apart.
	 */
	public static String getSharedPref(Context ctx,String name)
	{
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sPref.getString(name,"");
	}
	/**
	 * Reverses escapeGoDBStringBin: "/" plus two hex digits becomes one byte, and other bytes pass
	 * through. A "/" in the last position ends decoding and is dropped. A "/" with only one byte
	 * after it throws, and the catch then returns the input unchanged.
	 */
	public static byte[] getDescapedStringData(byte[] data)
	{
		byte[] dst;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			for(int i = 0; i<data.length;i++)
			{
				byte b;
				// '/' followed by two hex digits encodes one byte
				if(data[i] == '/')
				{
					if(i+2 > data.length)
					{
						break;
					}
					// The high digit is shifted into a signed byte and the low digit is added. For
					// "/FF" this gives (byte)240 = -16, plus 15 = -1, and bos.write stores the low
					// 8 bits, 0xFF.
					b = (byte)(Character.digit((char)data[i+1],16) << 4);
					b += (byte)Character.digit((char)data[i+2],16);
					i+=2;
					bos.write(b);
				}
				else
				{
					bos.write(data[i]);
				}
			}
			dst = bos.toByteArray();
		}
		catch(Exception e)
		{
			dst = data;
		}
		return dst;
	}
	public static String[] csv2Array(String srcStr,int delimC)
	{
		return csv2Array(srcStr,String.valueOf((char)delimC));
	}
	/**
	 * Splits srcStr on delims[0] into pairs and each pair on delims[1]; for example, "a=1;b=2"
	 * with {";","="} gives {a=1, b=2}. Returns null for null input, a delims array whose length is
	 * not 2, or a single pair such as "a=1". Pieces that do not split into exactly two parts are
	 * skipped, and a repeated name keeps its last value.
	 */
	public static HashMap<String, String> getNamesValsMap(String srcStr,String[] delims)
	{
		HashMap <String,String>valMap = new HashMap <String,String>();
		String[] nValArr = null;
		if(srcStr!=null && delims!=null)
		{
			if(delims.length!=2)
			{
				valMap = null;
			}
			else
			{
				nValArr = GUtils.csv2Array(srcStr,delims[0]);
				if(nValArr.length==1)
				{
					valMap = null;
				}
				else
				{
					for(int i = 0;i<nValArr.length;i++)
					{
						String valArr[] = GUtils.csv2Array(nValArr[i],delims[1]);
						if(valArr.length==2)
						{
							valMap.put(valArr[0],valArr[1]);
						}
					}
				}
			}	
		}
		else
		{
			valMap = null;
		}
		return valMap;
	}
	/**
	 * Returns one trimmed field per delimiter-separated part, keeping empty fields: "a, ,b" with
	 * "," gives {"a","","b"}, and text with no delimiter gives a single field.
	 */
	public static String[] csv2Array(String srcStr,String delimiter)
	{
		int count=1,pos=-1,prevPos=0;
		String DST[];
		// first pass counts the fields, second pass fills them
		while(true)
		{
			pos = srcStr.indexOf(delimiter,pos+1);
			if(pos<0)
			{
				break;
			}
			count++;
		}
		// count is the number of delimiters plus one, which exactly fits the fields filled below,
		// including the last one.
		DST = new String[count];
		pos=-1;
		count = 0;
		while(true)
		{
			pos = srcStr.indexOf(delimiter,pos+1);
			if(pos<0)
			{
				break;
			}
			DST[count++] = srcStr.substring(prevPos,pos).trim();
			prevPos = pos+delimiter.length();
		}
		DST[count] = srcStr.substring(prevPos).trim();
		return DST;
	}

	/**
	 * Creates or overwrites the file. All errors are swallowed, so callers cannot detect a failed
	 * write.
	 */
	public static void writeToFile(String localFileName,byte [] content)
	{
		try 
		{
			File f = new File(localFileName);
			
			BufferedOutputStream bos = new BufferedOutputStream(new
			FileOutputStream(f));
			bos.write(content);
			bos.flush();
			bos.close();
		}
		catch (Exception e)
		{}
	}		
	/**
	 * Null or non-numeric text, or a value outside the int range, gives false, because
	 * Integer.parseInt throws NumberFormatException in each case.
	 */
	public static boolean isInteger(String str) 
	{
		boolean isValid = false;

		try 
		{
			Integer.parseInt(str);
			isValid = true;
		} 
		catch(NumberFormatException e)
		{}

		return isValid;
	}
	/**
	 * Returns -1 for null or unparsable input, so a real "-1" cannot be told apart from a failure.
	 */
	public static int toInt(String str)
	{
		int retVal;
		try
		{
			if(str==null)str="";
			retVal = Integer.parseInt(str);
		}
		catch(Exception e)
		{
			retVal = -1;
		}		
		return retVal;
	}	
	public static String escapeGoDBStringBin(byte[] SrcBuf)
	{
		return escapeGoDBStringBin(SrcBuf,0,SrcBuf.length);
	}

	/**
	 * Bytes in the range start (inclusive) to end (exclusive) are kept as characters when they lie
	 * in 32..127 and are not "/". All other bytes become "/" plus two uppercase hex digits, so '/'
	 * gives "/2F" and newline gives "/0A". Bytes of 0x80 and above are negative in Java, so they
	 * are always escaped; BigInteger(1, ...) reads the byte as unsigned, so 0xE9 gives "/E9".
	 */
	public static String escapeGoDBStringBin(byte[] SrcBuf,int start,int end)
	{
		StringBuffer DestBuf = new StringBuffer();
		int ch;
		byte oneByte[] = new byte[1];
		for (int i = start; i < end; i++)
		{
			ch = SrcBuf[i];
			if(ch>=32 && ch<=127 && ch!='/')
			{
				DestBuf.append((char)ch);
			}
			else  
			{
				oneByte[0] = SrcBuf[i];
				DestBuf.append(String.format("/%02x", new BigInteger(1, oneByte)).toUpperCase());
			}
		}
		return (DestBuf.toString());
	}
	@SuppressLint("SimpleDateFormat")
	public static String convertDateTime(Date dateObj)
	{
		// The pattern is applied in the device's default time zone. A null or bad date leaves the
		// result as "".
		DateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		String dateStr = "";
		try
		{
			dateStr = df.format(dateObj);
		}
		catch(Exception e)
		{
		}
		return dateStr; 
	}
	/**
	 * Takes milliseconds since the epoch as text. Unparsable input gives "", and "0" gives the
	 * epoch instant in the default time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String convertDateTimeLongStr(String dateObj)
	{
		DateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		String dateStr = "";
		try
		{
			Date date = new Date(Long.parseLong(dateObj));
			dateStr = df.format(date);
		}
		catch(Exception e)
		{
		}
		return dateStr; 
	}	
	public static boolean detectOpenGLES20(Context context)
	{
		return false;
	}
	/**
	 * Writes a PNG file under the external storage root. PNG is lossless, so Bitmap.compress
	 * ignores the quality value of 90. Returns false on any failure.
	 */
	public static boolean saveBitmapToFile(Bitmap bmp,String tmpFileName)
	{
		boolean status;
		FileOutputStream out;
		try 
		{
	           out = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + tmpFileName);
	           bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
	           out.close();
	           status = true;
	    } catch (Exception e) 
	    {
	    	Log.d("GoDB","saveBitmapToFile error : "+tmpFileName);
	        status = false;
	    }
		return status;
	}
    /**
     * Reads pairs of hex digits, so the input must have even length; for example, "0AFF" gives
     * {0x0A, (byte)0xFF}.
     */
    public static byte[] hexToBytes(String s) 
    {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) 
		{
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
	/**
	 * Masking with 0xFF treats each byte as unsigned, then the high and low 4-bit halves each pick
	 * a digit. For example, (byte)-1 gives "FF". The output round-trips through hexToBytes.
	 */
	public static String bytesToHex(byte[] bytes) 
	{
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) 
        {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
	/**
	 * GCMRegistrar throws when the device or the manifest cannot use GCM. The exception text is
	 * appended to reason and the method returns false.
	 */
	public static boolean checkForGCMCapability(Context ctx,StringBuffer reason)
	{
		boolean status;
		try
		{
			GCMRegistrar.checkDevice(ctx);
			GCMRegistrar.checkManifest(ctx);
			status = true;
		}
		catch(Exception e)
		{
			reason.append("Error:"+e.toString());
			status = false;
		}
		return status;
	}
	
	/**
	 * Delivers notifications stored in the "pending_notifications" preference, separated by char
	 * 254, then clears the preference. Empty entries are skipped. With a null gWrap nothing is
	 * posted and the stored list is kept.
	 */
	public static void postPendingNotifications(Context ctx,GoDBWrap gWrap)
	{
		if(gWrap!=null)
		{
			String pnStr = getSharedPref(ctx,"pending_notifications");
			if(pnStr!=null && pnStr.length()>0)
			{
				String arr[] = csv2Array(pnStr,254);
				if(arr!=null)
				{
					for(int i = 0;i<arr.length;i++)
					{
						if(arr[i].length()>0)
						{
							gWrap.postNotify(gWrap.tbc,0xe6,1,"notification_received",arr[i]);
						}
					}
				}
			}
			handleSharedPref(ctx,"pending_notifications",null);
		}
	}
	public static ArrayList<String> getSMSFromStore(Context ctx,String folder,String cond,StringBuffer error)
	{
		ArrayList<String> sArr = null;
		try
		{
			Uri smsUri = Uri.parse("content://sms/"+folder);
			String[] prj = new String[] { "_id", "address", "date", "body" };
			ContentResolver cr = ctx.getContentResolver();
			Cursor c = cr.query(smsUri, prj,cond,null, "date desc");
			sArr = new ArrayList<String>();
			StringBuilder sMsg = new StringBuilder();
			// The count bound is only a safeguard; the loop really ends when moveToNext reports no
			// more rows.
			for (int j = 0,k = c.getCount(); j <= k; j++) 
			{
					if(c.moveToNext() == false)
					{
						break;
					}
					sMsg.setLength(0);
					sMsg.append(c.getInt(0)).append("|").append(c.getString(1)).append("|").append(convertDateTimeLongStr(c.getString(2))).append("|").append(c.getString(3));
					sArr.add(sMsg.toString());
			}
			c.close();
		}
		catch(Exception e)
		{
			try 
			{
				if(error!=null)
				{
					error.append(e.toString());
				}
				sArr = null;
			} 
			catch (Exception e1) 
			{}
		}
		return sArr;
	}
	/**
	 * Encodes with the platform default charset and decodes as UTF-8. Where the default is UTF-8,
	 * as on Android, ordinary text comes back unchanged.
	 */
	public static String toUnicode(String srcStr)
	{
		String dstStr = "";
		try
		{
			dstStr = new String(srcStr.getBytes(), "UTF-8");
		}
		catch(Exception e)
		{
		}
		return dstStr;		
	}
	/**
	 * Encodes as UTF-8 and decodes with the platform default charset; it is the mirror of
	 * toUnicode. Failures give "".
	 */
	public static String toUtf8(String srcStr)
	{
		String dstStr = "";
		try
		{
			byte bstr[] = srcStr.getBytes("UTF-8");
			dstStr = new String(bstr);
		}
		catch(Exception e)
		{
		}
		return dstStr;		
	}
	/**
	 * Accepts only JSON objects: text such as "[1]" makes the JSONObject constructor throw, so the
	 * result is false.
	 */
	public static boolean isValidJSON(String s)
	{
		boolean retval = false;
		if(s!=null)
		{
			try 
			{
				JSONObject json = new JSONObject(s);
				if(json!=null)
					retval = true;				
			} catch (JSONException ex) 
			{
				retval = false;
			}
		}
		return retval;
	}
	/**
	 * Always posts with notification id 0, so each new notification replaces the previous one.
	 * Tapping it opens GMainActivity as a launcher intent and clears the notification. The sound,
	 * lights and vibration settings come from static flags in GoDBVMActivity.
	 */
	public static void gCreateNotification(Context context,String contentTitle,String contentBody)
	{
		    String ns = Context.NOTIFICATION_SERVICE;
		    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		    int icon = R.drawable.icon;
		    CharSequence tickerText = contentBody;
		    long when = System.currentTimeMillis();
		    Notification notification = new Notification(icon, tickerText, when);
		    notification.flags |= Notification.FLAG_AUTO_CANCEL;
		    if(GoDBVMActivity.playSoundOnNotification == true)notification.defaults |= Notification.DEFAULT_SOUND;
		    if(GoDBVMActivity.lightsOnNotification == true)notification.defaults |= Notification.DEFAULT_LIGHTS;
		    if(GoDBVMActivity.vibrateOnNotification == true)notification.defaults |= Notification.DEFAULT_VIBRATE;
		    Intent intent = new Intent();
		    intent.setAction(Intent.ACTION_MAIN);
		    intent.addCategory(Intent.CATEGORY_LAUNCHER);
		    ComponentName component = new ComponentName(context, GMainActivity.class);
		    intent.setComponent(component);
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		    notification.setLatestEventInfo(context,contentTitle,contentBody, contentIntent);
		    mNotificationManager.notify(0, notification);
	}
	/**
	 * Extracts each entry to dest+name, so dest must end with a separator. File entries are
	 * written without creating parent folders, so those folders must come from earlier directory
	 * entries. Any failure returns false, and files already written remain.
	 */
	private static boolean unZipFile(String src,String dest)
	{
		boolean status = true;
		try
		{
			FileInputStream fileInputStream = new FileInputStream(src);
			ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInputStream.getNextEntry()) != null)
			{
				String zipEntryName = zipEntry.getName();
				File file = new File(dest+zipEntryName);
				// An entry whose resolved path falls outside dest, such as "../x", makes the
				// method throw and stop.
				if(!isInsideFolder(new File(dest), file))
				{
					throw new IOException("Zip entry outside target folder: "+zipEntryName);
				}
				if(zipEntry.isDirectory())
				{
                    file.mkdirs();
                }
                else
                {
            		byte[] buffer = new byte[100*1024];
                	FileOutputStream fileOutputStream = new FileOutputStream(file);
                	BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream,100*1024);
                	int count;
                	while ((count = zipInputStream.read(buffer,0,100*1024)) != -1)
                	{
                		bufferedOutputStream.write(buffer, 0, count);
                    }
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    buffer = null;
                }
            }
			zipInputStream.close();
		}
		catch(Exception e)
		{
			Log.d("GoDB","unZipFile error : "+src+"->"+dest);
			status = false;
		}
		return status;
	}	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator to
	 * the prefix stops a sibling such as "/data/app2" from matching the base "/data/app".
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
    /**
     * Returns true as soon as any indicator is found: "test-keys" in the build tags,
     * Superuser.apk, an "su" file in one of the listed folders, or an installed package from the
     * list. Returns false only when every check fails.
     */
    public static boolean isDeviceRooted(Context ctx) 
    {
    	boolean retval = true;
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) 
        {
        	return retval;
        }
        try 
        {
            if(new File("/system/app/Superuser.apk").exists())
            	return retval;
        }
        catch(Throwable t)
        {}
        String str[] = {"/","/sbin/","/system/bin/","/system/xbin/","/data/local/xbin/","/data/local/bin/","/system/sd/xbin/","/system/bin/failsafe/","/data/local/"};
        for(String s:str)
        	if(new File(s,"su").exists())
        	{
            	return retval;
        	}
        PackageManager pm = ctx.getPackageManager();
        str = new String[] { "com.noshufou.android.su","com.thirdparty.superuser","eu.chainfire.supersu","com.koushikdutta.superuser","com.zachspong.temprootremovejb","com.ramdroid.appquarantine" };
        for(String s:str)
        {
            // getPackageInfo throws when the package is not installed, so reaching the return
            // means the package is present.
            try
            {
                pm.getPackageInfo(s, PackageManager.GET_ACTIVITIES);
                return retval;
            }
            catch (Exception e)
            {
            	
            }
        }
        return false;
    }	
    /**
     * Unlike unZipFile, this joins location and the entry name with a separator and creates
     * missing parent folders. It returns false only on IOException; other exceptions reach the
     * caller.
     */
    public static boolean unZipFile1(String zipFile, String location)
    {
     int size;
     int BUFFER_SIZE = 100*1024;
     byte[] buffer = new byte[BUFFER_SIZE];

     try 
     {
      ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
      ZipEntry ze = null;
      while ((ze = zin.getNextEntry()) != null)
      {
       String extractFileName = ze.getName();
       File newFile = new File(location + File.separator + extractFileName);
       if(!isInsideFolder(new File(location), newFile))
       {
        throw new IOException("Zip entry outside target folder: " + extractFileName);
       }
       if(ze.isDirectory())
       {
        newFile.mkdirs();
        continue;
       }
       File parent = new File(newFile.getParent());
       if(!parent.exists())
       {
        parent.mkdirs();
       }
       FileOutputStream fout = new FileOutputStream(newFile); 
       while((size = zin.read(buffer)) > 0)
       {
        fout.write(buffer,0,size);
       }
       fout.close(); 
      } 
     zin.closeEntry(); 
     zin.close();
    }
     catch(IOException e)
    {
     return false;
    }
    return true;
    }  
    /**
     * Starts a background thread and returns at once. Results arrive through postNotify: type 1
     * every 5 included contacts with "n/total" and the JSON so far, type 2 "done" with the full
     * array, and type 3 for errors. For example, 12 contacts give reports at 5/12 and 10/12, then
     * done.
     */
    public static synchronized void fetchContacts(final Context ctx,final GoDBWrap gWrap)
    {
    	(new Thread(new Runnable()
		{
			public void run()
			{
				// The flag is checked and set under one lock, so a second call cannot start a
				// fetch while one is running.
				synchronized (isFetching) 
				{
					if(isFetching==true)
					{
						if(gWrap!=null)
						{
							gWrap.postNotify(gWrap.tbc,0xcf,3,"error","*Error:Already in process");
						}
						return;
					}
					isFetching = true;
				}
				try 
				{
					ContentResolver contentResolver = ctx.getContentResolver();

					Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,null, null, null, null);

					JSONArray contacts = new JSONArray();
		
					int tCount = cursor.getCount();
					// With no contacts, the flag is cleared and "done" is posted with "[]".
					if (tCount <= 0)
					{
						cursor.close();
						synchronized (isFetching) 
						{
							isFetching = false;
						}
						if(gWrap!=null)
						{
							gWrap.postNotify(gWrap.tbc,0xcf,2,"done",contacts.toString());
						}
						return;
					}
					int ptr = 0;
					while(cursor.moveToNext()) 
					{
						JSONObject contact = new JSONObject();

						String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
						contact.put("ID",contact_id);
		 
						String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						contact.put("DISPLAY_NAME",name);
   
						int hasPhoneNumber = -1; 
						try
						{
							hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
						}
						catch(Exception e){hasPhoneNumber = -1;}		 
		 
						// Only contacts whose HAS_PHONE_NUMBER parses to a number (0 included) are
						// added and counted, so the final count can stay below tCount.
						if (hasPhoneNumber >= 0)
						{
							Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",new String[] { contact_id }, null);
			
							JSONArray phNumbers = new JSONArray();
			 
							while (phoneCursor.moveToNext())
							{
								String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								phNumbers.put(phoneNumber);
							}

							phoneCursor.close();
							contact.put("PHONE_NUMBERS",phNumbers);
			 
							Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",new String[] { contact_id }, null);
			 
							JSONArray emails = new JSONArray();
			 
							while (emailCursor.moveToNext())
							{
								String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
								emails.put(email);
							}
			 
							emailCursor.close();

							// EMAILS is added only when non-empty, while PHONE_NUMBERS is always
							// present, possibly as [].
							if(emails.length() > 0)
							{
								contact.put("EMAILS",emails);
							}
			
							contacts.put(contact);
							ptr++;
							// report progress every 5 contacts
							if(ptr%5 == 0 && gWrap!=null)
							{
								gWrap.postNotify(gWrap.tbc,0xcf,1,String.valueOf(ptr) + "/" + String.valueOf(tCount),contacts.toString());
							}
						}
					}
					cursor.close();
					if(gWrap!=null)
					{
						gWrap.postNotify(gWrap.tbc,0xcf,2,"done",contacts.toString());
					}
				} 
				catch (Exception e) 
				{
					if(gWrap!=null)
					{
						gWrap.postNotify(gWrap.tbc,0xcf,3,"error","*Error:Error fetching contacts "+GUtils.getStackTrace(e));
					}
				}
				// The flag is cleared after both success and failure. The early returns above
				// either cleared it already or never set it.
				synchronized (isFetching) 
				{
					isFetching = false;
				}
			}
		})).start();
    	
    }

    /**
     * Runs on the caller's thread. It reads the first row at uri and posts "done" with a
     * one-element array, or [] when the cursor is empty. Any exception posts an error instead.
     */
    public static void pickContact(Context ctx,GoDBWrap gWrap,Uri uri)
    {
		ContentResolver contentResolver = ctx.getContentResolver();
		try 
		{
			JSONArray contacts = new JSONArray();
			JSONObject contact = new JSONObject();
			Cursor cursor = contentResolver.query(uri,null, null, null, null);
			if(cursor.moveToFirst())
			{
				String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				contact.put("ID",contact_id);
	 
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				contact.put("DISPLAY_NAME",name);
	   
				int hasPhoneNumber = -1; 
				try
				{
					hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
				}
				catch(Exception e){}		 
	 
				// An unparsable phone flag posts an error but does not stop the method; the phone
				// and email lookups and the final "done" still follow.
				if (hasPhoneNumber < 0)
				{
					if (gWrap != null)
					{
						gWrap.postNotify(gWrap.tbc, 0xcf, 3, "error","No Phone number Present");
					}
				}
				Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contact_id }, null);
		
				JSONArray phNumbers = new JSONArray();
		 
				while (phoneCursor.moveToNext())
				{
					String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					phNumbers.put(phoneNumber);
				}

				phoneCursor.close();
				contact.put("PHONE_NUMBERS",phNumbers);
				
				Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",new String[] { contact_id }, null);

				JSONArray emails = new JSONArray();

				while (emailCursor.moveToNext())
				{
					String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					emails.put(email);
				}

				emailCursor.close();

				if(emails.length() > 0) 
				{
					contact.put("EMAILS", emails);
				}
				contacts.put(contact);
			}
			cursor.close();
			if(gWrap!=null)
			{
				gWrap.postNotify(gWrap.tbc,0xcf,2,"done",contacts.toString());
			}
		} 
		catch (Exception e) 
		{
			if(gWrap!=null)
			{
				gWrap.postNotify(gWrap.tbc,0xcf,3,"error","*Error:Error pick contact "+GUtils.getStackTrace(e));
			}
		}
    	
    }
}
