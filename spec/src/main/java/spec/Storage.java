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

	/** How many entities a file takes before a new one is started. */
	protected int entityPerFile = 5;

	public abstract List<Entity> read();
}
