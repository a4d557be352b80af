/*
 * Finds a source file name and a version number and writes both into the batch file named on the
 * command line. getBadClass scans the .java files in output/ for the first whose text contains
 * "goto" and returns its name without the extension, or "NotFound". getVersion reads the static
 * int field clientversion of class sign.signlink by reflection and returns 0 on any failure.
 * writeToBat rewrites the badclass= and version= settings of that file in place.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

public class getBCVer {

	/**
	 * Relative to the working directory.
	 */
	public static String fileprefix = "output/";

	public static void main(String[] args) {

		if (args.length != 1) {
			System.out.println("args: .bat_file_name");
			return;
		}

		String badclass = getBadClass();
		int version = getVersion();
		writeToBat(args[0], badclass, version);
	}

	public static void writeToBat(String fileName, String badClass, int version) {
		System.out.println("bad class: " + badClass + "\nclient version: " + version);
		try {
			File f = new File(fileName);
			FileInputStream fin = new FileInputStream(f);
			byte[] buffer = new byte[(int)f.length()];
			fin.read(buffer);
			fin.close();
			String contents = new String(buffer);
			// "." does not match line breaks, so each badclass= setting is replaced up to its line
			// end; version= replaces only the digits after it.
			contents = contents.replaceAll("badclass=.*", "badclass=" + badClass).replaceAll("version=\\d*", "version="+ version);

			FileOutputStream fout = new FileOutputStream(f);
			fout.write(contents.getBytes());
			fout.close();

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	public static String getBadClass() {
		String badClass = "NotFound";

		try {
			File dir = new File("./" + fileprefix);

			// list returns null when output/ is not a directory; the loop then throws, the
			// exception is printed, and "NotFound" is returned.
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				if (children[i].trim().endsWith(".java")) {
					String fName = children[i];
					File f = new File(fileprefix + fName);
					FileInputStream fin = new FileInputStream(f);
					byte[] buffer = new byte[(int)f.length()];
					fin.read(buffer);
					fin.close();
					String contents = new String(buffer);
					// the first source still containing a goto is the bad class
					if (contents.contains("goto")) {
						// Drops the five characters of ".java".
						badClass = fName.substring(0, fName.length() - 5);
						break;
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return badClass;
	}

	public static int getVersion() {
		int v = 0;
		try {
			// The class must be on the classpath; any lookup or access failure is printed and
			// leaves 0.
			Class<?> cl = Class.forName("sign.signlink");
			Field field = cl.getDeclaredField("clientversion");
			field.setAccessible(true);
			v = field.getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return v;
	}

}
