/*
 * Flattens a string-to-string table into alternating key and value entries for the Storage field
 * to write, and forwards load and delete by name to that same Storage, which must be set before
 * any of these calls. parse hands the first bytesRead chars of a buffer to SaxParser along with
 * this object, returning 1 on success and 0 after printing the failure.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ConfigStore
{

	public Storage storage;

	public final void save(String storename, Hashtable store)
	{
		PVector a = new PVector();
		Enumeration e = store.keys();
		while (e.hasMoreElements())
		{
			String o = (String) e.nextElement();
			String val = (String) store.get(o);
			a.add(o);
			a.add(val);
		}

		// The array holds a key followed by its value for each entry, so its length is twice the
		// table size.
		Object[] objs = a.toArray();
		String[] str = new String[a.size];
		int l = str.length;
		for (int i = 0; i < l; i++)
		{
			str[i] = (String) objs[i];
		}
		storage.write(storename, str);
	}

	public final void load(String name)
	{
		storage.read(name);
	}

	public final void delete(String storename)
	{
		storage.erase(storename);
	}

	public final int parse(char[] b, int bytesRead, boolean namespaceAware, boolean verify)
	{
		int count = bytesRead;
		String s = (String.valueOf(b)).substring(0, count);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(s.getBytes());
		InputStreamReader reader = new InputStreamReader(inputStream);
		try
		{
			SaxParser.parse(this, reader, namespaceAware, verify);
			reader.close();
			return 1;
		}
		catch (Exception e)
		{
			System.out.println("Parsing failed!");
			e.printStackTrace();
			return 0;
		}
	}
}
