/*
 * Stands in for AEM's query engine (com.day.cq.search.QueryBuilder), which no registry serves. It answers only what
 * ExportServlet calls: createQuery(PredicateGroup, Session), Query.getResult(), SearchResult.getHits() and
 * Hit.getPath(), with every resource below the "path" predicate whose jcr:primaryType is the "type" predicate.
 * The Session may be null: it walks the resource resolver that the builder was made for.
 */
package stubs;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

import com.day.cq.search.Predicate;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;

public final class QueryBuilderStandIn {

	private QueryBuilderStandIn() {
	}

	public static QueryBuilder adaptedFrom(ResourceResolver resolver) {
		return proxy(QueryBuilder.class, "createQuery", args -> query(resolver, (PredicateGroup) args[0]));
	}

	private static Query query(ResourceResolver resolver, PredicateGroup group) {
		String path = null;
		String type = null;
		for (Predicate predicate : group) {
			String value = predicate.get(predicate.getType());
			if ("path".equals(predicate.getType())) {
				path = value;
			} else if ("type".equals(predicate.getType())) {
				type = value;
			}
		}
		List<Hit> hits = new ArrayList<>();
		collect(resolver.getResource(path), type, hits);
		SearchResult result = proxy(SearchResult.class, "getHits", args -> hits);
		return proxy(Query.class, "getResult", args -> result);
	}

	private static void collect(Resource parent, String type, List<Hit> hits) {
		if (parent == null) {
			return;
		}
		for (Resource child : parent.getChildren()) {
			if (type.equals(child.getValueMap().get("jcr:primaryType", String.class))) {
				hits.add(proxy(Hit.class, "getPath", args -> child.getPath()));
			}
			collect(child, type, hits);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, String method, Function<Object[], Object> answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, called, args) -> {
			switch (called.getName()) {
				case "hashCode":
					return System.identityHashCode(self);
				case "equals":
					return self == args[0];
				case "toString":
					return type.getSimpleName() + " stand-in";
				default:
					if (called.getName().equals(method)) {
						return answer.apply(args);
					}
					throw new UnsupportedOperationException(type.getSimpleName() + "." + called.getName() + " is not stood in for");
			}
		});
	}
}
