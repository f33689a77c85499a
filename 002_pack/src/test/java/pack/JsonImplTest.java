/*
 * Reads a flat and a nested entity from two JSON files in the temporary root, with a subdirectory
 * beside them, through the storage obtained from StorageManager after only loading the JsonImpl
 * class.
 */
package pack;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import model.Entity;
import spec.StorageManager;

public class JsonImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readTakesFlatAndNestedEntities() throws Exception {
		File dir = folder.getRoot();
		Files.writeString(new File(dir, "a.json").toPath(),
				"[{\"id\":1,\"name\":\"ana\",\"grad\":\"Beograd\",\"adresa\":{\"id\":2,\"ulica\":\"Knez\"}}]");
		Files.writeString(new File(dir, "b.json").toPath(), "[{\"id\":3,\"name\":\"marko\"}]");
		new File(dir, "sub").mkdir();
		// Nothing is registered here beyond loading the class, and getExporter writes fileName
		// onto the stored instance, so one must already be set.
		Class.forName("pack.JsonImpl");

		List<Entity> read = StorageManager.getExporter(dir.getPath()).read();
		assertEquals(2, read.size());
		// The test does not rely on the order read returns, so it picks ana by name.
		Entity ana = read.get(0).getName().equals("ana") ? read.get(0) : read.get(1);
		assertEquals(Integer.valueOf(1), ana.getId());
		assertEquals("Beograd", ana.getMapProperties().get("grad"));
		Entity adresa = ana.getMapEntityProperties().get("adresa");
		assertEquals(Integer.valueOf(2), adresa.getId());
		assertEquals("Knez", adresa.getMapProperties().get("ulica"));
	}
}
