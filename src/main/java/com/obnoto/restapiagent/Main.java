/*
 * Starts the agent. main reads the version and sets up Swing texts and look, then init takes a
 * file lock so only one instance runs, moves an old settings file, and initializes the settings,
 * the REST manager and the log appender in that order. Only after this is the frame built on the
 * Swing event thread. Any startup failure goes through errorOnStart, which shows the error and
 * ends the process. The class also offers password-based AES helpers and a check of client
 * addresses against the permittedIpAddresses setting.
 */
package com.obnoto.restapiagent;

import com.obnoto.restapiagent.networking.ObnotoLogAppender;
import com.obnoto.restapiagent.utils.StringUtils;
import com.obnoto.restapiagent.utils.TranslateUtil;
import com.google.common.base.Strings;

import java.awt.EventQueue;
import java.awt.SystemTray;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	public static final String PERMITTED_IP_ADDRESSES = "permittedIpAddresses";
	private static final Logger log = LoggerFactory.getLogger(Main.class);
	/**
	 * On non-Windows systems this is also the current settings directory, so the migration in init
	 * sees old and new files as equal and copies nothing.
	 */
	public static final String oldSettingsDirectory = System.getProperty("user.home") + File.separator + ".ObnotoRestApiAgent" + File.separator;
	public static String settingsDirectory;
	public static final String ENC_KEY = "ENC_KEY_PLACEHOLDER";
	// Identifies this running instance
	
	public static final String APP_INSTANCE_ID = new DateTime()
			+ "." + UUID.randomUUID();
	
	// can be overriden with version from manifest/Package implementation
	public static volatile String APP_VERSION = "";
	public static final String APP_TYPE = "OBNOTO-RestApiProxyAgent";
	
	
	public static volatile MainFrame mainFrame;
	public static final SettingsManager settManager = new SettingsManager();
	public static final RestApiManager rest = new RestApiManager();
	/**
	 * Held in a static field for the whole run so the lock stays taken.
	 */
	private static FileLock singleInstanceLock;
	static {
		if (SystemUtils.IS_OS_WINDOWS) {
			settingsDirectory = System.getenv("ALLUSERSPROFILE") + File.separator
					+ "ProxyAgentOBNOTO" + File.separator;
		} else {
			settingsDirectory = oldSettingsDirectory;
		}
	}

	public static void main(String[] args) throws Exception {
		try {

			// Implementation-Version from the jar manifest; it is null when that entry is absent,
			// hence the empty fallback.
			APP_VERSION = emptyIfNull(Main.class.getPackage().getImplementationVersion());

			TranslateUtil.initFor(Main.class);
			// Used for JOptionPane Dialogs
			UIManager.put("OptionPane.cancelButtonText", TranslateUtil.get("cancel"));
			UIManager.put("OptionPane.okButtonText", "OK");
			
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception ex) {
				log.error("Error when seting default look and feel", ex);
			}
			
			log.warn("Operating system: {name: " + System.getProperty("os.name", "unknonw") + ", version: " + System.getProperty("os.version", "unknonw") 
					+ ", architecture: " + System.getProperty("os.arch", "unknonw") + "}");
			log.warn("Java: " + System.getProperty("java.version", "unknown"));
			
			init();
			String permittedAddresses = settManager.getProperty(PERMITTED_IP_ADDRESSES);
			if (!StringUtils.isNullOrEmpty(permittedAddresses)) {
				log.warn("Setting " + PERMITTED_IP_ADDRESSES + ": " + permittedAddresses);
			}
			if (settManager.getApiToken() != null) {
				log.info("API token entered");
			} else {
				log.info("API token unknown");
			}
			
			
			final String runMinimized = settManager.getProperty(MainFrame.RUN_MINIMIZED_NAME);
			
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					try {
						mainFrame = new MainFrame();
						mainFrame.setVisible(true);
						
						// The frame stays disabled while it may be hidden to the tray. A failure
						// while hiding is reported through errorOnStart, but enabling and init
						// still follow.
						mainFrame.setEnabled(false);// disabled until initialization is done
						if ( Boolean.TRUE.toString().equalsIgnoreCase(runMinimized) && SystemTray.isSupported()) {
							try {
								mainFrame.setVisible(false);
							}
							catch (Throwable e) {
								errorOnStart(e);
							}
						}
						mainFrame.setEnabled(true);
						
						mainFrame.init();
					} catch (Throwable ex) {
						errorOnStart(ex);
					}
				}
			});
		} catch (Exception ex) {
			errorOnStart(ex);
		}

	}


	
	private static void init() throws Exception {
		File settingsDir = new File(settingsDirectory);
		if (!settingsDir.isDirectory()) {
			settingsDir.mkdirs();
		}
		File lockFile = new File(settingsDirectory, "lock.lock");
		lockFile.createNewFile();
		FileOutputStream lockFileOs;
		try {
			lockFileOs = new FileOutputStream(lockFile);
		}
		catch(FileNotFoundException ex) {
			throw new Exception(TranslateUtil.get("err.single.instance").replace("%file%", lockFile.toString()));
		}
		FileChannel channel = lockFileOs.getChannel();
		// tryLock returns null when another process holds the lock, that is, when a second
		// instance is already running.
		singleInstanceLock = channel.tryLock();
		if (singleInstanceLock == null) {
			throw new Exception(
					TranslateUtil.get("err.single.instance").replace("%file%", lockFile.toString()));
		}
		
		//Copying settings to new location
		File oldSettingsFile = new File(oldSettingsDirectory, "settings.properties");
		File newSettingsFile = new File(settingsDirectory, "settings.properties");
		// Copies only when the new file is missing and the paths differ. The old file is then
		// deleted, and then its directory; the directory delete quietly fails if other files
		// remain.
		if (oldSettingsFile.isFile() && !newSettingsFile.isFile() && !oldSettingsFile.equals(newSettingsFile)) {
			log.info("Copying old config file into new location");
			Files.copy(oldSettingsFile.toPath(), newSettingsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			oldSettingsFile.delete();
			// also try to delete old directory but if is not empty - just leave it
			// there
			new File(oldSettingsDirectory).delete();
		}
		settManager.init(settingsDirectory + "settings.properties");
		rest.initialize();
		log.info("Init ProxyAgent done");
		
		ObnotoLogAppender.init();
		log.info("Init ObnotoLogAppender done");
	}

	private static void errorOnStart(Throwable ex) {
		log.error("Error on app start", ex);
		// Exits the application after a delay even if nothing else closes it
		new Thread("Timed exit thread") {
			public void run() {
				try {
					Thread.sleep(7000);
				} catch (InterruptedException e) {
				}
				close(1);
			}
		}.start();
		EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(null, TranslateUtil.get("error") + ": " + errorToGui(ex),
				TranslateUtil.get("error"), JOptionPane.ERROR_MESSAGE));
	}

	public static void close(int exitCode) {
		try {
			// Throwable is caught in case exit is refused, for example with a SecurityException;
			// the error is then logged and shown.
			System.exit(exitCode);
		} catch (Throwable ex) {
			log.error("Error on closing app", ex);
			JOptionPane.showMessageDialog(null, TranslateUtil.get("error") + ": " + errorToGui(ex), TranslateUtil.get("error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	public static String emptyIfNull(String s) {
		return s != null ? s : "";
	}

	/**
	 * Joins the localized messages of the exception and its causes, one per line. For example, a
	 * wrapper with message A around cause B gives A, a newline, then B. A null message appears as
	 * the text null. The loop stops at a cause that is null or is the exception itself.
	 */
	public static String errorToGui(Throwable ex) {
		String out = "";
		while (true) {
			out += ex.getLocalizedMessage();
			if (ex.getCause() == null || ex.getCause() == ex) {
				break;
			}
			ex = ex.getCause();
			out += "\n";
		}
		return out;
	}
	
	public static String encrypt(String data, String password) throws Exception {
		// The key is the SHA-256 digest of the UTF-8 password, which is 32 bytes, so AES runs with
		// a 256-bit key; decrypt derives the same key the same way.
		final MessageDigest digester = MessageDigest.getInstance("SHA-256");
		digester.update(password.getBytes(StandardCharsets.UTF_8)); 
		final byte[] keyBytes = digester.digest();
		final Cipher cipher = Cipher.getInstance("AES");
		final Key key = new SecretKeySpec(keyBytes, "AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// getBytes here and new String in decrypt both use the platform default charset, so
		// non-ASCII text decrypts correctly only under matching defaults.
		final byte[] encValue = cipher.doFinal(data.getBytes());
		return Base64.getEncoder().encodeToString(encValue);
	}
	
	public static String decrypt(String dataBase64, String password) throws Exception {
		final MessageDigest digester = MessageDigest.getInstance("SHA-256");
		digester.update(password.getBytes(StandardCharsets.UTF_8)); 
		final byte[] keyBytes = digester.digest();
		final Cipher cipher = Cipher.getInstance("AES");
		final Key key = new SecretKeySpec(keyBytes, "AES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		final byte[] decordedValue = Base64.getDecoder().decode(dataBase64);
		final byte[] decValue = cipher.doFinal(decordedValue);
		return new String(decValue);
	}

	/**Checks null and empty value. If value is not null and not empty then checks for exact string match and ip permitter wild card match (subnet).
	 * 
	 * @param testedAddress
	 * @throws Exception
	 */
	public static void validateIpAddress(String testedAddress) throws Exception {
		String permittedAddressesString = Strings.nullToEmpty(settManager.getProperty(PERMITTED_IP_ADDRESSES)).trim();
		// A blank setting or a lone asterisk allows every address, so the method returns without
		// checking.
		if (!permittedAddressesString.isBlank() && !permittedAddressesString.equals("*")) {
			// Entries are split on commas and spaces. An entry with a slash is read as a CIDR
			// range; any other entry must equal the tested address exactly. The first match
			// returns, and if none matches, the exception after the loop rejects the address.
			StringTokenizer tok = new StringTokenizer(permittedAddressesString, ", ");
			while (tok.hasMoreElements()) {
				String ipAddress = tok.nextToken();
				try {
					if (ipAddress.contains("/")) {
						// With SubnetUtils' default settings, isInRange leaves out the network and
						// broadcast addresses, so a /24 range accepts 254 of its 256 addresses.
						SubnetUtils ipAddressSubnet = new SubnetUtils(ipAddress);
						SubnetUtils.SubnetInfo subnetInfo = ipAddressSubnet.getInfo();
						if (subnetInfo.isInRange(testedAddress)) {
							return;
						}
					}
					else {
						if (ipAddress.equals(testedAddress)) {
							return;
						}
					}
				}
				catch (Exception ex) {
					// A malformed entry or tested address ends the check here, even if a later
					// entry would have matched.
					throw new Exception("Error while checking IP address [" + testedAddress + "] "
							+ "being valid with [" + ipAddress + "]", ex);
				}
			}
			throw new Exception("Communication with this IP address is not allowed by ProxyAgent settings");
		}
	}

	
	
	
}
