package spec;

import java.util.List;

import model.Entity;

/**
 * Base of every storage implementation: where it keeps its files and how it numbers entities.
 */
public abstract class Storage {

	/** The storage directory. */
	protected String fileName;

	/** The next automatic id. */
	protected int autoInc = 1;

	/** The per-file limit that write() checks when it picks a file for a new entity. */
	protected int entityPerFile = 5;

	public abstract List<Entity> read();
}
