import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

public class getBCVer {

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

	public static void writeToBat(String fileName, String bcn, int cn) {
		System.out.println("bad class: " + bcn + "\nclient version: " + cn);
		try {
			File f = new File(fileName);
			FileInputStream fin = new FileInputStream(f);
			byte[] buffer = new byte[(int)f.length()];
			fin.read(buffer);
			fin.close();
			String start = new String(buffer);
			start = start.replaceAll("badclass=.*", "badclass=" + bcn).replaceAll("version=\\d*", "version="+ cn);

			FileOutputStream fout = new FileOutputStream(f);
			fout.write(start.getBytes());
			fout.close();

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	public static String getBadClass() {
		String s_bc = "NotFound";

		int count = 0;
		try {
			String pre = "";
			File dir = new File("./" + fileprefix);

			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				if (children[i].trim().endsWith(".java")) {
					String fName = children[i];
					pre = fileprefix;
					File f = new File(pre + fName);
					FileInputStream fin = new FileInputStream(f);
					byte[] buffer = new byte[(int)f.length()];
					fin.read(buffer);
					fin.close();
					String start = new String(buffer);
					// the first source still containing a goto is the bad class
					if (start.contains("goto")) {
						s_bc = fName.substring(0, fName.length() - 5);
						break;
					}

					count++;

				}

			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return s_bc;
	}

	public static int getVersion() {
		int v = 0;
		try {
			Class<?> cl = Class.forName("sign.signlink");
			Field field = cl.getDeclaredField("clientversion");
			field.setAccessible(true);
			v = field.getInt(v);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return v;
	}

}
