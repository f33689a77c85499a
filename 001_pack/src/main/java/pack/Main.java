/*
 * Loads JsonImpl so it registers itself, then requests an exporter with a fixed path.
 */
package pack;

import spec.StorageManager;

public class Main {

	public static void main(String[] args) {
		try {
			Class.forName("pack.JsonImpl");
			StorageManager.getExporter("C:\\Users\\demo\\Desktop\\SKTest");
		}catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
    }
}
