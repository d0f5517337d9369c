/*
 * Checks under Robolectric that Identifier creates a random UUID device ID and stores it encrypted
 * in axis/bin on external storage. It also checks that the ID survives a simulated restart, that a
 * damaged file is replaced, that changeDeviceId overwrites the stored ID, and that the app files
 * directory is used when no storage is mounted. Each test starts from mounted storage and a
 * cleared in-memory ID. Reflection resets the private static ID, and the file is decrypted here
 * with a key built from Build.MODEL.
 */
package jp.ne.cybenex.axis.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import jp.ne.cybenex.axis.utils.Encryptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Identifier のテストです（SDカードのないケースを除き、マウントした状態で実行します）
 */
@RunWith(RobolectricTestRunner.class)
public class IdentifierTest {
	
	@Before
	public void setUp() throws Exception {
		// Storage must be marked mounted before Identifier picks a directory, so the tests expect
		// the external storage path by default.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		__restartApp();
	}
	
	@Test
	public void getDeviceIdCreatesEncryptedFileAndKeepsTheId() throws Exception {
		final String id = Identifier.getDeviceId();
		UUID.fromString(id);
		final File file = __idFile();
		assertTrue(file.exists());
		// ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes and a
		// plain-text copy of the ID would be found.
		assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains(id));
		assertEquals(id, __decryptFile());
		assertEquals(id, Identifier.getDeviceId());
		// Clearing the cached ID forces the next call to read the file, so the equality proves the
		// ID persisted to disk.
		__restartApp();
		assertEquals(id, Identifier.getDeviceId());
	}
	
	@Test
	public void getDeviceIdReplacesDamagedFile() throws Exception {
		final File file = __idFile();
		file.getParentFile().mkdirs();
		// Three bytes are shorter than one 16-byte AES block, so the file cannot decrypt to a
		// stored ID and must be rewritten.
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		final String id = Identifier.getDeviceId();
		UUID.fromString(id);
		assertEquals(id, __decryptFile());
	}
	
	@Test
	public void changeDeviceIdOverwritesCachedId() throws Exception {
		final String before = Identifier.getDeviceId();
		final String after = Identifier.changeDeviceId();
		UUID.fromString(after);
		assertNotEquals(before, after);
		assertEquals(after, Identifier.getDeviceId());
		assertEquals(after, __decryptFile());
	}
	
	@Test
	public void getDeviceIdWithoutSdCardSavesInAppDataDirectory() throws Exception {
		// setUp already cleared the cache, so this call chooses its directory while storage reads
		// as unmounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		UUID.fromString(Identifier.getDeviceId());
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "axis/bin/jp.ne.cybenex.axis.bin").exists());
	}
	
	/** アプリの再起動の代わりに、保持しているデバイスIDを消します */
	private static void __restartApp() throws Exception {
		final Field field = Identifier.class.getDeclaredField("__deviceId");
		field.setAccessible(true);
		// The field is static, so the receiver argument is null.
		field.set(null, null);
	}
	
	private static File __idFile() {
		return new File(Environment.getExternalStorageDirectory(), "axis/bin/jp.ne.cybenex.axis.bin");
	}
	
	private static String __decryptFile() throws Exception {
		final byte[] data = Files.readAllBytes(__idFile().toPath());
		// These assertions pass only if Identifier encrypted with a key from the same Build.MODEL
		// bytes under the default charset.
		return new String(Encryptor.decrypt(data, Encryptor.getKey(Build.MODEL.getBytes())));
	}
}
