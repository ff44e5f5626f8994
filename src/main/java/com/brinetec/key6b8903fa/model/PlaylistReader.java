package com.brinetec.key6b8903fa.model;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the first stream URL of a playlist: M3U (one URL a line, # comments),
 * PLS (File1=...), ASX (<ref href="..."/>) or Internet shortcut (URL=...).
 */
public class PlaylistReader {

	public static String parse(String playlist) {
		if (playlist == null)
			return null;

		Matcher m = Pattern.compile("<ref\\s+href\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE).matcher(playlist);
		if (m.find())
			return m.group(1).trim();

		BufferedReader reader = new BufferedReader(new StringReader(playlist));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.equals("") || line.startsWith("#") || line.startsWith("["))
					continue;
				int eq = line.indexOf("=");
				if (eq > -1 && !line.substring(0, eq).contains("/")) {
					// key=value line of a PLS or shortcut file
					String key = line.substring(0, eq).trim().toLowerCase();
					if (key.startsWith("file") || key.equals("url"))
						return line.substring(eq + 1).trim();
				} else if (line.contains("://")) {
					// M3U entry
					return line;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.w(Utils.LOG_ID, "PlaylistReader: no stream URL found in playlist");
		return null;
	}
}
