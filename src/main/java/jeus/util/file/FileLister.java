package jeus.util.file;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists every file under a directory, subfolders included.
 */
public abstract class FileLister {
	private File directory;

	public FileLister(File directory) {
		this.directory = directory;
	}

	/**
	 * true gives paths relative to the directory, false absolute paths.
	 */
	protected abstract boolean relativePath();

	/**
	 * A directory that does not exist gives an empty list.
	 */
	public String[] getFiles() {
		ArrayList list = new ArrayList();
		collect(directory, "", list);
		return (String[]) list.toArray(new String[list.size()]);
	}

	private void collect(File dir, String prefix, ArrayList list) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (int i = 0; i < children.length; i++) {
			File f = children[i];
			String relative = prefix + f.getName();
			if (f.isDirectory()) {
				collect(f, relative + File.separator, list);
			} else {
				list.add(relativePath() ? relative : f.getAbsolutePath());
			}
		}
	}
}
