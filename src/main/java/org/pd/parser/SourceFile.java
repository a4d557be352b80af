/*
 * Holds a source file's name and text, either read into a buffer of the file's length and decoded
 * with the platform default charset, or given directly, and splits the text into lines on first
 * request.
 */
package org.pd.parser;

import java.io.File;
import java.io.FileInputStream;

public class SourceFile {
	private String name;
	private String contents;
	private String[] lines;
	
	public SourceFile(File file)
	{
		try {
			byte[] buffer = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			in.read(buffer);
			in.close();
			
			name = file.getName();
			contents = new String(buffer);
		} catch(Exception e) {
			throw new RuntimeException("Exception in SourceFile: " + e);
		}
	}
	
	public SourceFile(String fileName, String fileContents) {
		name = fileName;
		contents = fileContents;
	}
	
	public String getName() {
		return name;
	}
	
	public String getContents() {
		return contents;
	}

	public String[] getLines()
	{
		// The array is cached until setContents clears it; split drops trailing empty lines and
		// leaves any \r at line ends.
		if (lines == null)
			lines = contents.split("\n");
		
		return lines;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setContents(String contents) {
		this.contents = contents;
		lines = null;
	}
	
	public void setLines(String[] lines)
	{
		this.lines = lines;
	}
}
