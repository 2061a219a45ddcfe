/*
 * Gives each registered message class a module slot, packs a level number, that slot and a message
 * number into the class's int fields, and renders the matching message text on request. init reads
 * a message class by reflection, or a locale-specific variant found through the class loader. Each
 * int field is paired with its _LEVEL and _MSG companions; the encoded number is written back into
 * the field, and the parsed text is stored in the module's map in messageArray. Lookup methods
 * decode a number back into slot and message number to find that parsed message and fill its {n}
 * placeholders, with getLocalizedString trying msgTable first. Slots, names and maps are shared
 * static state, so init must have run for a class before its numbers are looked up; main prints
 * per-module message counts by level.
 */
package jeus.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import jeus.util.properties.JeusLoggerProperties;

public final class ErrorMsgManager {
	/**
	 * Keyed by Integer message number, holding ErrorMessage objects; it is filled by
	 * parseMessageInternal and checked by getLocalizedString before the per-module maps.
	 */
	public static java.util.HashMap msgTable = new java.util.HashMap(10000);
	public static Object sync = new Object();

	/**
	 * Encoded number layout: bits 0-16 hold the message number (mask 131071 = 2^17 - 1), bits
	 * 17-26 the module slot (mask 134086656 = 1023 << 17), and bits 27-31 the level number (mask
	 * -134217728 = 31 << 27).
	 */
	private static final int messageUpperLimitBit = 17;
	private static final int messageUpperMask = 131071;
	private static final int messageModuleLimitBit = 10;
	private static final int messageModuleMask = 134086656;
	private static final int messageLevelLimitBit = 5;
	private static final int messageLevelMask = -134217728;
	private static final int messageModuleShiftBit = 17;
	private static final int messageLevelShiftBit = 27;
	/**
	 * Per module slot, maps Integer message number to its parsed ErrorMessage2; slot i belongs to
	 * moduleName[i].
	 */
	private static java.util.HashMap messageArray[];
	private static String moduleName[];
	/**
	 * Indexed by level number from getLevelNumber; only slots 0 to 6 are filled, and the rest stay
	 * null.
	 */
	public static java.util.logging.Level levels[];
	/**
	 * Both are read once from the default locale during class initialization, so later changes to
	 * the default locale do not affect init's class lookup.
	 */
	private static final String language;
	private static final String country;

	private static final int MAX_MODULES = 256;

	private static HashSet moduleNames;
	/**
	 * Next free slot; it is only read and incremented under the class lock in init.
	 */
	private static int moduleIndex;

	static {
		moduleNames = new HashSet();
		levels = new java.util.logging.Level[32];
		levels[getLevelNumber(java.util.logging.Level.SEVERE)] = java.util.logging.Level.SEVERE;
		levels[getLevelNumber(java.util.logging.Level.WARNING)] = java.util.logging.Level.WARNING;
		levels[getLevelNumber(java.util.logging.Level.INFO)] = java.util.logging.Level.INFO;
		levels[getLevelNumber(java.util.logging.Level.CONFIG)] = java.util.logging.Level.CONFIG;
		levels[getLevelNumber(java.util.logging.Level.FINE)] = java.util.logging.Level.FINE;
		levels[getLevelNumber(java.util.logging.Level.FINER)] = java.util.logging.Level.FINER;
		levels[getLevelNumber(java.util.logging.Level.FINEST)] = java.util.logging.Level.FINEST;

		moduleName = new String[MAX_MODULES];
		messageArray = new java.util.HashMap[MAX_MODULES];

		java.util.Locale currLocale = java.util.Locale.getDefault();
		language = currLocale.getLanguage();
		// Throwing here fails class initialization, so no member of this class can be used at all.
		if (language.equals("")) {
			throw new JeusRuntimeException("[ErrorMsgManager] no language property set");
		}
		country = currLocale.getCountry();
	}

	/**
	 * Registers one message class: allocates a slot, picks the locale variant, then encodes and
	 * parses every message field. It must run before any number from that class is decoded.
	 */
	public static void init(Class messageClass) throws JeusRuntimeException {
        try {
			int moduleNameIndex;
			String baseClassName = messageClass.getName();
			// The lock covers only the duplicate check and slot allocation; filling the slot's map
			// and name happens outside it.
			synchronized(ErrorMsgManager.class) {
				// The name is recorded before any field is read, so a second call for the same
				// class returns here even if the first call failed part way.
				if (moduleNames.contains(baseClassName)) {
					return;
				}
				moduleNames.add(baseClassName);
				// No bound is checked here: a slot of 256 or more makes the array store below
				// throw, which surfaces as the JeusRuntimeException at the end.
				moduleNameIndex = moduleIndex++;
			}

			java.util.HashMap messageMap = new java.util.HashMap();
			messageArray[moduleNameIndex] = messageMap;

			Class jeusMessage = messageClass;
			// With language en and country US, base class p.Msg is looked up as p.Msg_en_US, then
			// p.Msg_en, and otherwise messageClass itself is kept.
			if (JeusLoggerProperties.USE_LOCALE_ERR_MSG) {
                ClassLoader loader = ErrorMsgManager.class.getClassLoader();
				try {
					jeusMessage = loader.loadClass(baseClassName + "_" + language +
						"_" + country);
				} catch (Throwable t) {
					// ignore and find the generic class
					try {
						jeusMessage = loader.loadClass(baseClassName + "_" + language);
					} catch(Throwable t2) {
					}
				}
			}

			Field[] fields = jeusMessage.getFields();

			java.util.HashMap intFieldList = new java.util.HashMap();
			try {
				for (int j = 0;j < fields.length;j++) {
					Field field = fields[j];
					// Helper fields have no _LEVEL and are left out, as the status printer does.
					if (field.getType().equals(java.lang.Integer.TYPE) && !isHelperField(field.getName())) {
						intFieldList.put(field.getName(), field);
					}
				}
				Field f = jeusMessage.getField("moduleName");
				// This must be set before any message is parsed, because the ErrorMessage2
				// constructor reads the module name back through getSourceModule.
				moduleName[moduleNameIndex] = (String)f.get(null);

				Set intFields = intFieldList.entrySet();
				Iterator j = intFields.iterator();
				while (j.hasNext()) {
					Map.Entry entry = (Map.Entry)j.next();

					String intFieldName = (String)entry.getKey();
					// The message number is the text after the first underscore: "ERR_42" gives
					// "42", while "A_B_7" gives "B_7", which fails parseInt and is skipped below.
					String msgNumber = intFieldName.substring(intFieldName.indexOf('_') + 1);

					Field intField = (Field)entry.getValue();
					// This lookup is outside the inner try, and a missing _LEVEL or _MSG field
					// throws NoSuchFieldException, not NumberFormatException. That exception
					// reaches the outer catch, which prints it and abandons the remaining fields.
					Level level = (Level)(jeusMessage.getField(intFieldName+"_LEVEL").get(null));
					try {
						int levelNum = getLevelNumber(level);
						int messageNumber = Integer.parseInt(msgNumber);
						// With WARNING (level number 1), slot 3 and message 42, this gives (1 <<
						// 27) + (3 << 17) + 42 = 134217728 + 393216 + 42 = 134610986.
						int num = (levelNum << messageLevelShiftBit)
							+ (moduleNameIndex << messageModuleShiftBit)
							+ messageNumber;
						// The number is written into the static field of whichever class was
						// loaded, which is the locale variant when one was found.
						intField.setInt(null, num);
						// The key is the bare message number; the module is implied by which
						// slot's map holds it.
						messageMap.put(new Integer(messageNumber), parseMessage((String)(jeusMessage.getField(intFieldName+"_MSG")).get(null), num));
					} catch (NumberFormatException ignore) {
					}
				}
			} catch (Exception e) {
				// Failures in this block are only printed, and init still returns normally with
				// whatever was registered so far.
				e.printStackTrace();
			}
		} catch (Throwable t) {
			// Reached for failures outside the inner block, such as the slot store or getFields,
			// and for Errors, which the inner catch does not take.
			System.out.println("[ErrorMsgManager] fail to read error message class");
			t.printStackTrace(System.out);
			throw new JeusRuntimeException("[ErrorMsgManager] fail to read error message class");
		}
	}

	// startNumber and upperLimit are int fields of a message class that are not messages
	private static boolean isHelperField(String fieldName) {
		return fieldName.equals("startNumber") || fieldName.equals("upperLimit");
	}

	// maps java.util.logging level values to level numbers (0 = most severe)
	private static int getLevelNumber(java.util.logging.Level level) {
		// ALL (Integer.MIN_VALUE) shares number 6 with FINEST, and OFF (Integer.MAX_VALUE) shares
		// 0 with SEVERE. Any other value, such as a custom level of 600, throws.
		int levelValue = level.intValue();
		switch (levelValue) {
			case Integer.MIN_VALUE :
			case 300 :
				return 6;
			case 400 :
				return 5;
			case 500 :
				return 4;
			case 700 :
				return 3;
			case 800 :
				return 2;
			case 900 :
				return 1;
			case 1000 :
			case Integer.MAX_VALUE :
				return 0;
			default :
				throw new JeusRuntimeException("Invalid level value");
		}
	}

	/**
	 * Splits msg at each {n}, taking n as one digit, into at most 10 argument slots; "a {0} b {1}"
	 * gives segments "a ", " b ", "" with args 0, 1.
	 */
	private static void parseMessageInternal(int idx, String msg, Integer msgID) {
		char[][] pattern = new char[11][];
		int[] args = new int[10];
		int numArgs = 0;

		int idx2 = msg.indexOf('{', idx);
		while (idx2 > 0) {
			pattern[numArgs] = msg.substring(idx, idx2).toCharArray();
			args[numArgs] = Integer.parseInt(msg.substring(idx2 + 1, idx2 + 2));
			// {n} takes 3 characters
			idx = idx2 + 3;
			idx2 = msg.indexOf('{', idx);
			numArgs++;
		}
		pattern[numArgs] = msg.substring(idx).toCharArray();
		// The segment count is numArgs + 1, because the text after the last placeholder is always
		// kept as a final, possibly empty, segment.
		msgTable.put(msgID, new ErrorMessage(pattern, args, numArgs + 1));
	}

	/**
	 * Splits a message into literal segments and argument indexes of any width. Brace pairs whose
	 * content is not an integer are dropped and their content kept as text.
	 */
	private static ErrorMessage2 parseMessage(String msg, int msgNum) {
		ArrayList patterns = new ArrayList();
		ArrayList argIndexes = new ArrayList();

		String escapedString;
		String rawMsg = msg;

		int idx = 0;
		int patternStartIndex = 0;

		while (true) {
			int idx2 = rawMsg.indexOf('{', idx);
			if (idx2 == -1) {
				// The final segment is the text after the last placeholder, so the segment count
				// is always the argument count plus one.
				int[] args = new int[argIndexes.size()];
				for (int i = 0;i < argIndexes.size();i++) {
					Integer integer = (Integer)argIndexes.get(i);
					args[i] = integer.intValue();
				}
				patterns.add(rawMsg.substring(patternStartIndex).toCharArray());
				return new ErrorMessage2((char[][])patterns.toArray(new char[patterns.size()][]), args, patterns.size(), rawMsg, msgNum);
			}
			// For a '{' with no later '}', idx3 is -1 and the substring below throws; init's catch
			// then prints it.
			int idx3 = rawMsg.indexOf('}', idx2);

			escapedString = rawMsg.substring(idx2 + 1, idx3);
			try {
				Integer argIndex = new Integer(escapedString);
				patterns.add(rawMsg.substring(patternStartIndex, idx2).toCharArray());
				argIndexes.add(argIndex);
				idx = idx3 + 1;
				patternStartIndex = idx;
			} catch (NumberFormatException e) {
				// For "x {ab} y {0}", this gives "x ab y {0}". Removing the two braces shifts the
				// text after idx3 left by two, so scanning resumes at idx3 - 1, and {0} is then
				// found at 7, giving segments "x ab y " and "" with args 0.
				rawMsg = rawMsg.substring(0, idx2) + escapedString + rawMsg.substring(idx3 + 1);
				idx = idx3 - 1;
			}
		}
	}

	public static String getLocalizedString(int errorNum) {
		// msgTable is tried first; on a miss the per-module map entry, or getErrMessage's
		// placeholder, is used.
		ErrorMessage msg = (ErrorMessage)msgTable.get(new Integer(errorNum));
		if (msg == null) {
			try {
				ErrorMessage2 msg2 = getErrMessage(errorNum);
				// The no-argument form returns only the first segment, so "File {0} missing"
				// yields "File ".
				return new String(msg2.getErrorString());
			} catch (Throwable t) {
				t.printStackTrace();
				return "fail to print message for " + errorNum;
			}
		}
		try {
			return new String(msg.getErrorString());
		} catch (Throwable t) {
			t.printStackTrace();
			return "fail to print message for " + errorNum;
		}
	}

	public static String getRawString(int errorNum) {
		return getErrMessage(errorNum).getRawString();
	}

	public static String getLocalizedString(int errorNum, Object msgArg) {
		ErrorMessage msg = (ErrorMessage)msgTable.get(new Integer(errorNum));
		if (msg == null) {
			ErrorMessage2 msg2 = getErrMessage(errorNum);
			try {
				return new String(msg2.getErrorString(msgArg));
			} catch (Throwable t) {
				t.printStackTrace();
				return "fail to print message for " + errorNum;
			}
		}
		try {
			return new String(msg.getErrorString(msgArg));
		} catch (Throwable t) {
			t.printStackTrace();
			return "fail to print message for " + errorNum;
		}
	}

	public static String getLocalizedString(int errorNum, Object[] msgArgs) {
		ErrorMessage msg = (ErrorMessage)msgTable.get(new Integer(errorNum));
		if (msg == null) {
			ErrorMessage2 msg2 = getErrMessage(errorNum);
			try {
				// A null msgArgs fails inside ErrorMessage2.getErrorString, which catches it and
				// yields an empty result.
				return new String(msg2.getErrorString(msgArgs));
			} catch (Throwable t) {
				t.printStackTrace();
				return "fail to print message for " + errorNum;
			}
		}
		// A null array selects the no-argument form; unlike the other branch there is no catch, so
		// ErrorMessage exceptions reach the caller.
		return new String(msgArgs == null ? msg.getErrorString() : msg.getErrorString(msgArgs));
	}

	public static String getLocalizedString(Throwable t) {
		return t.getLocalizedMessage();
	}

	public static String getSourceModule(int msgNum) {
		// A slot that init never filled gives null.
		return moduleName[getSourceModuleNumber(msgNum)];
	}

	private static int getSourceModuleNumber(int msgNum) {
		// The mask clears the sign bit, so the signed shift is exact; 134610986 yields slot 3.
		return (msgNum & messageModuleMask) >> messageModuleShiftBit;
	}

	public static int getMessageNumber(int msgNum) {
		// The low 17 bits; 134610986 yields 42.
		return msgNum & messageUpperMask;
	}

	public static ErrorMessage2 getErrMessage(int msgNum) {
		try {
			int module = getSourceModuleNumber(msgNum);
			// An unregistered slot has a null map, and the resulting NullPointerException lands in
			// the catch below.
			ErrorMessage2 msg = (ErrorMessage2)messageArray[module].get(new Integer(getMessageNumber(msgNum)));
			if (msg != null) {
				return msg;
			} else {
				// The placeholder has one segment holding a single zero char, and its msgNum 0
				// gives it module slot 0's name.
				return new ErrorMessage2(new char[1][1], new int[0], 1, "", 0);
			}
		} catch (Throwable t) {
			return new ErrorMessage2(new char[1][1], new int[0], 1, "", 0);
		}
	}

	public static String getErrorStringMessage(int msgNum) {
		return getErrorStringMessage(msgNum, (Object[])null);
	}

	public static String getErrorStringMessage(int msgNum, Object arg) {
		// A null argument is treated as no arguments, so only the text before the first
		// placeholder is returned.
		if (arg == null) {
			return getErrorStringMessage(msgNum, (Object[])null);
		} else {
			return getErrorStringMessage(msgNum, new Object[] {
				arg
			});
		}
	}

	public static String getErrorStringMessage(int msgNum, Object[] args) {
		// Zero and negative numbers return null. SEVERE, slot 0 and message 0 encode to 0, so that
		// message is unreachable here, and a negative number would need a level number of 16 or
		// more.
		if (msgNum <= 0)
			return null;
		try {
			ErrorMessage2 msg = getErrMessage(msgNum);
			if (msg == null)
				return null;
			if (args != null)
				return new String(msg.getErrorString(args));
			else
				return new String(msg.getErrorString());
		} catch (Throwable t) {
			return null;
		}
	}

	public static java.util.logging.Level getLevel(int msgNum) {
		// The unsigned shift yields 0 to 31, always inside levels, but numbers above 6 find a null
		// slot.
		return levels[(msgNum & messageLevelMask) >>> messageLevelShiftBit];
	}

	public static int getLevelValue(int msgNum) {
		// The result is the level number times 100, for example WARNING (1) gives 100 and INFO
		// gives 200, not the Level.intValue of the level.
		return ((msgNum & messageLevelMask) >>> messageLevelShiftBit) * 100;
	}

	public static void main(String args[]) throws ClassNotFoundException {
		printMsgStatus(args);
	}

	private static void printMsgStatus(String args[]) throws ClassNotFoundException {
		if (args.length != 0) {
			String module = args[0];
			// Loading the module's message class registers it with init.
			try {
				// loadClassForName turns a missing class into NoClassDefFoundError, which is
				// swallowed so the name search below can report the bad module name.
				loadClassForName("jeus.util.message.JeusMessage_" + module);
			} catch (NoClassDefFoundError e) {
			}
			int i;
			// After the break, i is the matching slot; null slots never match because
			// module.equals(null) is false.
			for (i = 0;i < moduleName.length;i++) {
				String s = moduleName[i];
				if (module.equals(s)) {
					break;
				}
			}
			if (i == moduleName.length) {
				System.out.println("The module name " + module + " is not correct");
				return;
			}
			System.out.println("module name : " + module);
			System.out.println("\tindex : " + i);
			System.out.println("\tmessage number : " + messageArray[i].size());
			printLevelMessageNumber(i);
		} else {
			// Only modules already registered in this JVM have names here, and unfilled slots are
			// skipped.
			for (int i = 0;i < moduleName.length;i++) {
				String s = moduleName[i];
				if (s == null) {
					continue;
				}
				System.out.println("module name : " + s);
				System.out.println("\tindex : " + i);
				System.out.println("\tmessage number : " + messageArray[i].size());
				printLevelMessageNumber(i);
				System.out.println("---------------------------------------");
			}
		}
	}

	private static void printLevelMessageNumber(int i) throws ClassNotFoundException {
		// The message class is rebuilt from the module name with the same locale fallback as init,
		// plus a last try on the plain class.
		String nameBase = "jeus.util.message.JeusMessage";
		java.util.Locale currLocale = java.util.Locale.getDefault();
		String language = currLocale.getLanguage();
		String country = currLocale.getCountry();
		ClassLoader loader = ErrorMsgManager.class.getClassLoader();
		Class jeusMessage = null;
		try {
			jeusMessage = loader.loadClass(nameBase + "_" + moduleName[i] + "_" + language + "_" + country);
		} catch (Throwable t) {
			// ignore and find the generic class
			try {
				jeusMessage = loader.loadClass(nameBase + "_" + moduleName[i] + "_" + language);
			} catch(Throwable t2) {
				// If this last lookup fails, its ClassNotFoundException propagates out of main.
				jeusMessage = loader.loadClass(nameBase + "_" + moduleName[i]);
			}
		}

		// Indexed by level number (0 to 6); the extra room is never used.
		int[] levelNum = new int[16];
		int offLevel = 0;
		int allLevel = 0;

		Field[] fields = jeusMessage.getFields();

		messageArray[i] = new java.util.HashMap();
		java.util.HashMap intFieldList = new java.util.HashMap();
		try {
			for (int j = 0;j < fields.length;j++) {
				Field field = fields[j];
				if (field.getType().equals(java.lang.Integer.TYPE)) {
					String fieldName = field.getName();
					if (!isHelperField(fieldName)) {
						intFieldList.put(field.getName(), field);
					}
				}
			}

			Set intFields = intFieldList.entrySet();
			Iterator j = intFields.iterator();
			while (j.hasNext()) {
				Map.Entry entry = (Map.Entry)j.next();
				String intFieldName = (String)entry.getKey();
				Level level = (Level)(jeusMessage.getField(intFieldName+"_LEVEL").get(null));
				// OFF and ALL are counted apart, because getLevelNumber would fold them into
				// SEVERE and FINEST.
				if (level.equals(Level.OFF)) {
					offLevel++;
				} else if (level.equals(Level.ALL)) {
					allLevel++;
				} else {
					levelNum[getLevelNumber(level)]++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("\tNumber of messages for level");
		// Every filled level slot is printed, including zero counts.
		for (int j = 0;j < levels.length;j++) {
			Level level = levels[j];
			if (level != null) {
				System.out.println("\t\tLevel : " + level.getName() + ", Number of messages : " + levelNum[j]);
			}
		}
		if (offLevel > 0) {
			System.out.println("\t\tStrange Level : OFF, Number of messages : " + offLevel);
		}
		if (allLevel > 0) {
			System.out.println("\t\tStrange Level : ALL, Number of messages : " + allLevel);
		}
	}

	/**
	 * Parsed message: pattern[i] is the literal before argument argIDs[i], and the last segment
	 * follows the last placeholder.
	 */
	public static final class ErrorMessage2 {
		private char pattern[][];
		private int argIDs[];
		/**
		 * Total literal characters across all segments, used to size the output in one allocation.
		 */
		private int patternLen;
		/**
		 * One more than argIDs.length for messages built by parseMessage.
		 */
		private int numberOfPatterns;

		private String rawMsg;
		private String sourceModuleName;
		private int messageNumber;

		public ErrorMessage2(char[][] pattern, int[] argIDs, int size) {
			this.pattern = pattern;
			this.argIDs = argIDs;
			for (int i = 0;i < size;i++) {			
				patternLen += pattern[i].length;
			}
			numberOfPatterns = size;
		}
		
		public ErrorMessage2(char[][] pattern, int[] argIDs, int size, String rawMsg, int msgNum) {
			this(pattern, argIDs, size);
			this.rawMsg = rawMsg;
			// The module name is looked up now, so moduleName must already hold this slot's name.
			this.sourceModuleName = ErrorMsgManager.getSourceModule(msgNum);
			this.messageNumber = ErrorMsgManager.getMessageNumber(msgNum);
		}

		/**
		 * This constructor leaves pattern null, so only the name and number accessors are usable
		 * on such an object.
		 */
		public ErrorMessage2(String sourceModule, int number) {
			this.sourceModuleName = sourceModule;
			this.messageNumber = number;
		}
			

		public char[] getErrorString() {
			// Returns the stored array itself, not a copy; the callers in this class wrap it in a
			// new String.
			return pattern[0];
		}

		public String getRawString() {
			return rawMsg;
		}

		/**
		 * Uses only the first two segments and ignores argIDs: "File {0} missing" with "a.txt"
		 * gives "File a.txt missing".
		 */
		public char[] getErrorString(Object argObj) {
			String arg = null;
			if (argObj != null) {
				arg = argObj.toString();
			}
			if (arg == null) {
				arg = "";
			} else {
				arg = argObj.toString();
				if (arg == null) {
					arg = "";
				}
			}
			// Without a second segment the argument is appended at the end: "Done" with "x" gives
			// "Donex".
			int len = pattern[0].length + arg.length() + (pattern.length >= 2 ? pattern[1].length : 0);
			char[] msg = new char[len];
			int idx = 0;
			System.arraycopy(pattern[0], 0, msg, idx, pattern[0].length);
			idx += pattern[0].length;
			char[] argChars = arg.toCharArray();
			System.arraycopy(argChars, 0, msg, idx, argChars.length);
			idx += argChars.length;
			if (pattern.length >= 2)
				System.arraycopy(pattern[1], 0, msg, idx, pattern[1].length);
			return msg;
		}

		/**
		 * Segments "a ", " b ", "" with argIDs 1, 0 and arguments "X", "YY" size to 5 + 2 + 1 = 8
		 * chars and produce "a YY b X".
		 */
		public char[] getErrorString(Object[] argObjs) {
			try {
				int i;
				String[] args = new String[argObjs.length];

				for (int j=0;j < argObjs.length;j++) {
					Object argObj = argObjs[j];
					if (argObj != null) { 
						args[j] = argObj.toString();
					} else {
						// A null element is rendered as the text "null".
						args[j] = "null";
					}
				}

				int len = patternLen;
				for (i=0;i < numberOfPatterns - 1;i++) {
					int index = argIDs[i];

					// toString() may have returned null
					if (args[index] == null) {
						// A toString that returned null is turned into an empty string here, so
						// the length sum cannot fail on it.
						args[index] = "";
					}

					len += args[index].length();
				}
				char[] msg = new char[len];

				int idx = 0;
				// When the loop ends, i equals numberOfPatterns - 1, so the copy after it writes
				// the last segment.
				for (i = 0;i < numberOfPatterns - 1;i++) {
					System.arraycopy(pattern[i], 0, msg, idx, pattern[i].length);
					idx += pattern[i].length;
					char[] arg = args[argIDs[i]].toCharArray();
					System.arraycopy(arg, 0, msg, idx, arg.length);
					idx += arg.length;
				}

				System.arraycopy(pattern[i], 0, msg, idx, pattern[i].length);
				return msg;
			} catch (ArrayIndexOutOfBoundsException t) {
				System.out.println("***** invalid message : " + rawMsg
									+ ", sourceModuleName : " + sourceModuleName
									+ ", numberOfPatterns : " + numberOfPatterns
									+ ", patternLen : " + patternLen
									+ ", argIDs length : " + argIDs.length
									+ ", pattern length : " + pattern.length
									+ ", arg length : " + argObjs.length);
				t.printStackTrace();
				return new char[0];
			} catch (Throwable t) {
				// Also catches a null argObjs array, returning an empty array.
				t.printStackTrace();
				return new char[0];
			}
		}


		public String getSourceModuleName() {
			return sourceModuleName;
		}

		public int getMessageNumber() {
			return messageNumber;
		}
		
	}

	/**
	 * Same segment layout as ErrorMessage2; parseMessageInternal builds it with size equal to the
	 * segment count.
	 */
	public static final class ErrorMessage {
		private char pattern[][];
		private int argIDs[];
		private int patternLen = 0;
		/**
		 * Counts segments, so it is one more than the number of arguments.
		 */
		private int numberOfParams;
		private String rawMsg;
		private String sourceModuleName;
		private int messageNumber;

		
		public ErrorMessage(char[][] pattern, int[] argIDs, int size) {
			this.pattern = pattern;
			this.argIDs = argIDs;
			for (int i = 0;i < size;i++) {			
				patternLen += pattern[i].length;
			}
			numberOfParams = size;
		}
		
		public ErrorMessage(char[][] pattern, int[] argIDs, int size, String rawMsg, int msgNum) {
			this(pattern, argIDs, size);
			this.rawMsg = rawMsg;
			this.sourceModuleName = ErrorMsgManager.getSourceModule(msgNum);
			this.messageNumber = ErrorMsgManager.getMessageNumber(msgNum);
		}

		public char[] getErrorString() {
			return pattern[0];
		}

		public String getRawString() {
			return rawMsg;
		}

		public char[] getErrorString(Object argObj) {
			String arg;
			if (argObj == null) {
				arg = "";
			} else {
				arg = argObj.toString();
				if (arg == null) {
					arg = "";
				}
			}
			// pattern[1] is read unconditionally, so a message with no placeholder throws
			// ArrayIndexOutOfBoundsException here.
			int len = pattern[0].length + arg.length() + pattern[1].length;
			char[] msg = new char[len];
			int idx = 0;
			System.arraycopy(pattern[0], 0, msg, idx, pattern[0].length);
			idx += pattern[0].length;
			char[] argChars = arg.toCharArray();
			System.arraycopy(argChars, 0, msg, idx, argChars.length);
			idx += argChars.length;
			System.arraycopy(pattern[1], 0, msg, idx, pattern[1].length);
			return msg;
		}

		public char[] getErrorString(Object[] argObjs) {
			int len = patternLen;
			String[] args = new String[argObjs.length];
			for (int j=0;j < argObjs.length;j++) {
				Object argObj = argObjs[j];
				// A null argument becomes "?" here, where ErrorMessage2 uses "null"; with no
				// catch, a bad argument index throws to the caller.
				args[j] = argObj == null ? "?" : argObj.toString();
			}
			int i;
			for (i=0;i < numberOfParams - 1;i++) {
				int index = argIDs[i];
				len += args[index].length();
			}
			char[] msg = new char[len];

			int idx = 0;
			for (i = 0;i < numberOfParams - 1;i++) {
				System.arraycopy(pattern[i], 0, msg, idx, pattern[i].length);
				idx += pattern[i].length;
				char[] arg = args[argIDs[i]].toCharArray();
				System.arraycopy(arg, 0, msg, idx, arg.length);
				idx += arg.length;
			}

			System.arraycopy(pattern[i], 0, msg, idx, pattern[i].length);
			return msg;
		}

		public String getSourceModuleName() {
			return sourceModuleName;
		}

		public int getMessageNumber() {
			return messageNumber;
		}
	}

    /**
     * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so
     * callers need not declare it.
     */
    static Class loadClassForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
