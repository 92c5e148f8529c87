/*
 * Holds the app's constants in nested interfaces, whose fields are implicitly public, static and
 * final: page and font sizes, folder and file names, desktop and Android values. The one class
 * with state is Links, which keeps the server base addresses in static fields. Setters can replace
 * those addresses at run time, and every later getLink call then returns the new value, including
 * the version lookup in CheckForUpdate.
 */
package com.meldaro.kids.journal.config;

public final class Config {

	/**
	 * The private constructor means the class is never instantiated, and its members are reached
	 * only statically.
	 */
	private Config() {}
	
	// message keys
	public interface Messages {
		public int DRAW_ICON = 0;
	}
		
	// settings for page size
	public interface PageSize {
		public int WIDTH = 25;
		public int HEIGHT = 15;
	}

	public interface FontSize {
		public int MIN = 1;
		public int MAX = 50;
		public int DEFAULT = 15;
	}
	
	// folder names
	public interface Folders {
		/**
		 * These are relative names, and callers join them to a storage root. PATH_TO_RU and
		 * PATH_TO_EN already end in a slash, so a file name can be appended directly.
		 */
		public String CATALOG_FOLDER = "catalog";
		public String BUILD_FOLDER = "build";
		public String PROJECT_FOLDER = "projects";
		public String PATH_TO_RU = "ru/";
		public String PATH_TO_EN = "en/";
		public String IMAGE_FOLDER = "images";
		public String SOUND_FOLDER = "sounds";
		public String NONE = "";
	}
	
	// file names
	public interface FileNames {
		public String CATALOG_FILE = "catalog.xml";
		public String CATALOG_PROMO_FILE = "catalog.xml";		
		public String VERSION = "version.txt";
		public String VERSION_EN = "version_en.txt";
		public String VERSION_TH = "version_th.txt";		
		public String JOURNAL_FILE = "journal.xml";
		public String JOURNAL_FILE_BACKUP = "journal.backup";
		public String IMAGES_DAT = "idata.dat";
		public String TEMP_DAT = "temp.mp3";
		public String TEMP_2_DAT = "temp2.dat";		
		public String SOUNDS_ARCHIVE = "sounds.zip";
		public String SOUNDS_DAT = "sdata.dat";
		public String CATALOG_DAT = "catalog.dat";
		public String CATALOG_EN_DAT = "catalog_en.dat";
		public String CATALOG_TH_DAT = "catalog_th.dat";
		public String CATALOG_PROMO_DAT = "catalog_promo.dat";
		/**
		 * XML_FILE, PNG_FILE and JPG_FILE are extensions to append to a base name, not whole file
		 * names.
		 */
		public String XML_FILE = ".xml";
		public String SCHEME_FILE = "scheme.xml";
		public String SCHEME_PROJECT = "scheme_project.xml";
		public String SCHEME_PROJECT_BACKUP = "scheme_project.backup";
		public String CATALOG_PROJECT = "catalog_project.xml";
		public String PNG_FILE = ".png";
		public String JPG_FILE = ".jpg";
	}

	/**
	 * Links is abstract and has only static members, so it works as a namespace whose two address
	 * fields can be changed.
	 */
	public abstract static class Links {

		private static final String OLD_FTP_ADDRESS = "http://upload.vendor.example/";

		private static String SERVER_ADDRESS = "http://data.vendor.example/data/";

		private static String TEST_SERVER_ADDRESS = "http://test.vendor.example/data/";

		public static String getUploadLink() {
			return OLD_FTP_ADDRESS.replace("http://", "").replace("/", "");
		}

		public static String getLink() {
			return SERVER_ADDRESS;
		}

		public static String getTestLink() {
			return TEST_SERVER_ADDRESS;
		}

		/**
		 * This overwrites the shared static field, so every later getTestLink caller sees the new
		 * address.
		 */
		public static void setTestServerAddress(String address) {
			TEST_SERVER_ADDRESS = address;
		}

		/**
		 * Changing this address redirects getLink for all later callers, such as CheckForUpdate,
		 * which appends the version file name to it.
		 */
		public static void setServerAddress(String address) {
			SERVER_ADDRESS = address;
		}
	}

	public interface DESKTOP {
		public String PROGRAM_NAME = "Journal Designer";
		public String CATALOG_EDITOR_NAME = "Catalog Editor";
		public float SCALE_SQUARE_SIZE = 0.5f;
		public String ACCOUNTS_FILE = "accounts.ser";
		public String CONFIG_FILE = "config.ini";
		public String LOG_FILE = "logging.properties";
		public String Win8AppPackage = "YOUR_WIN8_APP_PACKAGE";
		public String Win8VersionInfo = "_1.0.0.0_neutral__";
	}
	
	public interface ANDROID {
		public String PACKAGE = "com.meldaro.kids.journal";
		public String TAG = "Journal";
		public int INVALID_SOUND_ID = -1;
		public String CATEGORY_MY_ID = "my_lib";
	}
}
