/*
 * Stores byte arrays as files in one directory, each file named by passing its string key through
 * keyToStoreName, which returns Utils.md5 of the key. The constructor probes whether external
 * storage accepts a new file, and prepareCacheDir uses that result to put the directory under
 * external storage or in the app's private storage. Callers get the single shared instance from
 * getInstance, then use saveBytesWithKey, exists and loadBytesWithKey, which all resolve the key
 * through getCacheFile.
 */
package com.jalvedex.cross.cache;

import android.content.Context;
import android.os.Environment;

import com.jalvedex.cross.promotion.CrossPromotion;
import com.jalvedex.cross.utils.Utils;

import java.io.File;

public class Cache {

	private Context context;
	private String cacheDirName;
	private File dir;
	private static Cache cache = null;
	/**
	 * Set to true only when the probe file is created; it stays false if storage is not mounted or
	 * if any exception is thrown.
	 */
	public boolean EXTERNAL_STORAGE_WRITABLE = false;

	private Cache(String name, Context c) {
		try {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// Mounted state alone does not prove writes work, so a probe file is created and
				// then deleted. Its name differs from the cache directory's, which may hold files.
				File testFile = new File(Environment.getExternalStorageDirectory(), "ppy_cross.probe"); 
				if(testFile.exists()){
					testFile.delete();
				}
				if(testFile.createNewFile()){
					EXTERNAL_STORAGE_WRITABLE = true;
					testFile.delete();
				}
			}
		} catch (Exception e) {
			Utils.e(e, "Failed to test external storage writable");
		} 
		// The writable flag is already settled here, which initCache needs because prepareCacheDir
		// reads it.
		cacheDirName = name;
		context = c;
		initCache();
	}
	/**
	 * Built lazily on the first call from CrossPromotion.ctx, so that context must be set before
	 * then; every later call returns the same instance.
	 */
	public static Cache getInstance(){
		if(cache == null){
			cache = new Cache("ppy_cross",CrossPromotion.ctx);
		}
		return cache;
	}

	public Context getContext() {
		return context;
	}
	
	public String getCacheDirName() {
		return cacheDirName;
	}
	
	public File getCacheDir() {
		return dir;
	}
	
	private boolean initCache() {
		prepareCacheDir();
		return Utils.exist(dir);
	}

	public boolean saveBytesWithKey(String key, byte[] bytes) {
		return Utils.writeBytesToFile(getCacheFile(key), bytes);
	}

	public File getCacheFile(String key) {
		return new File(dir, keyToStoreName(key));
	}

	public byte[] loadBytesWithKey(String key) {
		return Utils.dataFromFile(getCacheFile(key));
	}

	public void close() {
	}

	protected void prepareCacheDir() {
		if (EXTERNAL_STORAGE_WRITABLE) {	                    
			dir = new File(Environment.getExternalStorageDirectory(),
					cacheDirName);
			// If mkdirs fails, the check at the end of this method only logs a warning, and dir is
			// still used.
			if (!dir.exists()) {
				dir.mkdirs();
			}
			Utils.i("cache dir in external storage");
		} else {
			dir = context.getDir(cacheDirName, Context.MODE_PRIVATE);
			Utils.i("cache dir in phone storage");
		}
		if(!dir.exists()){
			Utils.w(null, "cache dir "+ dir.getAbsolutePath() +" doesn't exist");
		}
	}

	protected String keyToStoreName(String key) {
		return Utils.md5(key);
	}
	public boolean exists(String key){
		File file = getCacheFile(key);
		return file == null ? false:file.exists();
	}
}
