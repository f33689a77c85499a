package spec;

/**
 * Keeps the storage an implementation registers when its class is loaded and hands it to callers.
 */
public class StorageManager {

	private static Storage storage;

	public static void registerExporter(Storage s) {
		storage = s;
	}

	/** Points the registered storage at the given directory and returns it. */
	public static Storage getExporter(String fileName) {
		storage.fileName = fileName;
		return storage;
	}
}
