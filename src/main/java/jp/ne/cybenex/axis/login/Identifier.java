/*
 * Keeps a per-installation identifier: a random UUID is encrypted with a key taken from the device
 * model, written to a file, then read back and decrypted. getDeviceId caches the decrypted value
 * in a static field, while changeDeviceId always replaces both the file and the cache. Both public
 * methods are synchronized on the class, so writing, deleting and rereading the file never
 * interleave between threads. The file lives under an axis (axis_dev in debug builds) bin folder
 * on external storage when it is mounted, otherwise in the app's files directory.
 */
package jp.ne.cybenex.axis.login;

import android.app.ActivityThread;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.util.UUID;

import jp.ne.cybenex.axis.GameConfig;
import jp.ne.cybenex.axis.utils.Encryptor;

/**
 * 端末ごとの固有のIDを生成するためのクラスです
 * 
 */
public class Identifier {
	
	// デバイスIDを保存するファイル名
	private static final String __fileNameDeviceId = "jp.ne.cybenex.axis.bin";
	
	// デバイスID
	private static String __deviceId = null;
	
	/* ログ用のTAG名 */
	private static final String TAG = Identifier.class.getSimpleName();
	
	/**
	 * デバイスIDを取得します
	 * @return デバイスID
	 */
	public synchronized static String getDeviceId() {
		// Only the first call, or a call after a read left the value null, touches the file; later
		// calls return the cached value.
		if (__deviceId == null) {
			
			final File installation = new File(__getDirPathSaveDeviceId(), __fileNameDeviceId);
			try {
				if (!installation.exists()) {
					__writeInstallationFile(installation);
					// Reading back right after writing makes the cached value always the decrypted
					// file content, not the generated UUID itself.
					__deviceId = __readInstallationFile(installation);
				} else {
				    __deviceId = __readInstallationFile(installation);
	                // An empty result comes from a failed decryption, which __readInstallationFile
	                // reports as ""; in that case the file is regenerated with a new UUID.
	                if (__deviceId == null || __deviceId.isEmpty()) {
	                	installation.delete();
	                	__writeInstallationFile(installation);
	                	__deviceId = __readInstallationFile(installation);
	                }
				}
			} catch (Exception e) {
				// Any I/O failure reaches callers as an unchecked exception.
				throw new RuntimeException(e);
			}
		}
		return __deviceId;
	}
	
	/**
	 * デバイスIDを上書きします
	 */
	public synchronized static String changeDeviceId() {
		// Unlike getDeviceId, an existing file is always discarded, so every call produces a new
		// UUID.
		final File installation = new File(__getDirPathSaveDeviceId(), __fileNameDeviceId);
		try {
			if (!installation.exists()) {
				__writeInstallationFile(installation);
				__deviceId = __readInstallationFile(installation);
			} else {
				installation.delete();
				__writeInstallationFile(installation);
				__deviceId = __readInstallationFile(installation);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return __deviceId;
	}
	
	/**
	 * デバイスIDを保存するファイルを読み込みます
	 * @param installation デバイスIDファイル
	 * @return デバイスID
	 * @throws IOException 
	 */
	private static String __readInstallationFile(final File installation)
			throws IOException {
		RandomAccessFile f;
		String deviceId = "";
		f = new RandomAccessFile(installation, "r");
		// The whole file is read into one buffer sized from its length.
		byte[] deviceIdEncrypted = new byte[(int) f.length()];
		f.readFully(deviceIdEncrypted);
		f.close();
		try {
			final String key = __getKey();
			deviceId = new String(Encryptor.decrypt(deviceIdEncrypted,
					Encryptor.getKey(key.getBytes())));
		} catch (Exception e) {
			// Decryption errors are only printed, and deviceId stays "", so callers receive an
			// empty id.
			e.printStackTrace();
		}
		return deviceId;
	}
	
	/**
	 * デバイスIDを保存するためのファイルを保存します
	 * @param installation 保存先のファイル
	 */
	private static void __writeInstallationFile(final File installation)
			throws IOException {
		try {
			FileOutputStream out = new FileOutputStream(installation);
			// A random UUID string of 36 characters with hyphens.
			String deviceId = __createDeviceId();
			String key = __getKey();
			byte[] deviceIdEncrypted = Encryptor.encrypt(deviceId.getBytes(),
					Encryptor.getKey(key.getBytes()));
			out.write(deviceIdEncrypted);
			out.close();
		} catch (GeneralSecurityException e) {
			// The output stream is already open here, so on this path the file is left created but
			// empty.
			e.printStackTrace();
		}
	}
	
	/**
	 * デバイスIDを生成します
	 * @return デバイスID
	 */
	private static String __createDeviceId() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * 暗号化の鍵を返します。
	 */
	private static String __getKey() {
		// The key is the device model string, so the stored id is tied to the model name the
		// device reports.
		return Build.MODEL;
	}
	
	/**
	 * デバイスIDを保存するディレクトリパスを返します
	 * @return デバイスIDを保存するディレクトリパス
	 */
	private static String __getDirPathSaveDeviceId() {
		String baseDirectoryPath;
		if (__isSdCardMounted()) {
			baseDirectoryPath = Environment.getExternalStorageDirectory().getPath();
		} else {
			// システムの /data には書き込めないため、アプリ専用のデータディレクトリに保存します
			baseDirectoryPath = ActivityThread.currentApplication().getFilesDir().getPath();
		}
		
		// For example, the external storage root followed by /axis_dev/bin in a debug build.
		final String directoryPath = baseDirectoryPath + File.separator + "axis" + (GameConfig.IS_DEBUG ? "_dev" : "") + File.separator + "bin";
		
		final File file = new File(directoryPath);
		try {
			if(!file.exists()) {
				file.mkdirs();
			}
		} catch (SecurityException e) {
			// オブジェクトを作成しようとしたが、セキュリティマネージャが存在し、
			// 新しいディレクトリの作成を許可しなかった場合。 
			e.printStackTrace();
		}
		
		return directoryPath;
	}
	
	/**
	 * SDカードがマウントされているか返します
	 * @return SDカードがマウントされていたらtrue
	 */
	private static boolean __isSdCardMounted() {
		// A read-only mount reports a different state from MEDIA_MOUNTED, so it falls back to the
		// files directory.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
