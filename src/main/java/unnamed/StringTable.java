package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * StringTable handles string retrieval from a cache or
 * the resources, using IDs or keys.
 */
public final class StringTable {
	/**
	 * Caches strings by ID
	 */
	private static Hashtable cache = new Hashtable();

	/**
	 * Maps string keys to ID
	 */
	private static Hashtable keyToId = new Hashtable();

	// Static initializer
	static {
		// The key map is filled before any lookup by key can run.
		initKeys();
	}

	/**
	 * Loads keys and IDs of string resources.
	 */
	private static void initKeys()
	{
		// IDs are kept as decimal strings and parsed back in getStringByKey. They must match the
		// IDs in the language files.
		keyToId.put("QTJ_OVIBRW_UPDATE_BROWSER", Integer.toString(281));
		keyToId.put("QTJ_OVIBRW_HISTORY_TAB", Integer.toString(124));
		keyToId.put("QTJ_OVIBRW_FEATURED_TAB", Integer.toString(109));
		keyToId.put("QTJ_OVIBRW_FAVORITES_TAB", Integer.toString(107));
		keyToId.put("QTJ_OVIBRW_CLEAR_EMPTY_FAVORITES_MESSAGE", Integer.toString(38));
		keyToId.put("QTJ_OVIBRW_CLEAR_EMPTY_HISTORY_MESSAGE", Integer.toString(39));
		keyToId.put("QTJ_OVIBRW_STPG_WEB_APPS", Integer.toString(267));
		keyToId.put("QTJ_OVIBRW_STPG_TOP_SITES", Integer.toString(263));
		keyToId.put("QTJ_OVIBRW_STPG_PLAY", Integer.toString(255));
		keyToId.put("QTJ_OVIBRW_STPG_DISCOVER", Integer.toString(236));
		keyToId.put("QTJ_OVIBRW_STPG_CONNECT", Integer.toString(233));
		keyToId.put("QTJ_OVIBRW_STPG_ENTERTAINMENT", Integer.toString(239));
		keyToId.put("QTJ_OVIBRW_STPG_SPORTS", Integer.toString(262));
		keyToId.put("QTJ_OVIBRW_STPG_NEWS", Integer.toString(248));
		keyToId.put("QTJ_OVIBRW_STPG_INFORMATION", Integer.toString(245));
		keyToId.put("QTJ_OVIBRW_STPG_TRAVEL", Integer.toString(264));
		keyToId.put("QTJ_OVIBRW_STPG_SHOPPING", Integer.toString(260));
		keyToId.put("QTJ_OVIBRW_STPG_SOCIAL_NETWORK", Integer.toString(261));
		keyToId.put("QTJ_OVIBRW_STPG_DOWNLOADS", Integer.toString(237));
		keyToId.put("QTJ_OVIBRW_STPG_PHOTOS", Integer.toString(254));
		keyToId.put("QTJ_OVIBRW_STPG_MUSIC", Integer.toString(247));
		keyToId.put("QTJ_OVIBRW_STPG_EMAIL", Integer.toString(238));
		keyToId.put("QTJ_OVIBRW_STPG_GAMES", Integer.toString(243));
		keyToId.put("QTJ_OVIBRW_STPG_DATING", Integer.toString(235));
		keyToId.put("QTJ_OVIBRW_STPG_OFFERS", Integer.toString(251));
		keyToId.put("QTJ_OVIBRW_STPG_POPULAR", Integer.toString(256));
		keyToId.put("QTJ_OVIBRW_STPG_NEW_SITES", Integer.toString(249));
		keyToId.put("QTJ_OVIBRW_STPG_TRENDING_SITES", Integer.toString(266));
		keyToId.put("QTJ_OVIBRW_STPG_LEARN", Integer.toString(246));
		keyToId.put("QTJ_OVIBRW_STPG_EXPLORE", Integer.toString(240));
		keyToId.put("QTJ_OVIBRW_STPG_SHARE", Integer.toString(259));
		keyToId.put("QTJ_OVIBRW_STPG_CREATE", Integer.toString(234));
		keyToId.put("QTJ_OVIBRW_STPG_BUSINESS", Integer.toString(232));
		keyToId.put("QTJ_OVIBRW_STPG_FUNNY", Integer.toString(242));
		keyToId.put("QTJ_OVIBRW_STPG_OVI_SERVICES", Integer.toString(253));
		keyToId.put("QTJ_OVIBRW_STPG_NOKIA_SERVICES", Integer.toString(250));
		keyToId.put("QTJ_OVIBRW_STPG_HOME", Integer.toString(244));
		keyToId.put("QTJ_OVIBRW_ADDRESS_SEARCH", Integer.toString(6));
	}

	/**
	 * Gets string for the given ID, from the cache
	 * or from resource, and caches it.
	 *
	 * @param  id
	 * @return String the string that corresponds to the ID
	 */
	public static final String getString(int id)
	{
		String result = null;
		// Null results are not cached, so a missing ID goes back to loadString on every call.
		if (StringTable.cache.containsKey(new Integer(id)) == true)
		{
			result = (String) StringTable.cache.get(new Integer(id));
		}
		else {
			result = StringTable.loadString(id);
			if (result != null)
			{
				StringTable.cache.put(new Integer(id), result);
			}
		}
		return result;
	}

	/**
	 * Gets string for the given ID with substitutions,
	 * from the cache or from resource, and caches it
	 * if no substitutions were requested.
	 *
	 * @param  id          Refers to a string resource
	 * @param  substs      Substitutions
	 * 
	 * @return String      Final string with substitutions applied
	 */
	public static final String getFormattedString(int id, String[] substs)
	{
		String result = null;
		// Results with substitutions are never cached. Null or empty substs take the cached path.
		if (substs == null || substs.length == 0)
		{
			result = getString(id);
		}
		else {
			result = StringTable.loadFormattedString(id, substs);
		}
		return result;
	}

	/**
	 * Clears the cache table.
	 */
	public static final synchronized void clearCache()
	{
		StringTable.cache.clear();
		// The table is dropped too, so the next lookup reloads it for the current language.
		StringTable.reset();
	}

	/**
	 * Gets strings for the given array of IDs,
	 * from the cache or from resource.
	 *
	 * @param  ids         Array of IDs
	 * 
	 * @return String[]    Array of strings
	 */
	public static final String[] getStrings(int[] ids)
	{
		String[] strings = null;
		int length;
		if (ids == null)
		{
			return null;
		}
		strings = new String[length = ids.length];
		for (int i = 0; i < length; i++)
		{
			strings[i] = getString(ids[i]);
		}

		return strings;
	}

	/**
	 * Gets string for the given key,
	 * from the cache or from resource.
	 *
	 * @param  key
	 * @return String the string that corresponds to the ID
	 */
	public static final String getStringByKey(String key)
	{
		String result = null;
		if (key == null || !keyToId.containsKey(key)) {
			return null;
		}
		int id = Integer.parseInt((String)keyToId.get(key));
		if (id >= 0)
		{
			result = getString(id);
		}
		return result;
	}

	/**
	 * Strings of the current language, indexed by ID; null until loaded.
	 */
	private static String[] table = null;

	/**
	 * Default language, used when no table exists for the current one.
	 */
	private static final String DEFAULT_LANGUAGE = "en";

	/**
	 * Loads the string with the given ID from the string table.
	 *
	 * @param  id
	 * @return String the string, or null if the table has none with this ID
	 */
	private static synchronized String loadString(int id)
	{
		if (table == null)
		{
			// The table is loaded lazily under the class lock. Once loaded, even an empty table
			// stays until reset.
			table = loadTable();
		}
		if (id < 0 || id >= table.length)
		{
			return null;
		}
		return table[id];
	}

	/**
	 * Loads the string with the given ID and replaces its
	 * placeholders %1, %2... with the substitutions.
	 *
	 * @param  id          Refers to a string resource
	 * @param  substs      Substitutions
	 *
	 * @return String      Final string with substitutions applied
	 */
	private static String loadFormattedString(int id, String[] substs)
	{
		String text = loadString(id);
		if (text == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer(text.length() + 32);
		int length = text.length();
		for (int i = 0; i < length; i++)
		{
			char c = text.charAt(i);
			// "%%" gives "%", and "%1".."%9" give substs[0..8]. A missing or null substitution
			// removes its placeholder, and any other '%' is kept. Example: "%1 of %2 (100%%)" with
			// {"3","5"} gives "3 of 5 (100%)".
			if (c == '%' && i + 1 < length)
			{
				char next = text.charAt(i + 1);
				if (next == '%')
				{
					sb.append('%');
					i++;
					continue;
				}
				if (next >= '1' && next <= '9')
				{
					int index = next - '1';
					if (index < substs.length && substs[index] != null)
					{
						sb.append(substs[index]);
					}
					i++;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Drops the loaded table, so that the next string is loaded
	 * from the table of the current language.
	 */
	private static synchronized void reset()
	{
		table = null;
	}

	/**
	 * Reads the string table of the current language from the JAR:
	 * /lang/<code>.txt, then /lang/<language>.txt without the region,
	 * then the default language. The file is UTF-8, one "id=text" per
	 * line; lines starting with '#' are comments, and "\n" in a text
	 * stands for a line break.
	 */
	private static String[] loadTable()
	{
		// Example: "pt-BR" (or "pt_BR") tries /lang/pt-BR.txt, then /lang/pt.txt, then
		// /lang/en.txt. A code starting with a separator gets no language-only fallback.
		String code = Locale.languageCodes[0];
		InputStream in = null;
		if (code != null)
		{
			in = openTable(code);
			int cut = code.indexOf('-');
			if (cut == -1)
			{
				cut = code.indexOf('_');
			}
			if (in == null && cut > 0)
			{
				in = openTable(code.substring(0, cut));
			}
		}
		if (in == null)
		{
			in = openTable(DEFAULT_LANGUAGE);
		}

		// With no file at all, the table is 300 nulls, so every ID returns null without a reload.
		String[] strings = new String[300];
		if (in == null)
		{
			return strings;
		}
		try
		{
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do
			{
				c = reader.read();
				// The last line is parsed even without a trailing newline. Carriage returns and a
				// byte order mark are dropped.
				if (c == '\n' || c == -1)
				{
					strings = parseLine(line.toString(), strings);
					line.setLength(0);
				}
				else if (c != '\r' && c != 0xFEFF)
				{
					line.append((char) c);
				}
			}
			while (c != -1);
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception e)
			{
			}
		}
		return strings;
	}

	private static InputStream openTable(String code)
	{
		return StringTable.class.getResourceAsStream("/lang/" + code + ".txt");
	}

	/**
	 * Stores the string of one "id=text" line into the table,
	 * growing it when needed.
	 */
	private static String[] parseLine(String line, String[] strings)
	{
		int eq = line.indexOf('=');
		// Empty lines, '#' comments, and lines with no '=' or with '=' first are skipped.
		if (line.length() == 0 || line.charAt(0) == '#' || eq <= 0)
		{
			return strings;
		}
		int id;
		try
		{
			// Non-numeric and negative IDs are skipped. For a repeated ID, the later line wins.
			id = Integer.parseInt(line.substring(0, eq).trim());
		}
		catch (NumberFormatException e)
		{
			return strings;
		}
		if (id < 0)
		{
			return strings;
		}
		if (id >= strings.length)
		{
			// Example: ID 310 in a 300-slot table grows it to 360 slots.
			String[] larger = new String[id + 50];
			System.arraycopy(strings, 0, larger, 0, strings.length);
			strings = larger;
		}

		String text = line.substring(eq + 1);
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			// A backslash escapes the next character: "\n" gives a line break and "\\" gives a
			// backslash. A lone trailing backslash is kept.
			if (ch == '\\' && i + 1 < text.length())
			{
				char next = text.charAt(++i);
				sb.append(next == 'n' ? '\n' : next);
			}
			else
			{
				sb.append(ch);
			}
		}
		strings[id] = sb.toString();
		return strings;
	}
}
