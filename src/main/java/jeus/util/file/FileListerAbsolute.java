/*
 * Subclass of FileLister whose relativePath hook always answers false.
 */
package jeus.util.file;

import java.io.File;

public class FileListerAbsolute extends FileLister
{
	public FileListerAbsolute(File directory) {
		super(directory);
	}
	
	protected boolean relativePath() {
		return false;
	}
}
