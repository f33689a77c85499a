/*
 * Stores Entity records as JSON arrays of objects spread over the plain files in the directory
 * named by the inherited fileName. read() loads every file through importJson, and while doing so
 * it tracks whether top-level ids run 1, 2, 3, … so that it can move the inherited autoInc past
 * them. Each create variant builds an Entity, takes its id from autoInc or first checks it with
 * checkForId, and hands it to write. write picks a file with room and appends one object by
 * rewriting that file's text. createNested and both delete methods rebuild storage: they truncate
 * files and then re-append each kept entity through write. The static block registers an instance
 * with StorageManager when the class is loaded.
 */
package pack;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import model.Entity;

import spec.Storage;
import spec.StorageManager;

public class JsonImpl extends Storage{
	/**
	 * Count of top-level ids read; read() starts it anew and uses it to derive the next auto-increment id.
	 */
	private int br;
	
	/**
	 * Cleared by importJson when a top-level id breaks the 1, 2, 3, … sequence, and by read() when
	 * no ids were found; read() only updates autoInc while it stays true.
	 */
	private Boolean auto=true;
	
	static{
		// Runs once at class loading, so Class.forName on this class is enough to make an instance
		// known to StorageManager.
		StorageManager.registerExporter(new JsonImpl());
	}
	
	public JsonImpl()
	{
		br=0;
	}
	
	/**
	 * Loads all non-directory files and derives autoInc. For example, ids 1, 2, 3 give br 3, auto
	 * stays true, and autoInc becomes 4. Ids 1, 3 clear auto, and autoInc keeps its previous
	 * value. The sequence check follows listFiles order, which the platform does not guarantee.
	 */
	public List<Entity> read() 
	{
		
		ArrayList<Entity> entiteti= new ArrayList<Entity>();
		br=0;
		auto=true;
		File f=new File(fileName);
		for(File file : f.listFiles()) 
		{
			if(!file.isDirectory())
			{
				entiteti.addAll(importJson(file.getAbsolutePath()));
			}
		}
		// When no top-level id was read, autoInc is left as it was rather than reset.
		if(br==0)
		{
			auto=false;
		}
		if(auto)
		{
			autoInc=++br;
		}
		return entiteti;
	}
	
	/**
	 * Expects a top-level array of objects. An empty file yields an empty list, and an IOException
	 * is thrown on as an UncheckedIOException.
	 */
	public List<Entity> importJson(String file){
        List<Entity> entiteti = new ArrayList<Entity>();
        // Returned early because beginArray would throw on zero-length input.
        if(new File(file).length()==0) {
        	return entiteti;
        }
        try (JsonReader jr = new JsonReader(new FileReader(file))) {
            // Lenient mode lets the reader accept input that strict JSON parsing would reject.
            jr.setLenient(true);
            jr.beginArray();
            while(jr.hasNext()){
                jr.beginObject();
                Entity e = new Entity();
                while(jr.peek() != JsonToken.END_OBJECT)
                {
                	String polje=jr.nextName();
                	// A nested object value is read one level deep into e2 and stored under its
                	// field name. Its id and name go to setters, and every other field is read as
                	// a string.
                	if(jr.peek()==JsonToken.BEGIN_OBJECT)
                	{
                		
                		System.out.println("Ugnjezdeni");
                		jr.beginObject();
                		Entity e2=new Entity();
                		while(jr.peek()!=JsonToken.END_OBJECT)
                		{
                			String polje2=jr.nextName();
                			if(polje2.equals("id"))
                     		{
                     			Integer id=jr.nextInt();
                     			e2.setId(id);
                     			continue;
                     		}
                		
                     		if(polje2.equals("name"))
                     		{
                     			String name=jr.nextString();
                     			e2.setName(name);
                     			continue;
                     		}
                     		else
                     		{
                     			String vrednostPolja=jr.nextString();
                     			e2.getMapProperties().put(polje2, vrednostPolja);
                     		}
                		}
                		e.getMapEntityProperties().put(polje, e2);
                		jr.endObject();
                	}
                	else
                	{
                		
                	
                 	// Each top-level id must equal br+1 in reading order. For example, 1, 2, 5
                 	// clears auto at the third object. br counts every id either way, so the count
                 	// still feeds autoInc.
                 	if(polje.equals("id"))
                 	{
                 		Integer id=jr.nextInt();
                 			if(id!=(br+1))
                 			{
                 				auto=false;
                 			}
                 			br++;
                 			e.setId(id);
                 		
                 		continue;
                 	}
                 	
                 	if(polje.equals("name"))
                 	{
                 		String name=jr.nextString();
                 		e.setName(name);
                 		continue;
                 	}
                 	else
                 	{
                 		// Any other scalar field is kept as a string; Gson's nextString also
                 		// accepts numeric tokens.
                 		String vrednostPolja=jr.nextString();
                 		e.getMapProperties().put(polje, vrednostPolja);
                 	}
                	}
                	
                }
                entiteti.add(e);
                jr.endObject();
            }
        	return entiteti;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
	
	/**
	 * Uses autoInc and advances it without calling checkForId, so uniqueness depends on autoInc
	 * already being past every stored id, as read() arranges.
	 */
	public void create(String name) 
	{
		Entity e =new Entity();
		e.setName(name);
		e.setId(autoInc);
		autoInc=autoInc+1;
		write(e);
		
	}
	

	public void create(String name,Map <String,String> mapa)
	{
		Entity e =new Entity();
		e.setName(name);
		e.setId(autoInc);
		autoInc=autoInc+1;
		e.setMapProperties(mapa);
		write(e);
	}

	/**
	 * Writes only when checkForId finds the id unused in every file, nested objects included;
	 * otherwise returns false and writes nothing.
	 */
	public boolean create(Integer id, String name) {
		if(checkForId(id))
		{
			Entity e =new Entity();
			e.setId(id);
			e.setName(name);
			write(e);
			return true;
		}
		return false;
	}

	public boolean create(Integer id, String name, Map<String, String> mapa) {
		if(checkForId(id))
		{
				Entity e =new Entity();
				e.setId(id);
				e.setName(name);
				e.setMapProperties(mapa);
				write(e);
				return true;
		}
		return false;
	}

	/**
	 * The nested entity gets only a property map, so write emits just those properties inside the
	 * nested object.
	 */
	public void create(String name, String nestedName, Map<String, String> nestedMapa) {
		//upis u ugnjezdenu sa celim mapama!
		Entity e= new Entity();
		e.setName(name);
		e.setId(autoInc);
		autoInc=autoInc+1;
		Entity nestedE= new Entity();
		nestedE.setMapProperties(nestedMapa);
		e.getMapEntityProperties().put(nestedName, nestedE);
		write(e);
		
	}

	public boolean create(Integer id, String name, String nestedName, Map<String, String> nestedMapa) {
		if(checkForId(id))
		{
				Entity e= new Entity();
				e.setId(id);
				e.setName(name);
				Entity nestedE= new Entity();
				nestedE.setMapProperties(nestedMapa);
				e.getMapEntityProperties().put(nestedName, nestedE);
				write(e);
				return true;
		}
		return false;
	}

	public void create(String name, Map<String, String> mapa, String nestedName, Map<String, String> nestedMapa) {
			Entity e= new Entity();
			e.setName(name);
			e.setId(autoInc);
			autoInc=autoInc+1;
			e.setMapProperties(mapa);
			Entity nestedE= new Entity();
			nestedE.setMapProperties(nestedMapa);
			e.getMapEntityProperties().put(nestedName, nestedE);
			write(e);
			
	}

	public boolean create(Integer id, String name, Map<String, String> mapa, String nestedName,
			Map<String, String> nestedMapa) {
		if(checkForId(id))
		{
				Entity e= new Entity();
				e.setId(id);
				e.setName(name);
				e.setMapProperties(mapa);
				Entity nestedE= new Entity();
				nestedE.setMapProperties(nestedMapa);
				e.getMapEntityProperties().put(nestedName, nestedE);
				write(e);
				return true;
		}
		return false;
	}

	/**
	 * Finds the first file, in listFiles order, that holds a top-level entity with this id. It
	 * attaches a new nested entity under nestedName, replacing any nested entity of the same name.
	 * It then truncates that file and re-appends its entities through write, which chooses the
	 * target file itself. Returns false when no file holds the id.
	 */
	public boolean createNested(Integer id, String nestedName, Map<String, String> nestedMapa) {
			ArrayList<Entity> entiteti= new ArrayList<Entity>();
			File f=new File(fileName);
			String putanja="";
			for(File file : f.listFiles()) 
			{
				if(!file.isDirectory())
				{
					entiteti.addAll(importJson(file.getAbsolutePath()));
				
					boolean nasao=false;
					for (Entity entitet : entiteti) {
				System.out.println("NAME "+entitet.getName()+" ID "+entitet.getId()+" TRAZENI ID "+ id );
						System.out.println(entitet.getId().equals(id));
								if(entitet.getId().equals(id))
								{
									Entity ugnjezdeni=new Entity();
									ugnjezdeni.setMapProperties(nestedMapa);
									entitet.getMapEntityProperties().put(nestedName, ugnjezdeni);
									nasao=true;
									putanja=file.getAbsolutePath();
						System.out.println("usao "+putanja );

									break;
								}
					}
					if(nasao)
					{
						
						break;
					}
					// Cleared so that after the loop the list holds only the matching file's
					// entities.
					entiteti.clear();
				}
			}
			
			if(putanja.equals(""))
			{
				return false;
			}
			// Truncating makes write treat the file as empty and start a new array in it.
			try {
				FileWriter fileWriter = new FileWriter(new File(putanja));
			    fileWriter.write("");
			    fileWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			for (Entity entitet : entiteti) {
				write(entitet);
			}
			return true;
	}

	/**
	 * Returns false as soon as any top-level or one-level nested object has an id equal to the
	 * argument, which is unboxed for the comparison. Returns true otherwise, including when every
	 * file is empty.
	 */
	private boolean checkForId(Integer id)
	{
		File f=new File(fileName);
        for(File file : f.listFiles()) 
        {
        	if(!file.isDirectory())
        	{
        		if(file.length()!=0)
				{
        	        try (JsonReader jr = new JsonReader(new FileReader(file))) {
        	            jr.setLenient(true);
        	            jr.beginArray();
        	            while(jr.hasNext()){
        	                jr.beginObject();
        	                while(jr.peek() != JsonToken.END_OBJECT) {
        	                	String polje=jr.nextName();
                            	if(jr.peek()==JsonToken.BEGIN_OBJECT)
                            	{
                            		jr.beginObject();
                            		while(jr.peek()!=JsonToken.END_OBJECT)
                            		{
                            			String polje2=jr.nextName();
                            			if(polje2.equals("id"))
                                 		{
                                 			int idt=jr.nextInt();
                                 			if(id==idt){
                                 				return false;
                                 			}
                                 			
                                 		}
                            			else
                            			{
                            				// Values under other keys are read as strings only to
                            				// move the reader past them.
                            				jr.nextString();
                            			}
                            		}
                            		jr.endObject();
                            	}
                            	else
                            	{
        	                 		if(polje.equals("id"))
        	                 		{
        	                 			int idt=jr.nextInt();
        	                 			if(id==idt){
        	                 				return false;
        	                 			}
        	                 			
        	                 		}
        	                 		else
        	                 		{
        	                 			jr.nextString();
        	                 		}
                            	}
        	                }
        	                jr.endObject();
        	            }
        	            
        	        } catch (IOException e) {
        	            throw new UncheckedIOException(e);
        	        }
				}
        	}
        }
		return true;
	}
	
	/**
	 * Appends one entity by reading the chosen file's whole text, dropping its last character, and
	 * rewriting it followed by an optional comma, the new object and a closing bracket. Any
	 * failure is rethrown as a RuntimeException.
	 */
	protected void write(Entity e) 
	{
		FileWriter fileWriter=null;
		try 
		{
			ArrayList<Entity> entiteti= new ArrayList<Entity>();
			String putanja="";
			
			File f=new File(fileName);
	        for(File file : f.listFiles()) 
	        {
	        	if(!file.isDirectory())//nalazi sve fajlove u direktorijumu pa najdi onaj koji uzmes i samo njega cuvaj
	        	{
	        		// Cleared each iteration so that the size test counts only the current file.
	        		entiteti.clear();
	        		if(file.length()!=0)
	        		{
	        			entiteti.addAll(importJson(file.getAbsolutePath()));
	        		}
	        		// The last file that holds fewer than entityPerFile-1 entities is picked.
	        		if(entiteti.size()<entityPerFile-1)
					{
	        			 putanja=file.getAbsolutePath();
					}
	        	}
	        		
	        }
	        
	        boolean novi=false; 
	        int i=0;
	        // When no existing file qualifies, a file named SKTest plus the first unused number,
	        // counting up from 0, is created.
	        if(putanja.equals("")) {
	        	putanja=fileName+File.separator+"SKTest"+i;
		        File pravenjeFajla=new File(putanja);
		        while(pravenjeFajla.exists())
		        {
		        	i++;
		        	putanja=fileName+File.separator+"SKTest"+i;
		        	pravenjeFajla=new File(putanja);
		        }
		        pravenjeFajla.createNewFile();
		        novi=true;
	        }
	        // A zero-length chosen file is treated as new, so its text starts with an opening
	        // bracket.
	        if(new File(putanja).length()==0) {
	        	novi=true;
	        }
	        BufferedReader br = new BufferedReader(new FileReader(new File(putanja)));
	        StringBuilder sb = new StringBuilder();
	        String line = "";
	        // readLine drops line breaks, so the rewritten array ends up on one line.
	        while((line=br.readLine())!=null) {
	            sb.append(line);
	        }
	        br.close();
	        //postojecem nizu se skida zatvarajuca zagrada da bi se dodao novi objekat
	        if(!novi) {
	        	// Assumes the last character is the closing bracket. For example, [{…}] becomes
	        	// [{…}, which then takes a comma and the new object.
	        	sb.deleteCharAt(sb.length()-1);
	        }else {
	        	sb.append("[");
	        }
	        fileWriter=new FileWriter(new File(putanja));
	        fileWriter.write(sb.toString());
	        	
	        // No comma goes after a bare [, which is what remains of a file holding an empty array
	        // [].
	        if(!novi && !sb.toString().trim().equals("[")) {
	           fileWriter.write(",");
	        }
	      
	    // Only id, name, the flat properties and each nested entity's property map are serialized;
	    // nested ids and names are not written.
	    JsonObject json=new JsonObject();
	    json.addProperty("id", e.getId());
	    json.addProperty("name", e.getName());
        for(String polje : e.getMapProperties().keySet())
        {
    	   json.addProperty(polje, e.getMapProperties().get(polje));
        }
        for(String polje : e.getMapEntityProperties().keySet())
        {
	        JsonObject jsonNested=new JsonObject();
	        Entity nestedE=e.getMapEntityProperties().get(polje);
	        for(String nestedPolje : nestedE.getMapProperties().keySet())
	        {
				jsonNested.addProperty(nestedPolje, nestedE.getMapProperties().get(nestedPolje));
	        }
		    json.add(polje, jsonNested);
	    }
        fileWriter.write(json.toString());
        fileWriter.write("]");
        fileWriter.close();
        System.out.println(new Gson().toJson(e));
        System.out.println("upisao");
	        
	   }catch(Exception ex) {
		   throw new RuntimeException(ex);
	   }finally {
		   // Covers exits through an exception; on the normal path the writer is already closed,
		   // and a second close has no effect.
		   try { if(fileWriter!=null) fileWriter.close(); } catch(IOException ex) { ex.printStackTrace(); }
	   }

	}

	/**
	 * Starts from a copy of all entities and removes each one that fails any test, so every
	 * criterion must hold. The tests are exact values in correct, prefixes in startsWith, and,
	 * when nestedName is non-empty, the same two kinds of test on the nested entity under that
	 * name. For example, correct {id: "2"} with startsWith {name: "A"} keeps only id 2 if its name
	 * begins with A. nestedName must be non-null.
	 */
	public List<Entity> search(Map<String, String> correct, Map<String, String> startsWith, String nestedName,
			Map<String, String> nestedCorrect, Map<String, String> startsWithNested) {
		List<Entity> entiteti=read();
		List<Entity> kopija=new ArrayList<Entity>();
		kopija.addAll(entiteti);
		for (Entity e : entiteti) {
			
		if(!correct.isEmpty())
		{
		for (String polje : correct.keySet()) {
			
			if(polje.equals("id"))
			{
				
				// A non-numeric id value makes Integer.parseInt throw NumberFormatException.
				Integer id=Integer.parseInt(correct.get(polje));
				if(e.getId()!=null)
				{
					if(!e.getId().equals(id))
			        {

						kopija.remove(e);
			        }
				}
				else
				{
					kopija.remove(e);
				}
			}
			
			else
			{
				if(polje.equals("name"))
				{
					if(e.getName()!=null)
					{
						if(!e.getName().equals(correct.get(polje)))
				        {

							kopija.remove(e);
				        }
					}
					else
					{
						kopija.remove(e);
					}
					
				}
				else
				{
					// Keys other than id and name are matched against the flat property map, and
					// an entity lacking the key is dropped.
					if(e.getMapProperties().containsKey(polje))
					{
						if(!correct.get(polje).equals(e.getMapProperties().get(polje)))
	                    {

							kopija.remove(e);
	                    }

					}
					else
					{
						kopija.remove(e);
					}
					
				}
			}
		}
		}
		
		
		if(!startsWith.isEmpty()) {
		for (String polje : startsWith.keySet()) {
			
			if(polje.equals("name"))
			{
				if(e.getName()!=null)
				{
					if(!e.getName().startsWith(startsWith.get(polje)))
                    {

						kopija.remove(e);
                    }
				}
				
				else
				{
					kopija.remove(e);
				}
				
			}
			else
			{
				if(e.getMapProperties().containsKey(polje))
				{
					if(!e.getMapProperties().get(polje).startsWith(startsWith.get(polje)))
                    {

						kopija.remove(e);
                    }
				}
				
				else
				{
					kopija.remove(e);
				}
				
			}

		}
		}
		// ovde da stoji za ugnjezdene
		if(!nestedName.equals(""))
		{
			// Once nestedName is given, entities without that nested entity are dropped even when
			// both nested maps are empty.
			if(e.getMapEntityProperties().containsKey(nestedName))
			{
				Entity nested=e.getMapEntityProperties().get(nestedName);
				if(!nestedCorrect.isEmpty())
				{
				for (String ugnjPolje : nestedCorrect.keySet()) {
					
					if(ugnjPolje.equals("id"))
					{
						
						Integer id=Integer.parseInt(nestedCorrect.get(ugnjPolje));
                        if(nested.getId()!=null) {
                        	if(!nested.getId().equals(id))
                        	{

								kopija.remove(e);
                        	}
                        }
                        else
                        {
                        	kopija.remove(e);
                        }
					}
					
					else
					{
						if(ugnjPolje.equals("name"))
						{
							if(nested.getName()!=null) {
								if(!nested.getName().equals(nestedCorrect.get(ugnjPolje)))
		                        {

									kopija.remove(e);
		                        }
							}
							else
							{
								kopija.remove(e);
							}
							
						}
						else
						{
							if(nested.getMapProperties().containsKey(ugnjPolje))
							{
                                if(!nestedCorrect.get(ugnjPolje).equals(nested.getMapProperties().get(ugnjPolje)))
                                {

									kopija.remove(e);
                                }
                                
							}
							
							else
							{
								kopija.remove(e);
							}
							
						}
					}
				}
				}
				if(!startsWithNested.isEmpty())
				{
				for (String ugnjPolje : startsWithNested.keySet()) {
					
					if(ugnjPolje.equals("name"))
					{
                        if(nested.getName()==null || !nested.getName().startsWith(startsWithNested.get(ugnjPolje)))
                        {

							kopija.remove(e);
                        }
						
					}
					else
					{
						if(nested.getMapProperties().containsKey(ugnjPolje))
						{
                            if(!nested.getMapProperties().get(ugnjPolje).startsWith(startsWithNested.get(ugnjPolje)))
                            {

								kopija.remove(e);
                            }
							
						}
						
						else
						{
							kopija.remove(e);
						}
						
					}
				}
				}
			}
			
			else
			{
				kopija.remove(e);
			}
			
		}
		}
		return kopija;
	}
	
	/**
	 * Truncates every non-empty file to zero length without deleting it, so that write later
	 * treats each one as a new array.
	 */
	private void emptyAll()
	{
		File f=new File(fileName);
        for(File file : f.listFiles()) 
        {
        	if(!file.isDirectory())
        	{
        		if(file.length()!=0)
				{
                    try {
						FileWriter fw=new FileWriter(file);
						fw.write("");
						fw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
        	}
        }

	}
	
	/**
	 * Removes the first entity whose id equals the argument, with null ids compared through
	 * Objects.equals. It then empties all files and re-appends the rest through write, which may
	 * place them in different files. The read() call also refreshes br, auto and autoInc.
	 */
	public boolean delete(Integer id) {
		
		List<Entity> entiteti=read();
		Entity temp=null;
		for (Entity e : entiteti) {
			if(Objects.equals(e.getId(), id))
			{
				temp=e;
				break;
			}
		}
		if(temp!=null)
		{
			entiteti.remove(temp);
			emptyAll();
			for (Entity e : entiteti) {
				write(e);
			}
			return true;
		}
		else
		{
			System.err.println("ne moze delete - temp je null");
			return false;
		}
		
		

	}

	/**
	 * Returns how many entities were deleted. When values is non-empty and the entity has
	 * properties, one matching key/value pair is enough and the name is ignored. Otherwise a name
	 * match is needed. For example, with name A and values {color: red}, B with color=red is
	 * deleted, A with color=blue is kept, and A without properties is deleted.
	 */
	public int delete(String name, Map<String, String> values) {
		int cnt=0;
		List<Entity> entiteti=read();
		List<Entity> temp=new ArrayList<Entity>();
		for (Entity e : entiteti) {
			boolean ret1=false,ret2=false;
			if(e.getName().equals(name)) {ret1=true;}
			if(!e.getMapProperties().isEmpty() && !values.isEmpty())
			{
				outer:
				for(Map.Entry<String,String> en : e.getMapProperties().entrySet()) {
					for(Map.Entry<String,String> value : values.entrySet()) {
						if( en.getKey().equals(value.getKey()) && en.getValue().equals(value.getValue())) {
						System.out.println("naso");
							ret2=true;
						ret1=true;
					
							continue outer;
					}
					}
					
				}
			}
			else {ret2=true;}
			
			// With both arguments empty nothing is deleted, yet all files are still emptied and
			// rewritten.
			if(name.equals("") && values.isEmpty()) {System.out.println("emptiness");ret1=false; ret2=false;}
			if(ret2 && ret1) {
				System.out.println("Brise se: "+e.getName()); cnt++;temp.add(e);
				}
		}
		for(Entity e : temp) {
			entiteti.remove(e);
		}
		emptyAll();
		for (Entity e : entiteti) {
			write(e);
		}
		return cnt;
	}



}
