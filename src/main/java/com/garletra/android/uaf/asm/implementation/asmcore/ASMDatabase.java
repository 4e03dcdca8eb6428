package com.garletra.android.uaf.asm.implementation.asmcore;

import android.content.Context;
import android.text.TextUtils;

import com.garletra.android.uaf.asm.sdk.api.GetRegistrationsOut;
import com.garletra.android.uaf.asm.sdk.asmcore.IDBCryptoModule;
import com.garletra.android.uaf.asm.sdk.exception.ASMError;
import com.garletra.android.uaf.asm.sdk.exception.ASMException;
import com.garletra.android.utils.Logger;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ASMDatabase {

	public static class RegistrationRecord {
		public String callerID;
		public String appID;
		public String keyID;
		public String keyHandle;
		public String userID;
		public long timeStamp;
		public HashMap<String, String> exts = new HashMap<>();

		public String userIdentify;		// 用户身份标识
		public String aaid;

		/* Fields read by Gson from data saved with obfuscated field names; see recoveryObfuscation() */
		
		public HashMap<String, String> m = new HashMap<>();
		public String j;
		public String k;
		public String l;
		public String n;

		/**
		 * Values are copied from a short-named field only when the named field is still null (or,
		 * for the extensions, still empty). The short field is then cleared, and because Gson
		 * skips null fields by default it is not written again.
		 */
		public void recoveryObfuscation() {
			if (j != null && callerID == null) {
				callerID = j;
				j = null;
			}
			if (k != null && keyHandle == null) {
				keyHandle = k;
				k = null;
			}
			if (l != null && userID == null) {
				userID = l;
				l = null;
			}
			if (m != null && (exts == null || exts.isEmpty())) {
				exts = m;
				m = null;
			}
			if(n != null && userIdentify == null) {
				userIdentify = n;
				n = null;
			}
		}

		public RegistrationRecord() {
		}

		RegistrationRecord(RegistrationRecord other) {
			this.callerID = other.callerID;
			this.appID = other.appID;
			this.keyID = other.keyID;
			this.keyHandle = other.keyHandle;
			this.userID = other.userID;
			this.timeStamp = other.timeStamp;
			// The exts map is shared with the source record, not copied, and the short-named
			// fields are not carried over.
			this.exts = other.exts;
			this.userIdentify = other.userIdentify;
			this.aaid = other.aaid;
		}
	}

	public static class Database {
		public HashMap<String, String> kvs = new HashMap<>();
		public CopyOnWriteArrayList<RegistrationRecord> regs = new CopyOnWriteArrayList<>();

		/* Fields read by Gson from data saved with obfuscated field names; see recoveryObfuscation() */
		public HashMap<String, String> h = null;
		public CopyOnWriteArrayList<RegistrationRecord> i = null;

		public void recoveryObfuscation() {
			if (h != null) {
				Logger.d("ASMDatabase", "recoveryObfuscation kvs");
				kvs = h;
				h = null;
			}

			// Per-record recovery runs only when the records came from the short-named list.
			if (i != null) {		// 数据使用混淆字段名保存时，恢复注册记录
				Logger.d("ASMDatabase", "recoveryObfuscation regs");
				regs = i;
				i = null;
				for (RegistrationRecord r : regs) {
					r.recoveryObfuscation();
				}
			}
		}
	}

	private Database database;

	private String fileName = null;
	private Context context;
	private Gson gson = new Gson();

	protected IDBCryptoModule cryptoModule;

	public ASMDatabase(String fileNameKey, String oldPath, IDBCryptoModule cryptoModule,
					   Context context) {
		fileName = fileNameKey;
		this.cryptoModule = cryptoModule;
		this.context = context;
		copyOldDatabase(fileNameKey, oldPath);
	}

	private void saveDatabase() {
		Logger.i("ASMDatabase", "SaveEncFile");

		FileOutputStream outputStream = null;
		try
		{
			// The whole database is re-encrypted and rewritten on every change. Failures are only
			// logged, so memory can hold changes that never reached disk.
			String dbJson = gson.toJson(database);
			byte[] plainTxt = dbJson.getBytes("UTF-8");
			Logger.i("ASMDatabase", "size of database: " + String.valueOf(plainTxt.length));
			byte[] encryptData = cryptoModule.encryptData(plainTxt, null);

			outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			outputStream.write(encryptData);
		}
		catch (Exception e)
		{
			Logger.e("ASMDatabase", e);
		}
		finally
		{
			try
			{
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				Logger.e("ASMDatabase", e.getMessage(), e);
			}
		}
	}

	

	public void addRegistration(RegistrationRecord reg) {
		database.regs.add(reg);
		saveDatabase();
	}

	public void putKeyValue(String key, String value) throws ASMException {
		// Null values are rejected. Null keys are accepted by the HashMap.
		if(value == null) {
			throw new ASMException(ASMError.Error.FAILURE);
		}

		database.kvs.put(key, value);
		saveDatabase();
	}

	public int getRegistrationCount() {
		return database.regs.size();
	}

	/**
	 * Every other method dereferences database, which stays null until this runs, so it must be
	 * called first. A file that can't be read or decrypted is left as it is, and ASMException
	 * thrown.
	 */
	public void loadDatabase() throws ASMException {
		Logger.i("ASMDatabase", "load: " + fileName );

		FileInputStream fis = null;
		try {

			fis = context.openFileInput(fileName);
			BufferedInputStream bufferedInput= new BufferedInputStream(fis);
			int available = bufferedInput.available();
			byte bytes[] = new byte[available];
			bufferedInput.read(bytes, 0, bytes.length);
			bufferedInput.close();
			
			byte[] plainTxt = cryptoModule.decryptData(bytes, null);
			String databaseJson = new String(plainTxt, "UTF-8");
			database = gson.fromJson(databaseJson, Database.class);
			if (database != null) {
				database.recoveryObfuscation();	// 恢复混淆字段到原始字段
			}

		} catch (FileNotFoundException e) {
			Logger.i("ASMDatabase", "First time, creating an empty database");
			database = new Database();
		} catch (Exception e) {
			Logger.e("ASMDatabase", "ASMDatabase.Load( " + e.getMessage() + " )");
			throw new ASMException(ASMError.Error.FAILURE, "cannot load the database");
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Logger.e("ASMDatabase", e.getMessage(), e);
				}
			}
		}
	}

	public String getValue(String key) throws ASMException {
		return database.kvs.get(key);
	}

	public List<RegistrationRecord> getRegistrations(String appID, List<String> keyIDList) {
		List<RegistrationRecord> ret;

		if(appID == null) {
			if(keyIDList != null)
				throw new IllegalArgumentException("The appID is null but the keyIDList isn't.");

			// get all
			ret = database.regs;
		}else
		{
			ret = new ArrayList<>();

			// filter
			for (RegistrationRecord r : database.regs) {
				if (r.appID.equals(appID)) {
					ret.add(new RegistrationRecord(r));
				}
			}

			if (keyIDList != null && keyIDList.size() != 0) {
				for (Iterator<RegistrationRecord> iterator = ret.iterator(); iterator.hasNext();) {
					RegistrationRecord record = iterator.next();
					if (!keyIDList.contains(record.keyID)) {
						iterator.remove();
					}
				}
			}

			// For example, records (u1, t=5), (u1, t=9) and (u2, t=3) reduce to (u1, t=9) and (u2,
			// t=3). When timestamps are equal the later record wins. All null userIdentify values
			// share one key, and the result follows HashMap order.
			if(ret.size() > 1) {
				// Several users may use the same authenticator for this appID.
				// Keep only the registration with the newest timestamp for each userIdentify.

				HashMap<String, RegistrationRecord> map = new HashMap<String, RegistrationRecord>();

				// loop through the ret via iteration and add it all to the new hashMap
				Iterator<RegistrationRecord> retit = ret.iterator();
				while(retit.hasNext()) {
					// check to see if we have a duplicate...i.e. existing one has a later time.
					RegistrationRecord regRec = retit.next();
					RegistrationRecord tmpRegRec = map.get(regRec.userIdentify);
					if (tmpRegRec !=  null && tmpRegRec.timeStamp > regRec.timeStamp) {
						// if yes, keep the existing one.
						continue;
					}
					map.put(regRec.userIdentify, regRec);
				}

				ret = new ArrayList<>();
				Set<Map.Entry<String, RegistrationRecord>> entrySet = map.entrySet();
				Iterator<Map.Entry<String, RegistrationRecord>> retker = entrySet.iterator();
				while(retker.hasNext()) {
					Map.Entry<String, RegistrationRecord> mapit = retker.next();
					ret.add(mapit.getValue());
				}
			}
		}

		Logger.d("ASMDatabase.getRegistrations", appID + ", " + keyIDList + ". count=" + ret.size());

		return ret;
	}

	public GetRegistrationsOut getAppRegistrations(String callerID) {
		ArrayList<GetRegistrationsOut.AppRegistration> appRegistrations = new ArrayList<>();
		HashMap<String, Integer> map = new HashMap<>();
		GetRegistrationsOut registrationsOut = new GetRegistrationsOut();

		// loop through the caller's own registrations
		for (RegistrationRecord rec : database.regs) {
			if (!callerID.equals(rec.callerID)) {
				continue;
			}
			// do we have an existing in map.
			Integer index = map.get(rec.appID);
			// Each appID maps to its index in appRegistrations, so keyIDs group under the app's first
			// appearance. For example, (a1,k1), (a2,k2), (a1,k3) gives a1:{k1,k3} and a2:{k2}.
			if (index == null) {
				// it's null so remember the new entry's index in the map and add it to the list.
				map.put(rec.appID, appRegistrations.size());
				appRegistrations.add(new GetRegistrationsOut.AppRegistration(rec.appID,  rec.keyID));
			} else {
				// existing, so find the app's entry by its index and add the keyID to it.
				// no need to add to map as it's already there.
				appRegistrations.get(index).keyIDs.add(rec.keyID);
			}
		}

		registrationsOut.appRegs = appRegistrations;

		return registrationsOut;
	}

	public void removeRegistrations(String appID, String keyID) {
		// CopyOnWriteArrayList iterates over a snapshot, so removing during the loop does not
		// throw.
		for (RegistrationRecord r : database.regs) {
			if (r.appID.equals(appID)) {
				if (keyID != null) {
					if (r.keyID.equals(keyID)) {
						database.regs.remove(r);
					}
				} else {
					database.regs.remove(r);
				}
			}
		}
		saveDatabase();
	}

	public void resetDatabase() {
		database = new Database();
		saveDatabase();
	}

	/*
	 * @param newPath 新的保存地址
	 * @param oldPath 旧地址
	 */
	private void copyOldDatabase(String newPath, String oldPath) {

		if (TextUtils.isEmpty(oldPath) || TextUtils.isEmpty(newPath)) {
			Logger.e("ASMDatabase", "copyOldDatabase path is Null. oldPath=" + oldPath  + ",newPath=" + newPath);
			return;
		}

		if (oldPath.equals(newPath)) {
			Logger.i("ASMDatabase", "copyOldDatabase oldPath==newPath");
			return;
		}

		//将 .dat 文件和数据库文件从 oldPath 复制到 newPath
		String[] allFileList = context.fileList();
		if (allFileList == null || allFileList.length == 0) {
			Logger.d("ASMDatabase", "copyOldDatabase fileList is empty");
			return;
		}
		// The .dat file is moved unchanged, while the main file is rewritten so every record
		// carries an aaid.
		copyFile(oldPath + ".dat", newPath + ".dat", allFileList, false);
		copyFile(oldPath, newPath, allFileList, true);

	}

	private void copyFile(String fromFile, String toFile, String[] allFileList, boolean writeWithAaid) {
		//如果目标文件已存在就结束
		boolean isExist = false;
		for (String file : allFileList) {
			if (file.equals(toFile)) {
				Logger.i("ASMDatabase", "copyFile: toFile is exist. toFile=" + toFile);
				isExist = true;
				break;
			}
		}
		// An existing target is never overwritten, so the move happens at most once.
		if (isExist) {
			return;
		}
		//目标文件不存在时，读取源文件并写入目标文件
		int isFileHad = 0;
		for (String file : allFileList) {
			if (file.equals(fromFile)) {
				FileInputStream fis = null;
				BufferedInputStream bufferedInput = null;
				FileOutputStream fos = null;
				try {
					fis = context.openFileInput(fromFile);
					bufferedInput = new BufferedInputStream(fis);
					byte[] bytes = new byte[bufferedInput.available()];
					bufferedInput.read(bytes);

					byte[] dataBytes = bytes;
					if (writeWithAaid) {
						// The source file name is what gets passed as the aaid.
						dataBytes = reencryptWithAaid(bytes, fromFile);
					}

					fos = context.openFileOutput(toFile, Context.MODE_PRIVATE);
					// 写入值
					fos.write(dataBytes);
					Logger.i("ASMDatabase", "copyFile: success，" + toFile);
					bufferedInput.close();
					// The source is deleted only after a successful write. A FileNotFoundException
					// keeps any target file, while other failures delete it.
					context.deleteFile(fromFile);
				} catch (FileNotFoundException e) {
					// 文件无法打开时不删除目标文件
				} catch (IOException e) {
					//删除已创建的目标文件
					context.deleteFile(toFile);
				} catch (Exception e) {
					//删除已创建的目标文件
					context.deleteFile(toFile);
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				}

				isFileHad = 1;
				break;
			}
		}

		if (0 == isFileHad) {
			Logger.i("ASMDatabase", "copyFile: srcFile not exist. srcFile=" + fromFile);
			return;
		}
	}

	private byte[] reencryptWithAaid(byte[] plainTxt, String aaid) throws ASMException, UnsupportedEncodingException {
		if (TextUtils.isEmpty(aaid)) {
			return plainTxt;
		}

		// decrypt and get Database
		byte[] decrypted = cryptoModule.decryptData(plainTxt, null);
		String databaseJson = new String(decrypted, "UTF-8");
		Database database = gson.fromJson(databaseJson, Database.class);
		// If parsing yields nothing, the original encrypted bytes are kept unchanged.
		if (database == null) {
			return plainTxt;
		}
		// Recovery runs first so records from the short-named list also receive the aaid and are
		// rewritten under the named fields.
		database.recoveryObfuscation();

		// set aaid to RegistrationRecord
		if (database.regs != null) {
			for (int i = 0; i < database.regs.size(); i++) {
				database.regs.get(i).aaid = aaid;
			}
		}
		String dbJson = gson.toJson(database);
		plainTxt = dbJson.getBytes("UTF-8");

		// encrypt and return
		byte[] encryptData = cryptoModule.encryptData(plainTxt, null);

		return encryptData;
	}

}
