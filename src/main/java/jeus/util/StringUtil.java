package jeus.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * the StringUtil class collects useful functions that handle string-related
 * task.
 */
public class StringUtil {
	/** the line separator taken from JeusBootstrapPropertyValues */
	public static final String lineSeparator = JeusBootstrapPropertyValues.lineSeparator;

	public static String getNodeNameFromContainerName(String containerName)
			throws IllegalJeusSystemNameException {
		// lastIndexOf keeps underscores inside the node name. For example, "my_node_c1" gives
		// "my_node".
		int index = containerName.lastIndexOf('_');
		if (index == -1)
			throw new IllegalJeusSystemNameException(containerName
					+ " is not container name");

		return containerName.substring(0, index);
	}

	public static String getEngineContainerNameFromContainerName(
			String containerName) {
		// With no '_', index is -1 and the whole name is returned.
		int index = containerName.lastIndexOf('_');
		return containerName.substring(index + 1);
	}

	public static String getStringFromInputStream(InputStream input)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		byte buffer[] = new byte[50 * 1024];
		int len;

		// The stream is read to its end but not closed; the caller keeps ownership. The bytes are
		// decoded once, at the end, with the platform default charset, so a character split
		// between two reads stays whole.
		while ((len = input.read(buffer)) != -1) {
			bytes.write(buffer, 0, len);
		}

		return bytes.toString();
	}

	/**
	 * Checks whether the containerName input param is default container name.
	 * 
	 * @param containerName
	 *            containerName
	 * @return if default container name true, otherwise false
	 */
	public static boolean isDefaultContainerName(String containerName) {
		return containerName.endsWith("_default");
	}

	/**
	 * gets the Node Name that is extracted from the engine name. engine name : [
	 * NODE NAME ] _ [ CONTAINER NAME ] _ [ ENGINE NAME ]
	 */
	public static String getNodeNameFromEngineName(String engineName)
			throws IllegalJeusSystemNameException {
		// This needs at least two underscores. For example, "n1_c1_e1" gives "n1"; fewer
		// underscores throw.
		int index = engineName.lastIndexOf('_');
		if (index < 0)
			throw new IllegalJeusSystemNameException(engineName
					+ " is not engine name");

		String temp = engineName.substring(0, index);

		index = temp.lastIndexOf('_');
		if (index < 0)
			throw new IllegalJeusSystemNameException(engineName
					+ " is not engine name");
		return temp.substring(0, index);
	}

	/**
	 * returns the node name for a default container, otherwise the container
	 * name itself.
	 * 
	 * @param containerName
	 * @return node name or container name
	 * @throws IllegalJeusSystemNameException
	 */
	public static String getJMXManagerValue(String containerName)
			throws IllegalJeusSystemNameException {
		// For example, "n1_default" gives "n1"; any other container name is returned as is.
		if (isDefaultContainerName(containerName)) {
			return getNodeNameFromContainerName(containerName);
		}
		return containerName;
	}

	/**
	 * Get Parent Directory from file path.
	 * 
	 * @param filePath
	 * @return String - parent directory
	 */
	public static String getParentDirectory(String filePath) {
		// find the index of last \ or /.
		int sepIndex = filePath.lastIndexOf(File.separator);
		if (sepIndex < 0) {
			// This falls back to '/' so that forward-slash paths also work where the platform
			// separator differs.
			sepIndex = filePath.lastIndexOf("/");
		}

		// keep everything up to and including the separator
		if (sepIndex >= 0)
			filePath = filePath.substring(0, sepIndex + 1);

		// The result keeps the trailing separator, so "a/b/c.xml" gives "a/b/". A path with no
		// separator is returned unchanged.
		return filePath;
	}

	/**
	 * merges String arrays into one.
	 */
	public static String[] mergeStringArray(String[][] strings) {
		ArrayList mergedList = new ArrayList();
		for (int i = 0; i < strings.length; i++) {
			String[] string = strings[i];
			// Every inner array must be non-null. Elements keep their input order.
			for (int j = 0; j < string.length; j++) {
				mergedList.add(string[j]);
			}
		}
		return (String[]) mergedList.toArray(new String[mergedList.size()]);
	}

	/**
	 * compares two file paths after replacing the current system file
	 * separator with "/" in both.
	 * 
	 * @param memberFile
	 * @param runtimeDDPath
	 * @return isSameFilePath
	 */
	public static boolean isSameFilePath(String memberFile, String runtimeDDPath) {
		// Only the current platform separator is replaced. On '/' systems a backslash path
		// therefore does not match its slash form.
		String aFile = memberFile.replace(File.separatorChar, '/');
		String bFile = runtimeDDPath.replace(File.separatorChar, '/');
		return aFile.equals(bFile);
	}

	public static String removePrefix(String permissionGrantStmt, String prefix) {
		int prefixIndex = permissionGrantStmt.indexOf(prefix);
		if (prefixIndex >= 0) {
			permissionGrantStmt = permissionGrantStmt.substring(prefixIndex + prefix.length());
		}
		return permissionGrantStmt;
	}

	/***
	 * check existance of target String in strings
	 * 
	 * @param target
	 * @param strings
	 * @param lastIndex
	 * @return existance true or false
	 */
	public static boolean isMemberOf(String target, String[] strings,
			int lastIndex) {
		// lastIndex is exclusive. target must be non-null; null elements never match.
		for (int i = 0; i < lastIndex; i++) {
			if (target.equals(strings[i])) {
				return true;
			}
		}
		return false;
	}

	/***
	 * check existance of target String in strings
	 * 
	 * @param target
	 * @param strings
	 * @return existance true or false
	 */
	public static boolean isMemberOf(String target, String[] strings) {
		return isMemberOf(target, strings, strings.length);
	}

	public static String cutPackagePart(String fullName) {
		int index = fullName.lastIndexOf('.');
		if (index == -1) {
			return fullName;
		}
		return fullName.substring(index + 1);
	}

	/**
	 * get TypeDeclaraton of that class name
	 * 
	 * @param cls
	 * @return typeDeclaration
	 */
	public static String getTypeDeclaration(Class cls) {
		String array = "";
		while (cls.isArray()) {
			cls = cls.getComponentType();
			array += "[]";
		}
		// Replaces '$' with '.', so a nested class prints with dots. Array dimensions are re-added
		// as "[]", e.g. int[][] gives "int[][]".
		return cls.getName().replace('$', '.') + array;
	}

	/**
	 * change lower first char to upper first char
	 * 
	 * @param target
	 * @return upperLeadString
	 */
	public static String getUpperLeadString(String target) {
		// An empty string is returned unchanged; only the first char changes.
		if (target.length() > 0) {
			char[] temp = target.toCharArray();
			temp[0] = Character.toUpperCase(temp[0]);
			return new String(temp);
		}
		return target;
	}

	/**
	 * change upper first char to lower first char
	 * 
	 * @param target
	 * @return lowerLeadString
	 */
	public static String getLowerLeadString(String target) {
		if (target.length() > 0) {
			char[] temp = target.toCharArray();
			temp[0] = Character.toLowerCase(temp[0]);
			return new String(temp);
		}
		return target;
	}

	/**
	 * gets each String from String[] array[from] up to (excluding) array[to]
	 * and concatenate them with " " delimiter. a "to" of -1 means the last
	 * index of the array.
	 * 
	 * examples) StringUtil.getLastString(new String[]{ "aa", "bb", "cc", "dd"
	 * }, 0, -1) -> "aa bb cc" StringUtil.getLastString(new String[]{ "aa",
	 * "bb", "cc", "dd" }, 0, 2) -> "aa bb"
	 * 
	 * @param args
	 * @param from
	 * @param to
	 * @return the Last String of combined strings of array elements
	 * @throws IllegalArgumentException
	 *             if the arguments are out of range
	 */
	public static String getLastString(String[] args, int from, int to) {
		StringBuffer strBuffer = new StringBuffer();
		if (args == null || from < 0 || (to != -1 && from > to)
				|| args.length - 1 < from)
			throw new IllegalArgumentException();
		if (to == -1)
			to = args.length - 1;
		for (int i = from; i < to; i++) {
			strBuffer.append(args[i]);
			// A single space goes only between elements, e.g. {"aa","bb"}, 0, 2 gives "aa bb".
			if (i + 1 < to) {
				strBuffer.append(" ");
			}
		}
		return strBuffer.toString();
	}

	/**
	 * determines whether a path is absolute path by method that is
	 * java.io.File.isAbsolute().
	 */
	public static boolean isAbsolutePath(String ejbDDPath) {
		File f = new File(ejbDDPath);
		return f.isAbsolute();
	}

	/**
	 * returns a class name from a full class name by cutting off the packagename
	 * and the following ".", if exists.
	 */
	public static String removePackageName(String s) {
		// With no '.', lastIndexOf gives -1 and the +1 keeps the whole string.
		return s.substring(s.lastIndexOf(".") + 1);
	}

	/**
	 * converts the package qualified class name into class name without
	 * package.
	 * 
	 * @param ejbBeanClassName
	 */
	public static String getClassName(String ejbBeanClassName) {
		int index = ejbBeanClassName.lastIndexOf('.');
		return ejbBeanClassName.substring(index + 1);
	}

	/**
	 * change '.' in a class name from a full class name to filePath separator (
	 * '/' or '\' )
	 * 
	 * @param className
	 */
	public static String getFileNameFromClassName(String className) {
		return className.replace('.', File.separatorChar);
	}

	/**
	 * gets a Class object from the given String. This support to create Class
	 * object from String array type.
	 * 
	 * @param s
	 *            class name in String type
	 * @param loader
	 *            class loader object
	 * @return JVM loaded class instance
	 */
	public static Class getClassFromString(String s, ClassLoader loader)
			throws ClassNotFoundException {
		// reconstruct class name
		StringBuffer classString = new StringBuffer();

		// find whether this class is array or not
		String className;
		boolean isArray;
		int nameIndex = s.indexOf('[');
		if (nameIndex >= 0) {
			className = s.substring(0, nameIndex);
			isArray = true;
		} else {
			className = s;
			isArray = false;
		}

		// count the number of array
		int index = -2;
		// The loop counts "[]" pairs, one '[' per dimension; index starts at -2 so the first
		// search begins at 0. For example, "int[][]" gives "[[" and then "[[I", and "String[]"
		// gives "[LString;", which is the JVM descriptor form that loadClass expects for arrays.
		while ((index = s.indexOf("[]", index + 2)) != -1)
			classString.append('[');

		// Primitive names without brackets return the primitive TYPE class directly, because a
		// class loader cannot load primitives by name.
		if (className.equals("boolean") == true) {
			if (isArray == false)
				return Boolean.TYPE;
			else {
				classString.append('Z');
				className = classString.toString();
			}
		} else if (className.equals("byte") == true) {
			if (isArray == false)
				return Byte.TYPE;
			else {
				classString.append('B');
				className = classString.toString();
			}
		} else if (className.equals("char") == true) {
			if (isArray == false)
				return Character.TYPE;
			else {
				classString.append('C');
				className = classString.toString();
			}
		} else if (className.equals("short") == true) {
			if (isArray == false)
				return Short.TYPE;
			else {
				classString.append('S');
				className = classString.toString();
			}
		} else if (className.equals("int") == true) {
			if (isArray == false)
				return Integer.TYPE;
			else {
				classString.append('I');
				className = classString.toString();
			}
		} else if (className.equals("long") == true) {
			if (isArray == false)
				return Long.TYPE;
			else {
				classString.append('J');
				className = classString.toString();
			}
		} else if (className.equals("float") == true) {
			if (isArray == false)
				return Float.TYPE;
			else {
				classString.append('F');
				className = classString.toString();
			}
		} else if (className.equals("double") == true) {
			if (isArray == false)
				return Double.TYPE;
			else {
				classString.append('D');
				className = classString.toString();
			}
		} else if (isArray == true) {
			classString.append('L');
			classString.append(className).append(';');
			className = classString.toString();
		}

		// A name that contains no '[' is passed to the loader unchanged.
		return loader.loadClass(className);
	}

	/**
	 * parse engine name and returns jmxmanagervalue jmx manager value is nodeName
	 * + containerName
	 * 
	 * @param engineName
	 *            full engine name
	 * @return jmxmanagervalue nodeName + containerName
	 */
	public static String getJMXManagerValueFromEngineName(String engineName) {
		// For example, "n1_c1_e1" gives "n1". Fewer than two underscores throw
		// StringIndexOutOfBoundsException rather than IllegalJeusSystemNameException.
		String temp = engineName.substring(0, engineName.lastIndexOf('_'));

		return temp.substring(0, temp.lastIndexOf('_'));
	}

	/**
	 * merges the given String array and the space separated source file names.
	 * 
	 * @param commonArgs
	 *            : main program parameters ()
	 * @param sourceFileNames
	 *            : JSP, source names to compile
	 * @return merged String array
	 */
	public static String[] concatStringArrays(String[] commonArgs,
			String sourceFileNames) {
		// a single source file name is appended as is
		if (sourceFileNames.indexOf(' ') < 0) {
			// With no space, the name is appended as is, so an empty sourceFileNames adds one
			// empty element.
			String[] result = new String[commonArgs.length + 1];
			// copy source
			System.arraycopy(commonArgs, 0, result, 0, commonArgs.length);
			// add sourceFileName
			result[commonArgs.length] = sourceFileNames;
			return result;
		}

		ArrayList list = new ArrayList();
		for (int i = 0; i < commonArgs.length; i++)
			list.add(commonArgs[i]);

		// StringTokenizer skips empty tokens, so repeated spaces do not produce empty elements.
		StringTokenizer tokenizer = new StringTokenizer(sourceFileNames, " ");

		while (tokenizer.hasMoreTokens()) {
			list.add(tokenizer.nextToken());
		}

		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * merges the given two String arrays.
	 * 
	 * @param commonArgs
	 *            : main program parameters ()
	 * @param appendArgs
	 *            : appendArgs
	 * @return merged String array
	 */
	public static String[] concatStringArrays(String[] commonArgs,
			String[] appendArgs) {
		String[] result = new String[commonArgs.length + appendArgs.length];
		System.arraycopy(commonArgs, 0, result, 0, commonArgs.length);
		System.arraycopy(appendArgs, 0, result, commonArgs.length,
				appendArgs.length);
		return result;
	}

	/**
	 * create tokenized string array.
	 * 
	 * @param s
	 *            tokenized string
	 * @return tokenized String array instance
	 */
	public static String[] getTokenizedStringArray(String s) {
		ArrayList list = new ArrayList();

		// A null string yields an empty array.
		if (s != null) {
			StringTokenizer tokenizer = new StringTokenizer(s, " ");

			while (tokenizer.hasMoreTokens()) {
				list.add(tokenizer.nextToken());
			}
		}

		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * parse packagename and classname from javaclass
	 * 
	 * @param aClass
	 *            full qualified class name
	 * @return packagename and classname
	 */
	public static String[] getPackageAndClassName(String aClass) {
		int packageIndex = aClass.lastIndexOf(".");
		// For example, "a.b.C" gives {"a.b", "C"}; a name without a dot gives {"", name}.
		if (packageIndex < 0) // without package name
			return new String[] { "", aClass };

		String className = aClass.substring(packageIndex + 1);
		String packageName = aClass.substring(0, packageIndex);
		return new String[] { packageName, className };
	}

	/**
	 * parse method name from full method name
	 * 
	 * @param aMethod
	 * @return method name
	 */
	public static String getMethodNameFromFullMethodName(String aMethod) {
		int packageIndex = aMethod.lastIndexOf(".");
		if (packageIndex < 0) // without package name
			return aMethod;

		return aMethod.substring(packageIndex + 1);
	}

	/**
	 * remove duplicate elements from array.
	 * 
	 * @param array
	 * @return no duplicate arrays
	 * @throws IllegalArgumentException
	 *             array is null
	 */
	public static String[] removeDuplicateElement(String[] array) {
		if (array == null)
			throw new IllegalArgumentException("String[] array is null");

		// The HashSet does not keep the input order in the result. A null element is kept once.
		HashSet list = new HashSet();
		for (int i = 0; i < array.length; i++) {
			String element = array[i];
			if (!list.contains(element)) {
				list.add(array[i]);
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * gets engine type from engine name. Engine name : [ NODE NAME ] _ [
	 * CONTAINER NAME ] _ [ ENGINE TYPE] _ [ SEQUENCE IN TYPE ]
	 * 
	 * @param engineName
	 * @return engine type
	 */
	public static String getEngineTypeFromEngineName(String engineName) {
		// For example, "n1_c1_ejb_1" gives "ejb". This needs at least two underscores, or it
		// throws StringIndexOutOfBoundsException.
		String temp = engineName.substring(0, engineName.lastIndexOf('_'));
		return temp.substring(temp.lastIndexOf('_') + 1);
	}

	/**
	 * check existence of property that start with given strings
	 * 
	 * @param property
	 * @param replicatePropertyPrefix
	 * @return true if existing
	 */
	public static boolean isStartWith(String property,
			String[] replicatePropertyPrefix) {
		for (int i = 0; i < replicatePropertyPrefix.length; i++) {
			// An empty prefix matches every property.
			if (property.startsWith(replicatePropertyPrefix[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * make String arrary from commaSeparated String e.g., "ab.cd,ef.gh" ->
	 * String[] { "ab.cd", "ef.gh" }, followed by the elements of addArray
	 * 
	 * @param commaSeparatedString
	 *            : comma seperated String e.g., "ab.cd,ef.gh"
	 * @return comma seperated string array
	 */
	public static String[] makeArrayFromCommaString(String commaSeparatedString,
			String[] addArray) {
		// Empty tokens are skipped, so "a,,b" gives {"a","b"}. Whitespace around tokens is kept.
		StringTokenizer tokenizer = new StringTokenizer(commaSeparatedString,
				",");
		ArrayList list = new ArrayList();

		// Add Base elements
		while (tokenizer.hasMoreTokens()) {
			list.add(tokenizer.nextToken());
		}

		// Add delta elements
		if (addArray != null) {
			for (int i = 0; i < addArray.length; i++) {
				String s = addArray[i];
				list.add(s);
			}
		}

		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * make String arrary from commaSeparated String e.g., "ab.cd,ef.gh" ->
	 * String[] { "ab.cd", "ef.gh" }
	 * 
	 * @param commaSeparatedString
	 *            : comma seperated String e.g., "ab.cd,ef.gh"
	 * @return comma seperated string array
	 */
	public static String[] makeArrayFromCommaString(String commaSeparatedString) {
		return makeArrayFromCommaString(commaSeparatedString, null);
	}

	/**
	 * Set Properties to Map
	 * 
	 * @param propertyString
	 *            property values that you want to set property name first '=' for
	 *            example, a=10, b=50,..
	 * @param propertyMap
	 *            map that set a value
	 */
	public static void setPropertiesToMap(String propertyString, Map propertyMap) {
		StringTokenizer tokenizer = new StringTokenizer(propertyString, ",");
		String token;
		while (tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();
			// The split is at the first '=', so a value may itself contain '='. "a=10, b=50" gives
			// a to "10" and b to "50". A later duplicate key overwrites an earlier one, and pairs
			// put before a bad token stay in the map.
			int tokenIndex = token.indexOf('=');
			if (tokenIndex < 0) {
				throw new IllegalArgumentException(
						"The property is not correct : " + token);
			}
			String key = token.substring(0, tokenIndex).trim();
			String value = token.substring(tokenIndex + 1).trim();
			propertyMap.put(key, value);
		}
	}

	/**
	 * get EncodingDeclaration and determine xml header exists in bytes.
	 * 
	 * @param descriptorStringByte
	 * @return object[]{encoding String, Boolean xml declaration exists}
	 */
	public static Object[] getEncodingAndXmlDecl(byte[] descriptorStringByte) {
		String str = new String(descriptorStringByte);
		String encoding = getEncodingAndXmlDeclInternal(str);

		if (encoding != null) {
			return new Object[] { encoding, Boolean.FALSE };
		}

		Boolean hasXmlDecl = Boolean.FALSE;
		int b0 = descriptorStringByte[0] & 0xff;
		int b1 = descriptorStringByte[1] & 0xff;
		int b2 = descriptorStringByte[2] & 0xff;
		int b3 = descriptorStringByte[3] & 0xff;
		int b4 = descriptorStringByte[4] & 0xff;
		int b5 = descriptorStringByte[5] & 0xff;
		// With no encoding attribute, the leading bytes are examined, so the array must then hold
		// at least six bytes. A plain "<?" with no byte-order mark is treated as UTF-8 with a
		// declaration.
		if (b0 == 0x3c && b1 == 0x3f) {
			hasXmlDecl = Boolean.TRUE;
			return new Object[] { "UTF-8", hasXmlDecl };
		}

		// These are the big-endian and little-endian UTF-16 byte-order marks, each followed by
		// "<?" as two-byte units.
		if (b0 == 0xfe && b1 == 0xff) {
			if (b2 == 0x0 && b3 == 0x3c && b4 == 0x0 && b5 == 0x3f)
				hasXmlDecl = Boolean.TRUE;
			return new Object[] { "UTF-16", hasXmlDecl };
		}
		if (b0 == 0xff && b1 == 0xfe) {
			if (b2 == 0x3c && b3 == 0x0 && b4 == 0x3f && b5 == 0x0)
				hasXmlDecl = Boolean.TRUE;
			return new Object[] { "UTF-16", hasXmlDecl };
		}
		// This is the UTF-8 byte-order mark, optionally followed by "<?".
		if (b0 == 0xef && b1 == 0xbb && b2 == 0xbf) {
			if (b3 == 0x3c && b4 == 0x3f)
				hasXmlDecl = Boolean.TRUE;
			return new Object[] { "UTF-8", hasXmlDecl };
		}
		// These are UTF-16 "<?" without a byte-order mark, in big-endian and then little-endian
		// order.
		if (b0 == 0x00 && b1 == 0x3c && b2 == 0x00 && b3 == 0x3f) {
			return new Object[] { "UTF-16", Boolean.TRUE };
		}

		if (b0 == 0x3c && b1 == 0x00 && b2 == 0x3f && b3 == 0x00) {
			return new Object[] { "UTF-16", Boolean.TRUE };
		}

		// When nothing is recognised, both the encoding and the declaration flag are null, not
		// FALSE.
		return new Object[] { null, null };
	}

	/**
	 * get EncodingDeclaration, if it exists
	 * 
	 * @param descriptorString
	 * @return encoding String otherwise returns system default encoding
	 */
	public static String getEncodingAndXmlDecl(String descriptorString) {
		// When no encoding is declared, this falls back to the JVM's file.encoding property.
		String encoding = getEncodingAndXmlDeclInternal(descriptorString);
		if (encoding == null)
			return System.getProperty("file.encoding");
		else
			return encoding;
	}

	public static String getEncodingAndXmlDeclInternal(
			String descriptorString) {
		// This finds the first "encoding" anywhere in the text and takes the following
		// double-quoted value. For example, <?xml version="1.0" encoding="UTF-8"?> gives "UTF-8".
		int start = descriptorString.indexOf("encoding");
		if (start < 0) {
			return null;
		}
		start = descriptorString.indexOf('\"', start);
		int end = descriptorString.indexOf('\"', start + 1);
		return descriptorString.substring(start + 1, end);
	}

	/**
	 * normalize the file separator char from system property to current system's
	 * file seperator :/ <---> \
	 * 
	 * @param path
	 * @return path
	 */
	public static String normalizeFileSeparator(String path) {
		// On '/' platforms backslashes become '/'; elsewhere '/' becomes the platform separator.
		if (File.separator.equals("/"))
			path = path.replace('\\', File.separatorChar);
		else
			path = path.replace('/', File.separatorChar);
		return path;
	}

	/**
	 * write String by length.
	 * 
	 * @param output
	 * @param content
	 * @throws IOException
	 */
	public static void writeString(DataOutputStream output, String content,
			String encoding) throws IOException {
		byte[] contentByte = content.getBytes(encoding);
		// The format is a 4-byte big-endian byte count, not a character count, followed by the
		// encoded bytes. readString must be given the same encoding.
		output.writeInt(contentByte.length);
		output.write(contentByte);
	}

	/**
	 * read String and construct.
	 * 
	 * @param input
	 * @throws IOException
	 */
	public static String readString(DataInputStream input, String encoding)
			throws IOException {
		int length = input.readInt();
		byte[] contentByte = new byte[length];
		// readFully blocks until exactly length bytes arrive and throws EOFException if the stream
		// ends first.
		input.readFully(contentByte);
		return new String(contentByte, encoding);
	}

	/**
	 * checks the given string is null or equal to empty.
	 */
	public static boolean isNullOrEmpty(String str) {
		// A whitespace-only string also counts as empty.
		return str == null || str.trim().equals("");
	}

	/**
	 * gets the normalized class name(package and name), without [], Tz(for
	 * array), if no [] exists, return null.
	 * 
	 * @param className
	 * @return object array - first is class name, second integer - index
	 */
	public static Object[] getNormalizedClassName(String className) {
		int index = className.lastIndexOf('[');
		if (index >= 0) {
			int startIndex = index + 1;
			// startIndex is the position after the last '[', so for a descriptor it equals the
			// number of dimensions. For example, "[[I" gives {"int", 2}.
			switch (className.charAt(startIndex)) {
			case 'Z':
				return new Object[] { "boolean", new Integer(startIndex) };
			case 'B':
				return new Object[] { "byte", new Integer(startIndex) };
			case 'C':
				return new Object[] { "char", new Integer(startIndex) };
			case 'S':
				return new Object[] { "short", new Integer(startIndex) };
			case 'I':
				return new Object[] { "int", new Integer(startIndex) };
			case 'J':
				return new Object[] { "long", new Integer(startIndex) };
			case 'F':
				return new Object[] { "float", new Integer(startIndex) };
			case 'D':
				return new Object[] { "double", new Integer(startIndex) };
			// The leading 'L' and the trailing ';' are stripped, so "[Ljava.lang.String;" gives
			// {"java.lang.String", 1}.
			case 'L':
				return new Object[] {
						className.substring(startIndex + 1,
								className.length() - 1),
						new Integer(startIndex) };
			default:
				throw new RuntimeException("Invalid class name : "
						+ className);
			}
		}
		// A name with no '[' is not an array descriptor and yields null.
		return null;
	}

	/**
	 * replace String to valid class name, replace . with _, - with _. if String
	 * is Class name, replace inside class to _ too.
	 * 
	 * @param str
	 * @return valid class name
	 */
	public static String replaceToValidClassName(String str) {
		return str.replace('.', '_').replace('-', '_');
	}

	/**
	 * writes specific String to StringBuffer preced by tab(\t) character.
	 * 
	 * @param buffer
	 * @param level
	 * @param str
	 */
	public static void writeStringBuffer(StringBuffer buffer, int level,
			String str) {
		// A level of zero or less adds no tabs.
		for (int i = 0; i < level; i++)
			buffer.append('\t');
		buffer.append(str);
		buffer.append(lineSeparator);
	}

	public static String getFileNameFromPath(String path) {
		// Only the platform separator is recognised here.
		int index = path.lastIndexOf(File.separator);
		if (index < 0) {
			return path;
		}
		return path.substring(index + 1);
	}

	/**
	 * gets file name from path except extension.
	 * 
	 * @param path
	 * @return the same as after java.io.File#getName() except extension
	 */
	public static String getFileNameFromPathExceptExtension(String path) {
		String fileName = getFileNameFromPath(path);
		File f = new File(path);
		// This checks the file system, so an existing directory keeps dots in its name. For
		// example, "a/b.tar.gz" as a file gives "b.tar".
		if (f.isDirectory()) {
			return fileName;
		}
		int index = fileName.lastIndexOf('.');
		if (index >= 0) {
			return fileName.substring(0, index);
		}
		return fileName;
	}

	/**
	 * This method replaces each substring of this String that matches the given
	 * target with the given replacement.
	 * 
	 * @param target
	 * @param changeLine
	 * @param replaceString
	 * @return result replaced String
	 */
	public static String replaceAll(String target, String changeLine,
			String replaceString) {
		String result = "";
		int lastIndex = 0;
		while (true) {
			int index = target.indexOf(changeLine, lastIndex);
			if (index < 0)
				break;
			result = result + target.substring(lastIndex, index);
			result = result + replaceString;
			// The search resumes after each match, so matches never overlap. For example, "aaa"
			// with "aa" replaced by "x" gives "xa".
			lastIndex = index + changeLine.length();
		}
		result = result + target.substring(lastIndex);
		return result;
	}

	public static Object[] getNodeAndPort(String node) {
		// The split is at the first colon, so "host:8080" gives {"host", 8080}. No colon gives a
		// null port, and a non-numeric port throws NumberFormatException.
		int index = node.indexOf(":");
		if (index < 0) {
			return new Object[] { node, null };
		} else {
			return new Object[] { node.substring(0, index), new Integer(
					Integer.parseInt(node.substring(index + 1))) };
		}
	}
}
