/*
 * Reads a line-based definition file and applies its rules to Java source files in an input
 * directory, passing each extracted value to the subclass through handleExtraction. A file
 * directive picks the target source, or every .java file for "*", and must come before any rule.
 * include parses another definition file with the same variables and current file, and define sets
 * a variable that %name% expands in later lines. A regex or inmethod rule reads its body lines up
 * to endrule from the same reader, so each rule must consume its own body before the next
 * directive is read.
 */
package org.pd.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RuleReader {
	
	private File defFile; // def file
	private File inDir;		// input directory
	private String currentFile;
	
	private HashMap<String, String> variables;
	/**
	 * Keyed by the name given in a file directive, so every rule on the same file sees one
	 * SourceFile object.
	 */
	private HashMap<String, SourceFile> sources;

	/**
	 * Matches %name% where the name has word characters or dots; the lazy quantifier stops at the
	 * first closing %.
	 */
	private static Pattern varPattern = Pattern.compile("%[\\w.]+?%");

	
	public RuleReader(File defFile, File dir)
	{
		if(!defFile.exists())
			throw new RuntimeException("Invalid definition file: " + defFile);
		
		if(!dir.exists() || !dir.isDirectory())
			throw new RuntimeException("Invalid input directory: " + dir);
		
		this.defFile = defFile;
		inDir = dir;
		
		variables = new HashMap<String, String>();
		sources = new HashMap<String, SourceFile>();
	}
	
	public void parse()
	{
		parse(defFile);
	}
	
	public void parse(File defFile)
	{
		BufferedReader reader;
		String line = null;
		String ruleLine = null;		// raw text of the rule being processed, for error output
		String[] tokens;
		File newFile;
		
        try
        {
        	reader = new BufferedReader(new FileReader(defFile));
        	
            while((line = reader.readLine()) != null)
            {
                // Only lines whose first character is # count as comments; an indented # line
                // reaches the dispatch and fails as an invalid rule.
                if(line.trim().length() == 0 || line.startsWith("#"))
                    continue;
                
                ruleLine = line;
                // Expansion happens before dispatch, so a file name or directive word can itself
                // come from a variable; rule body lines read later by parseRegex and inMethod are
                // not expanded.
                line = expandVariables(line.trim());
                
                if(line.startsWith("file"))
                {
                	tokens = line.split(" ");
                	setCurrentFile(tokens[1]);
                }
                else if(line.startsWith("include"))
                {
                	tokens = line.split(" ");
                	// Resolved against the directory of the definition file that names it; the
                	// recursive call shares variables and currentFile in both directions.
                	newFile = new File(defFile.getParent(), tokens[1]);
                	parse(newFile);
                }
                else if(line.startsWith("define"))
                {
                	// The limit of 3 keeps spaces in the value: "define msg a b c" stores msg as
                	// "a b c".
                	tokens = line.split(" ", 3);
                	variables.put(tokens[1], tokens[2]);
                }
                else if(line.startsWith("declare"))
                {
                	tokens = line.split(" ", 2);
                	addDeclaration(tokens[1]);
                }
                else if(line.startsWith("regex"))
                {
                	tokens = line.split(" ", 2);
                	parseRegex(tokens[1], reader, true);
                }
                else if (line.startsWith("optregex"))
                {
	            	tokens = line.split(" ", 2);
	            	parseRegex(tokens[1], reader, false);
                }
                else if(line.startsWith("inmethod"))
                {
                	tokens = line.split(" ", 2);
                	inMethod(tokens[1], reader, true);
                }
                else if(line.startsWith("optinmethod"))
                {
                	tokens = line.split(" ", 2);
                	inMethod(tokens[1], reader, false);
                }
                else
                {
                	throw new RuntimeException("Invalid beginning of rule: " + line);
                }
            }
        }
        catch(IOException e)
        {
            throw new RuntimeException(e.toString());
        }
        catch(RuntimeException e)
        {	
        	// print out line/file location to help troubleshoot
        	System.err.println("line = " + ruleLine.trim());
        	System.err.println("file = " + defFile.getAbsolutePath());
        	// Each include level prints its own line and file as the exception passes out,
        	// innermost first, ending with the include line in the outer file.
        	throw e;
        }
        return;
	}
	
	//	Iterate through source files, look for REGEX matches
	//	Stop parsing file once a regex matches or there are no source files left
	private void parseRegex(String regex, BufferedReader reader, boolean required)
	{
		int i;
		String line;
		SourceFile file;
		SourceFile[] files;
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = null;
		boolean end;
		
		// The first candidate file with a match supplies the matcher for the whole body; later
		// files are not tried.
		files = getCurrentSources();
		
		for (i = 0; i < files.length; i++)
		{
			file = files[i];
			matcher = pattern.matcher(file.getContents());
			end = false;
			
			//	if using useless pattern w/ no groups, just flag as useless and abort now
			if(matcher.groupCount() == 0)
				throw new RuntimeException("Useless pattern; has no groups: " + regex);
	
			if (matcher.find() == false)
			{
				// Only the last candidate can fail the rule: a required rule throws naming that
				// file, while an optional one sets end so its body is read and skipped.
				if (required == true && i == files.length - 1)
				{
					throw new RuntimeException("Expression failed to match in file " + file.getName() + ": " + pattern);
				}
				
				if (i < files.length - 1)
				{
					continue;
				}
				else
				{
					end = true;
				}
			}
			
			//	if nothing matched, still consume the rule's lines up to endrule
			//	without handling them
			try
			{
				while ((line = reader.readLine()) != null)
				{
					if (line.trim().length() == 0 || line.startsWith("#"))
					{
						continue;
					}
					
					if (line.toLowerCase().startsWith("endrule"))
						break;
					
					if (end == true)
						continue;
					
					handleLine(line, matcher);
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException(e.toString());
			}
			break;
		}
		return;
	}

	//	Iterate through source files, look for REGEX matches
	//	Stop parsing file once a regex matches or there are no source files left
	//	FIXME: There's a lot of copypasta!
	public void inMethod(String regex, BufferedReader reader, boolean required)
	{
		int i;
		SourceFile file;
		SourceFile[] files;
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher;
		String line;
		String[] tokens;
		boolean end;
		
		// Same file selection as parseRegex, but no capture groups are needed, because each body
		// value is the name of the method containing the match.
		files = getCurrentSources();
		
		for(i = 0; i < files.length; i++)
		{
			file = files[i];
			matcher = pattern.matcher(file.getContents());
			end = false;
			
			if(matcher.find() == false)
			{
				if(required == true && i == files.length - 1)
				{
					throw new RuntimeException("Expression failed to match in file " + file.getName() + ": " + pattern);
				}
				
				if(i < files.length - 1)
				{
					continue;
				}
				else
				{
					end = true;
					// keep going
				}
			}
			
			try
			{
				// Don't return when "end" is seen - eat all these lines even if they're useless,
				//  we need to move the buffer along to avoid the next rule potentially retrieving
				//  the wrong line for its first line
				while((line = reader.readLine()) != null)
				{
					if(line.trim().length() == 0 || line.startsWith("#"))
					{
						continue;
					}
					
					if(line.toLowerCase().startsWith("endrule"))
						return;
					
					if(end == true)
						continue;
					
					// Each body line must be exactly "key name"; e.g. "method getFoo" calls
					// handleExtraction with "method", "getFoo" and the enclosing method name,
					// which is null when no method line precedes the match.
					tokens = line.split(" ");

					if(tokens.length != 2)
						throw new RuntimeException("Invalid inmethod assignment: " + line);
					
					String containerMethod = findContainerMethod(file, matcher);
					handleExtraction(tokens[0], tokens[1], containerMethod);
				}
			}
			catch(IOException e)
			{
				throw new RuntimeException(e.toString());
			}
			break;
		}
		return;	
	}
	
	/**
	 * Handles "key name n" by passing capture group n as the value: "class Foo 1" with group 1
	 * equal to "Bar" calls handleExtraction("class", "Foo", "Bar"). n counts from 1, so the whole
	 * match (group 0) cannot be used.
	 */
	public void handleLine(String line, Matcher matcher)
	{
		int i;
		String[] tokens;
		tokens = line.split(" ");
		if(tokens.length != 3)
			throw new RuntimeException("Invalid extraction instruction: " + line);
		
		try {
			i = Integer.parseInt(tokens[2]);
		} catch(Exception e) {
			throw new RuntimeException("Couldn't parse integer " + tokens[2] + ": " + e);
		}
		
		if(i < 1 || i > matcher.groupCount())
		{
			throw new RuntimeException("Match index " + i + " out of range (" + matcher.groupCount() + "): " + matcher.pattern());
		}
		
		handleExtraction(tokens[0], tokens[1], matcher.group(i));
	}
	
	public abstract void handleExtraction(String key, String name, String value);
	
	public void addDeclaration(String declaration)
	{
		// noop
	}
	
	public abstract void dump();
	
	//	Proceed up from match index to find last method line.
	//	Returns null if no method line is found.
	public String findContainerMethod(SourceFile source, Matcher m)
	{
		int i;
		String[] lines = source.getLines();
		
		//	crappy method to determine array index of current line
		int idx = source.getContents().substring(0, m.start()).split("\n", -1).length -1;
		
		// idx is the 0-based line of the match start: a match on the third line has two newlines
		// before it, split with -1 yields three parts, so idx is 2. The search starts on that line
		// and moves upward.
		for (i = idx; i >= 0; i--)
		{
			if(lines[i].matches("^\\s*public.*method\\d+.*"))
			{
				// From "  public void method12(int a) {" this returns "method12": the text from
				// the first "method" up to the first "(".
				return lines[i].substring(lines[i].indexOf("method"), lines[i].indexOf("("));
			}
		}
		return null;
	}
	
	public HashMap<String, String> getVariables() {
		return variables;
	}
	
	public String getVariable(String name)
	{
		return variables.get(name);
	}
	
	public void setVariables(HashMap<String, String> variables) {
		this.variables = variables;
	}

	public void setVariable(String key, String value) {
		variables.put(key, value);
	}
	
	public HashMap<String, SourceFile> getSources() {
		return sources;
	}
	public SourceFile getSource(String key)
	{
		return sources.get(key);
	}
	/**
	 * With "*", each .java file in inDir is read fresh from disk on every call, skipping names
	 * isClassRenamed reports, and none is stored in sources; otherwise the one cached source for
	 * currentFile is returned.
	 */
	public SourceFile[] getCurrentSources() {
		ArrayList<SourceFile> sourceFiles = new ArrayList<SourceFile>();
		
		if(currentFile.equals("*"))
		{
		    for(File f : getAvailableFiles())
		    {
		    	if(this.isClassRenamed(f.getName().replace(".java", "")))
		    		continue;
		    	
		        sourceFiles.add(new SourceFile(f));
		    }
		}
		else
		{
			sourceFiles.add(this.sources.get(currentFile));
		}

		return sourceFiles.toArray(new SourceFile[0]);
	}
	
	public void setSources(HashMap<String, SourceFile> sources) {
		this.sources = sources;
	}
	public void setSource(String key, SourceFile value)
	{
		sources.put(key, value);
	}
	
	public String getCurrentFile() {
		return currentFile;
	}
	
	/**
	 * The first directive for a name reads the file from inDir; later ones reuse the cached
	 * object, so edits made through setSource persist across rules.
	 */
	private void setCurrentFile(String filename)
	{
		currentFile = filename;
		
		// if we're pulling from all files, don't reset them.
		if(!currentFile.equals("*") && !sources.containsKey(currentFile))
		{
			SourceFile src = new SourceFile(new File(inDir, currentFile));
			sources.put(currentFile, src);
		}
	}
	
	//	Replaces every %name% in the rule with the variable's value.
	public String expandVariables(String rule)
	{
		String varName;
		String varVal;
		String out = rule;
		Matcher matcher;
		
		do
		{
			matcher = varPattern.matcher(out);
			
			if(matcher.find() == false)
				break;
			
			// Strips the surrounding % signs; e.g. with pkg set to "com.a", "regex %pkg%\.(\w+)"
			// becomes "regex com.a\.(\w+)".
			varName = out.substring(matcher.start() + 1, matcher.end() - 1);
			
			varVal = findVariable(varName);
			
			if(varVal == null)
				throw new RuntimeException("Unknown variable \"" + varName + "\" in line: " + rule);
			
			// All uses of the name are replaced at once, then the scan restarts, so a value
			// containing another %name% is expanded on a later pass; quoteReplacement keeps $ and
			// \ in the value literal.
			out = out.replaceAll("%" + varName + "%", Matcher.quoteReplacement(varVal));
		} while(true);

		return out;
	}
	
	public String findVariable(String varName)
	{
		return variables.get(varName);
	}
	
	public File[] getAvailableFiles()
	{
	    FilenameFilter javafilter = new FilenameFilter()
	    {
	        public boolean accept(File f, String s)
	        {
	            return s.endsWith(".java");
	        }
	    };
	    
		return this.inDir.listFiles(javafilter);
	}

	/**
	 * By default no class counts as renamed, so "*" includes every .java file.
	 */
	public boolean isClassRenamed(String classname)
	{
		return false;	// dummy
	}
}
