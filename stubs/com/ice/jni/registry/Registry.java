/*
 * STAND-IN for com.ice.jni.registry (the Windows registry through a DLL, which no package
 * registry serves). Only the members that com.ellefen.ddcloud.opconfig.WinRegistry calls.
 */
package com.ice.jni.registry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps keys and values in the text file registry.txt of the working directory, which is the
 * configuration tool's base directory when it runs from its classes. One value a line:
 * {@code <key path>\<value name>=dword:<number>} or {@code ...=sz:<text>}, for example
 * {@code HKEY_LOCAL_MACHINE\SOFTWARE\Apache Software Foundation\Procrun 2.0\svc\Parameters\Java\JvmMx=dword:1024}.
 * A key exists while a value lies at or below it. Names compare without case, as on Windows.
 */
public class Registry {
	static final String DWORD = "dword:";
	static final String SZ = "sz:";
	private static final String[] TOP_LEVEL = { "HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE",
			"HKEY_USERS", "HKEY_CURRENT_CONFIG" };

	static File file() {
		return new File(System.getProperty("user.dir"), "registry.txt");
	}

	static String entryName(String keyPath, String valueName) {
		return keyPath + "\\" + valueName;
	}

	static synchronized Map<String, String> load() throws RegistryException {
		Map<String, String> entries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		File f = file();
		if (!f.exists()) {
			return entries;
		}
		try {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					entries.put(line.substring(0, eq), line.substring(eq + 1));
				}
			}
		} catch (IOException e) {
			throw new RegistryException("Error reading " + f, e);
		}
		return entries;
	}

	static synchronized void store(String entry, String value) throws RegistryException {
		Map<String, String> entries = load();
		entries.put(entry, value);
		List<String> lines = new ArrayList<>();
		entries.forEach((k, v) -> lines.add(k + "=" + v));
		try {
			Files.write(file().toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RegistryException("Error writing " + file(), e);
		}
	}

	public static RegistryKey getTopLevelKey(String name) {
		for (String top : TOP_LEVEL) {
			if (top.equalsIgnoreCase(name)) {
				return new RegistryKey(top);
			}
		}
		return null;
	}

	/** Returns null when no value lies at or below the subkey. */
	public static RegistryKey openSubkey(RegistryKey parent, String name, int access) {
		String path = parent.path + "\\" + name;
		String prefix = (path + "\\").toLowerCase(Locale.ROOT);
		try {
			for (String entry : load().keySet()) {
				// A key is found only through a stored value beneath it. A key with no values,
				// which the Windows registry keeps, therefore counts as missing here, and
				// openSubkey gives null for it.
				if (entry.toLowerCase(Locale.ROOT).startsWith(prefix)) {
					return new RegistryKey(path);
				}
			}
		} catch (RegistryException e) {
			return null;
		}
		return null;
	}
}
