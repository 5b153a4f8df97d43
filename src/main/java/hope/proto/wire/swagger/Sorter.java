/*
 * Reorders an OpenAPI model's paths and component schemas alphabetically by key, in place. Each
 * section copies its entries to a list, sorts them by key, clears the map and inserts them again,
 * so the new order holds only in maps that keep insertion order. Null or empty sections are left
 * untouched.
 */
package hope.proto.wire.swagger;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Sorter {
	public static void sort(final OpenAPI api) {
		{// paths
			Paths paths = api.getPaths();
			if (paths != null && paths.size() > 0) {
				Set<Map.Entry<String, PathItem>> allPaths = paths.entrySet();

				// The copy is required because clearing the map would also empty the entry-set
				// view.
				List<Map.Entry<String, PathItem>> sortedEntries = new ArrayList<>(allPaths);
				// Keys compare as Strings, so "/a" comes before "/b" and upper-case letters come
				// before lower-case ones.
				sortedEntries.sort(Map.Entry.comparingByKey());

				paths.clear();
				for (Map.Entry<String, PathItem> entry : sortedEntries) {
					paths.addPathItem(entry.getKey(), entry.getValue());
				}

			}
		}

		{// components
			Components components = api.getComponents();
			if (components != null && components.getSchemas() != null && components.getSchemas().size() > 0) {
				Map<String, Schema> allSchemas = components.getSchemas();
				Set<Map.Entry<String, Schema>> allItems = allSchemas.entrySet();

				List<Map.Entry<String, Schema>> sortedEntries = new ArrayList<>(allItems);
				sortedEntries.sort(Map.Entry.comparingByKey());

				// The schema map is refilled in place, so any object holding a reference to it
				// sees the sorted order.
				allSchemas.clear();

				for (Map.Entry<String, Schema> entry : sortedEntries) {
					allSchemas.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}
}
