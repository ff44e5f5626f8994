/*
 * Checks the resource ids against res/values/public.xml, which publicIds reads with a regex into a
 * map from "type/name" to id that both tests share. The first test reflects over the nested type
 * classes of both R classes. For each int field declared in the map, it checks the value, the
 * resource name and a load of the resource, collecting every failure before asserting, and finally
 * compares the declared names with the fields it saw. The second test scans the main Java sources
 * as plain text for R.type.name uses that the map lacks.
 */
package com.brinetec.key6b8903fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The resources that the code names: each R field of the committed R classes that res/values/public.xml declares is at
 * the same id and resolves (layouts inflate, strings, drawables, animations, arrays, raw files and colours load), and
 * each R.type.name that src/main/java uses is declared there.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	/**
	 * Both R classes are checked against the same public.xml, so fields of the second class must
	 * also resolve to names in the com.brinetec.key6b8903fa package.
	 */
	private static final Class<?>[] R_CLASSES = { com.brinetec.key6b8903fa.R.class, com.obrovia.smartad.R.class };

	@Test
	public void everyDeclaredRFieldResolvesAtItsId() throws Exception {
		Map<String, Integer> declared = publicIds();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Resources res = activity.getResources();
		List<String> failures = new ArrayList<String>();
		TreeSet<String> seen = new TreeSet<String>();
		for (Class<?> r : R_CLASSES) {
			for (Class<?> type : r.getClasses()) {
				for (Field f : type.getFields()) {
					String name = type.getSimpleName() + "/" + f.getName();
					Integer id = declared.get(name);
					// Fields absent from public.xml and fields that are not int, such as int[]
					// arrays, are neither checked nor counted as seen.
					if (id == null || f.getType() != int.class)
						continue;
					seen.add(name);
					try {
						assertEquals(id.intValue(), f.getInt(null));
						assertEquals("com.brinetec.key6b8903fa:" + name, res.getResourceName(id));
						load(activity, type.getSimpleName(), id);
					} catch (Throwable e) {
						failures.add(r.getName() + " " + name + ": " + e);
					}
				}
			}
		}
		assertTrue(failures.toString(), failures.isEmpty());
		// and public.xml declares nothing that is not an R field
		assertEquals(new TreeSet<String>(declared.keySet()), seen);
	}

	@Test
	public void everyResourceTheCodeNamesIsDeclared() throws Exception {
		Map<String, Integer> declared = publicIds();
		// The lookbehind rejects an R preceded by a letter, digit, underscore or dot, so
		// android.R.string.ok is not counted, while R.layout.main gives "layout/main".
		Pattern use = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");
		TreeSet<String> missing = new TreeSet<String>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher m = use.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
				while (m.find())
					if (!declared.containsKey(m.group(1) + "/" + m.group(2)))
						missing.add(m.group(1) + "/" + m.group(2) + " (" + p.getFileName() + ")");
			}
		}
		assertTrue("used but not in public.xml: " + missing, missing.isEmpty());
	}

	/** Loads the resource as its users do; fails when it is missing or broken. */
	private static void load(Activity activity, String type, int id) throws Exception {
		Resources res = activity.getResources();
		// Types without a branch here, such as id or style, are checked only for their id and
		// name.
		if (type.equals("layout"))
			LayoutInflater.from(activity).inflate(id, new FrameLayout(activity), false);
		else if (type.equals("string"))
			res.getString(id);
		else if (type.equals("drawable"))
			assertTrue(res.getDrawable(id, activity.getTheme()) != null);
		else if (type.equals("anim"))
			AnimationUtils.loadAnimation(activity, id);
		else if (type.equals("array"))
			assertTrue(res.getStringArray(id).length > 0);
		else if (type.equals("raw"))
			try (InputStream in = res.openRawResource(id)) {
				// read returns -1 at the end of the stream, so an empty raw file fails.
				assertTrue(in.read() >= 0);
			}
		else if (type.equals("color"))
			res.getColor(id, activity.getTheme());
	}

	/** type/name to id, as res/values/public.xml declares them. */
	private static Map<String, Integer> publicIds() throws Exception {
		String xml = new String(Files.readAllBytes(new File("src/main/res/values/public.xml").toPath()),
				StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<public type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x([0-9a-fA-F]+)\"").matcher(xml);
		Map<String, Integer> ids = new HashMap<String, Integer>();
		while (m.find())
			ids.put(m.group(1) + "/" + m.group(2), (int) Long.parseLong(m.group(3), 16));
		return ids;
	}
}
