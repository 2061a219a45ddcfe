/*
 * FileLister subclass whose relativePath hook answers true; main prints each getFiles entry, one
 * per line.
 */
package jeus.util.file;

import java.io.File;

public class FileListerRelative extends FileLister
{
	public FileListerRelative(File directory) {
		super(directory);
	}
	
	protected boolean relativePath() {
		return true;
	}
	
	public static void main(String[] args) {
		// Fixed sample directory that the demo lists.
		File f = new File("C:/temp/junk");
		FileListerRelative lister = new FileListerRelative(f);
		String[] files = lister.getFiles();
		
		for (int i = 0; i < files.length; i++) {
			System.out.println(files[i]);
		}
	}
}
