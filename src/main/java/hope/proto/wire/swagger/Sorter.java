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

				List<Map.Entry<String, PathItem>> temp = new ArrayList<>(allPaths);
				temp.sort(Map.Entry.comparingByKey());

				paths.clear();
				for (Map.Entry<String, PathItem> entry : temp) {
					paths.addPathItem(entry.getKey(), entry.getValue());
				}

			}
		}

		{// components
			Components components = api.getComponents();
			if (components != null && components.getSchemas() != null && components.getSchemas().size() > 0) {
				Map<String, Schema> allSchemas = components.getSchemas();
				Set<Map.Entry<String, Schema>> allItems = allSchemas.entrySet();

				List<Map.Entry<String, Schema>> temp = new ArrayList<>(allItems);
				temp.sort(Map.Entry.comparingByKey());

				allSchemas.clear();

				for (Map.Entry<String, Schema> entry : temp) {
					allSchemas.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}
}
