/*
 * Loads entities from each non-directory file in the folder named by fileName, parsing each as a
 * JSON array of objects. An id or name field is set on the entity, other values are stored as text
 * properties, and a nested object becomes a child entity. The br and auto fields, shared across
 * files, check whether ids run 1, 2, 3 in reading order.
 */
package pack;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import model.Entity;

import spec.Storage;
import spec.StorageManager;

public class JsonImpl extends Storage {
	
	private int br;
	/*
	 * ostaje true dok id-jevi idu redom 1, 2, 3...; tada se autoInc postavlja na br
	 */
	private Boolean auto = true;
	
	static {
		// Registering an instance when the class loads makes it reachable through StorageManager.
		StorageManager.registerExporter(new JsonImpl());
	}

	public JsonImpl() {
		br = 0;
	}

	@Override
	public List<Entity> read() {
		ArrayList<Entity> entiteti = new ArrayList<Entity>();
		// Resetting here makes each read check the id sequence from 1 again.
		br = 0;
		auto = true;

		for (File file : new File(fileName).listFiles()) {
			if (file.isDirectory())
				continue;
			entiteti.addAll(importJson(file.getAbsolutePath()));
		}
		
		// Only an unbroken sequence sets autoInc: ids 1, 2, 3 leave br at 3 and autoInc becomes 3.
		if( auto ) {
			autoInc = br;
		}

		return entiteti;
	}

	public List<Entity> importJson(String file) {
		List<Entity> entiteti = new ArrayList<Entity>();

		
		try (JsonReader jr = new JsonReader(new FileReader(file))) {
			
			/*
			 * setLenient(true) dozvoljava parseru da prihvati json
			 * koji nije strogo ispravan.
			 */
			jr.setLenient(true);
			jr.beginArray();
			
			while (jr.hasNext()) {
	
				jr.beginObject();
				Entity e = new Entity();
	
				while (jr.peek() != JsonToken.END_OBJECT) {
					String polje = jr.nextName();
	
					// Proveravamo da li vrednost elementa je json objekat
					if (jr.peek() == JsonToken.BEGIN_OBJECT) {
						System.out.println("Ugnjezdeni");
						jr.beginObject();
						Entity e2 = new Entity();
						while (jr.peek() != JsonToken.END_OBJECT) {
							String polje2 = jr.nextName();
	
							if (polje2.equals("id")) {
								Integer id = jr.nextInt();
								// Nested ids also advance br, so parent id 1 with child id 2 keeps
								// the sequence intact.
								if( id != br+1 ) {
									auto = false;
								}
								br += 1;
								e2.setId(id);
							} else if (polje2.equals("name")) {
								String name = jr.nextString();
								e2.setName(name);
							} else {
								// Numbers come back as text, but other value types make nextString
								// throw.
								String vrednostPolja = jr.nextString();
								e2.getMapProperties().put(polje2, vrednostPolja);
							}
						}
						e.getMapEntityProperties().put(polje, e2);
						jr.endObject();
					} else { // Nastavak parsiranje json objekta
	
						if (polje.equals("id")) { 
								Integer id = jr.nextInt();
								if( id != br+1 ) {
									auto = false;
								}
								br += 1;
								e.setId(id);
						} else if (polje.equals("name")) {
							String name = jr.nextString();
							e.setName(name);
						} else {
							String vrednostPolja = jr.nextString();
							e.getMapProperties().put(polje, vrednostPolja);
						}
	
					}
				}
				entiteti.add(e);
				jr.endObject();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		

		
		System.out.println(entiteti);
		return entiteti;
	}

}
