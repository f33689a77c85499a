/*
 * Tests the JSON storage end to end through real files in a temporary directory. Each test writes
 * JSON arrays, gets the storage the way the program does, calls read, create, createNested, search
 * or delete, and then reads back or inspects the directory. storage() registers a fresh instance
 * before every use, because StorageManager holds one static storage whose id counter would
 * otherwise carry over from earlier tests. Results are compared by name through byName, so names
 * are unique within each data set.
 */
package pack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import model.Entity;
import spec.StorageManager;

public class JsonImplTest {

	/**
	 * A new root folder is created for each test and removed after it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File dir;

	@Before
	public void setUp() throws IOException {
		// The data sit in a subfolder so that a test can check that no file is written beside the
		// directory, in the folder root.
		dir = folder.newFolder("data");
	}

	/** Loads the class as Main does, with a fresh JsonImpl so the id count starts anew. */
	private JsonImpl storage() throws Exception {
		Class.forName("pack.JsonImpl");
		// Registering a new instance replaces the static storage, so autoInc starts at its default
		// of 1 instead of where an earlier test left it.
		StorageManager.registerExporter(new JsonImpl());
		// getExporter sets fileName on that same instance to the data directory, so the cast
		// returns the object just registered.
		return (JsonImpl) StorageManager.getExporter(dir.getPath());
	}

	private void file(String name, String json) throws IOException {
		Files.writeString(new File(dir, name).toPath(), json);
	}

	/**
	 * A TreeMap keyed by name: with duplicate names the later entity overwrites the earlier one,
	 * and a missing name looks up as null.
	 */
	private static Map<String, Entity> byName(List<Entity> entities) {
		Map<String, Entity> m = new TreeMap<String, Entity>();
		for (Entity e : entities) {
			m.put(e.getName(), e);
		}
		return m;
	}

	/**
	 * Throws NullPointerException if the entity has no nested entity under nestedName.
	 */
	private static String nested(Entity e, String nestedName, String field) {
		return e.getMapEntityProperties().get(nestedName).getMapProperties().get(field);
	}

	@Test
	public void readTakesEveryFileWithNestedObjectsAndSetsTheNextId() throws Exception {
		file("a.json", "[{\"id\":1,\"name\":\"ana\",\"grad\":\"Beograd\",\"adresa\":{\"id\":7,\"ulica\":\"Knez\"}},{\"id\":2,\"name\":\"marko\"}]");
		file("b.json", "[{\"id\":3,\"name\":\"jovan\"}]");
		// The expected names below leave out skriven, so the file in sub is not read, and the
		// empty file adds nothing without making read fail.
		file("empty.json", "");
		new File(dir, "sub").mkdir();
		file("sub/c.json", "[{\"id\":4,\"name\":\"skriven\"}]");
		JsonImpl s = storage();

		Map<String, Entity> read = byName(s.read());
		assertEquals(Set.of("ana", "marko", "jovan"), read.keySet());
		Entity ana = read.get("ana");
		assertEquals(Integer.valueOf(1), ana.getId());
		assertEquals("Beograd", ana.getMapProperties().get("grad"));
		assertEquals(Integer.valueOf(7), ana.getMapEntityProperties().get("adresa").getId());
		assertEquals("Knez", nested(ana, "adresa", "ulica"));

		s.create("novi");
		// Top-level ids 1, 2, 3 form a run from 1, so the next automatic id is 4; the nested id 7
		// does not raise it.
		assertEquals(Integer.valueOf(4), byName(s.read()).get("novi").getId());
	}

	@Test
	public void readLeavesTheAutomaticIdWhenIdsAreNotInSequence() throws Exception {
		file("a.json", "[{\"id\":1,\"name\":\"ana\"},{\"id\":3,\"name\":\"marko\"}]");
		JsonImpl s = storage();
		s.read();
		s.create("novi");
		// Ids 1 and 3 skip 2, so read leaves the counter at its starting 1 and the new entity gets
		// id 1.
		assertEquals(Integer.valueOf(1), byName(s.read()).get("novi").getId());
	}

	@Test
	public void readCountsTheIdsAnewEachTime() throws Exception {
		file("a.json", "[{\"id\":1,\"name\":\"ana\"},{\"id\":2,\"name\":\"marko\"}]");
		JsonImpl s = storage();
		s.read();
		assertTrue(s.create(3, "jovan"));
		// The second read counts ids 1, 2, 3 again, including the one just created, so the next
		// automatic id is 4, not 3.
		s.read();
		s.create("novi");
		assertEquals(Integer.valueOf(4), byName(s.read()).get("novi").getId());
	}

	@Test
	public void createWithAutomaticIdWritesInsideTheDirectory() throws Exception {
		// SKTest0 already exists and holds an empty array, so the first entities go into it.
		file("SKTest0", "[]");
		JsonImpl s = storage();
		s.create("ana");
		s.create("marko", Map.of("grad", "Beograd"));
		s.create("jovan", "adresa", Map.of("ulica", "Knez"));
		s.create("mina", Map.of("grad", "Nis"), "adresa", Map.of("ulica", "Bulevar"));
		s.create("pera");
		s.create("zika");

		Map<String, Entity> read = byName(s.read());
		assertEquals(Set.of("ana", "marko", "jovan", "mina", "pera", "zika"), read.keySet());
		assertEquals(Integer.valueOf(1), read.get("ana").getId());
		// Ids are handed out in call order, whichever create overload is used, so the fifth call
		// gets 5.
		assertEquals(Integer.valueOf(5), read.get("pera").getId());
		assertEquals("Beograd", read.get("marko").getMapProperties().get("grad"));
		assertEquals("Knez", nested(read.get("jovan"), "adresa", "ulica"));
		assertEquals("Nis", read.get("mina").getMapProperties().get("grad"));
		assertEquals("Bulevar", nested(read.get("mina"), "adresa", "ulica"));

		// Four entities fill a file, the fifth starts the next and the sixth joins it; nothing lands
		// beside the directory.
		String[] files = dir.list();
		Arrays.sort(files);
		assertArrayEquals(new String[] { "SKTest0", "SKTest1" }, files);
		assertArrayEquals(new String[] { "data" }, folder.getRoot().list());

		file("c.json", DAMAGED);
		// Once a file that cannot be parsed is present, creating with an automatic id fails with
		// an unchecked exception.
		assertThrows(RuntimeException.class, () -> s.create("x"));
	}

	@Test
	public void createWithGivenIdRefusesAnIdAlreadyThere() throws Exception {
		file("a.json", "[{\"id\":1,\"name\":\"ana\",\"adresa\":{\"id\":7,\"ulica\":\"Knez\"}}]");
		JsonImpl s = storage();

		assertTrue(s.create(2, "marko"));
		assertTrue(s.create(3, "jovan", Map.of("grad", "Nis")));
		assertTrue(s.create(4, "mina", "adresa", Map.of("ulica", "Bulevar")));
		assertTrue(s.create(5, "pera", Map.of("grad", "Subotica"), "posao", Map.of("firma", "ABC")));
		// Given ids are refused when already taken: 1 from the file, 7 as the id of ana's nested
		// address, and 2 and 5 created above; the name set read below shows that no refused call
		// wrote anything.
		assertFalse(s.create(1, "x"));
		assertFalse(s.create(7, "x", Map.of("grad", "Nis")));
		assertFalse(s.create(2, "x", "adresa", Map.of("ulica", "Bulevar")));
		assertFalse(s.create(5, "x", Map.of(), "posao", Map.of()));

		Map<String, Entity> read = byName(s.read());
		assertEquals(Set.of("ana", "marko", "jovan", "mina", "pera"), read.keySet());
		assertEquals(Integer.valueOf(3), read.get("jovan").getId());
		assertEquals("Nis", read.get("jovan").getMapProperties().get("grad"));
		assertEquals("Bulevar", nested(read.get("mina"), "adresa", "ulica"));
		assertEquals("ABC", nested(read.get("pera"), "posao", "firma"));
	}

	@Test
	public void createNestedAddsToTheEntityWithThatId() throws Exception {
		file("a.json", "[{\"id\":1,\"name\":\"ana\"},{\"id\":2,\"name\":\"marko\"}]");
		file("b.json", "[{\"id\":3,\"name\":\"jovan\",\"grad\":\"Nis\"}]");
		JsonImpl s = storage();

		// Entity 3 gains the address and keeps its own grad; id 9 exists nowhere, so that call
		// returns false.
		assertTrue(s.createNested(3, "adresa", Map.of("ulica", "Knez")));
		assertFalse(s.createNested(9, "adresa", Map.of("ulica", "Knez")));

		Map<String, Entity> read = byName(s.read());
		assertEquals(Set.of("ana", "marko", "jovan"), read.keySet());
		assertEquals("Nis", read.get("jovan").getMapProperties().get("grad"));
		assertEquals("Knez", nested(read.get("jovan"), "adresa", "ulica"));
	}

	/**
	 * The second object lacks its closing brace, so the array cannot be parsed.
	 */
	private static final String DAMAGED = "[{\"id\":4,\"name\":\"mina\"},{\"id\":5,\"name\":\"pera\"]";

	/**
	 * Two of the three share grad Beograd, ana and andrej both contain "a", and only ana and marko
	 * have adresa, so each criterion can drop a different entity.
	 */
	private static final String PEOPLE = "[{\"id\":1,\"name\":\"ana\",\"grad\":\"Beograd\",\"adresa\":{\"ulica\":\"Knez Mihailova\"}},"
			+ "{\"id\":2,\"name\":\"andrej\",\"grad\":\"Novi Sad\"},"
			+ "{\"id\":3,\"name\":\"marko\",\"grad\":\"Beograd\",\"adresa\":{\"ulica\":\"Bulevar\"}}]";

	@Test
	public void searchKeepsWhatPassesEveryCriterion() throws Exception {
		file("a.json", PEOPLE);
		JsonImpl s = storage();
		// The arguments are exact property matches, substring matches, the nested field name,
		// exact nested matches and substring nested matches; ana passes all of them, andrej fails
		// on grad and marko on the exact street.
		assertEquals(Set.of("ana"), byName(s.search(Map.of("grad", "Beograd"), Map.of("name", "a"), "adresa",
				Map.of("ulica", "Knez Mihailova"), Map.of("ulica", "Knez"))).keySet());
		// With empty maps and an empty nested name nothing is filtered, and all three come back.
		assertEquals(Set.of("ana", "andrej", "marko"), byName(s.search(Map.of(), Map.of(), "", Map.of(), Map.of())).keySet());
	}

	@Test
	public void searchDropsWhatFailsOneCriterion() throws Exception {
		file("a.json", PEOPLE);
		JsonImpl s = storage();
		Map<String, String> none = Map.of();
		// id is matched as a string like any other property.
		assertEquals(Set.of("andrej"), byName(s.search(Map.of("id", "2"), none, "", none, none)).keySet());
		assertEquals(Set.of("marko"), byName(s.search(Map.of("name", "marko"), none, "", none, none)).keySet());
		// A key that no entity has drops every entity.
		assertEquals(Set.of(), byName(s.search(Map.of("posta", "11000"), none, "", none, none)).keySet());
		assertEquals(Set.of("andrej"), byName(s.search(none, Map.of("grad", "Novi"), "", none, none)).keySet());
		// A nested name alone keeps only the entities that have that nested entity.
		assertEquals(Set.of("ana", "marko"), byName(s.search(none, none, "adresa", none, none)).keySet());
		assertEquals(Set.of("marko"), byName(s.search(none, none, "adresa", Map.of("ulica", "Bulevar"), none)).keySet());
		// The nested addresses have no name field, so a substring test on it fails for both.
		assertEquals(Set.of(), byName(s.search(none, none, "adresa", none, Map.of("name", "K"))).keySet());
	}

	@Test
	public void deleteByIdRemovesOnlyThatEntity() throws Exception {
		file("a.json", "[{\"id\":1,\"name\":\"ana\",\"adresa\":{\"ulica\":\"Knez\"}},{\"id\":2,\"name\":\"marko\"}]");
		file("b.json", "[{\"id\":3,\"name\":\"jovan\"}]");
		JsonImpl s = storage();

		assertTrue(s.delete(2));
		// No entity has id 9, so nothing is deleted and the call returns false.
		assertFalse(s.delete(9));

		Map<String, Entity> read = byName(s.read());
		assertEquals(Set.of("ana", "jovan"), read.keySet());
		assertEquals("Knez", nested(read.get("ana"), "adresa", "ulica"));

		// A file that cannot be parsed stops the delete before any file is emptied.
		file("c.json", DAMAGED);
		assertThrows(UncheckedIOException.class, () -> s.delete(1));
		// Comparing the full text shows c.json was left exactly as written.
		assertEquals(DAMAGED, Files.readString(new File(dir, "c.json").toPath()));
	}

	@Test
	public void deleteByNameAndValuesCountsWhatIsDeleted() throws Exception {
		file("a.json", "[{\"id\":1,\"name\":\"a\",\"color\":\"red\"},{\"id\":2,\"name\":\"b\",\"color\":\"blue\"},"
				+ "{\"id\":3,\"name\":\"b\"},{\"id\":4,\"name\":\"c\"}]");
		JsonImpl s = storage();

		// An empty name with no values matches nothing, so the count is 0 and all four remain.
		assertEquals(0, s.delete("", Map.of()));
		assertEquals(4, s.read().size());
		// A matching value deletes whatever the name; a matching name needs a matching value or no properties.
		assertEquals(2, s.delete("b", Map.of("color", "red")));

		List<Entity> read = s.read();
		assertEquals(2, read.size());
		// Traced: entity 1 goes by the value red, entity 3 by the name b with no properties,
		// entity 2 stays because blue does not match, and entity 4 matches neither; ids 2 and 4
		// remain.
		assertEquals(Set.of(2, 4), Set.of(read.get(0).getId(), read.get(1).getId()));
	}

	@Test
	public void mainRegistersTheJsonStorage() {
		// Runs Main with no arguments, then checks that the storage it left registered is a
		// JsonImpl.
		Main.main(new String[0]);
		assertTrue(StorageManager.getExporter(dir.getPath()) instanceof JsonImpl);
	}
}
