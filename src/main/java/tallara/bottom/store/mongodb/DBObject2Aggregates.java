/*
 * Turns a sequence of shell-style pipeline stage objects, such as {$match: {...}}, into the
 * driver's Bson stages. Each stage object is tested against a fixed list of stage keys in order,
 * and only the first key with a non-null value is converted. $match, $project and $sort hand their
 * bodies to the filter, projection and sort converters, while $group builds its _id and
 * accumulators here. A $match with an empty filter is dropped, and an unrecognised stage throws.
 */
package tallara.bottom.store.mongodb;

import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.BsonField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;

public class DBObject2Aggregates {

	/**
	 * Keeps argument order; a stage that converts to null, which only an empty $match does, is
	 * skipped, so the list can be shorter than the input.
	 */
	static List<Bson> getAggregate(DBObject firstOp, DBObject... additionalOps) {
		List<Bson> ops = new ArrayList<Bson>();
		Bson firstBson = getAggregate(firstOp);
		if (firstBson != null) ops.add(firstBson);
		if (additionalOps != null) {
			for (DBObject op : additionalOps) {
				Bson bs = getAggregate(op);
				if (bs != null) ops.add(bs);
			}
		}
		return ops;
	}

	private static Bson getAggregate(DBObject op) {
		// Presence is tested by value, so a stage key mapped to null falls through to the later
		// checks and finally to the exception.
		if (op.get("$match") != null) {
			Bson match = DBObject2Filters.getFilter((DBObject) op.get("$match"));
			if (match == null) {
				return null;
			}
			return Aggregates.match(match);
		} else if (op.get("$project") != null) {
			return Aggregates.project(DBObject2Projections.getProjection((DBObject) op.get("$project")));
		} else if (op.get("$sort") != null) {
			return Aggregates.sort(DBObject2Sorts.getSort((DBObject) op.get("$sort")));
		} else if (op.get("$skip") != null) {
			// $skip and $limit take any value whose string form parses as an int, such as 10 or
			// "10"; anything else throws NumberFormatException.
			return Aggregates.skip(Integer.parseInt(op.get("$skip").toString()));
		} else if (op.get("$limit") != null) {
			return Aggregates.limit(Integer.parseInt(op.get("$limit").toString()));
		} else if (op.get("$unwind") != null) {
			// The path is passed through unchanged, so it must be written as the driver expects
			// it, for example "$items".
			return Aggregates.unwind(op.get("$unwind").toString());
		} else if (op.get("$lookup") != null) {
			DBObject lookup = (DBObject) op.get("$lookup");
			// All four keys from, localField, foreignField and as are required; if one is missing,
			// toString throws a NullPointerException.
			return Aggregates.lookup(lookup.get("from").toString(), lookup.get("localField").toString(), lookup.get("foreignField").toString(), lookup.get("as").toString());
		} else if (op.get("$group") != null) {
			DBObject group = (DBObject) op.get("$group");
			// A missing _id stays null, which puts every input document into one group. A nested
			// _id object is copied into a Document, and its DBObject values are unwrapped with
			// getDocument.
			Object id = null;
			if (group.get("_id") != null) {
				if (group.get("_id") instanceof DBObject) {
					id = new Document();
					for (Map.Entry<String, Object> en : ((DBObject) group.get("_id")).entrySet()) {
						if (en.getValue() instanceof DBObject) {
							((Document) id).put(en.getKey(), ((DBObject) en.getValue()).getDocument());
						} else {
							((Document) id).put(en.getKey(), en.getValue());
						}
					}
				} else {
					id = group.get("_id");
				}
			}
			List<BsonField> fieldAccumulators = new ArrayList<>();
			// Entries whose value is not a DBObject add no accumulator.
			for (Map.Entry<String, Object> en : group.entrySet()) {
				if ("_id".equals(en.getKey())) {
					continue;
				}
				if (en.getValue() instanceof DBObject) {
					// only the first operator of each field is used
					for (Iterator<Map.Entry<String, Object>> valueIterator = ((DBObject) en.getValue()).entrySet().iterator(); valueIterator.hasNext();) {
						Map.Entry<String, Object> e = valueIterator.next();
						if (e.getValue() instanceof DBObject) {
							// The nested expression is replaced inside the operator entry itself,
							// so the accumulator gets a driver Document.
							e.setValue(((DBObject) e.getValue()).getDocument());
						}
						// Example: {total: {$sum: "$qty"}} yields Accumulators.sum("total",
						// "$qty").
						if ("$sum".equals(e.getKey())) {
							fieldAccumulators.add(Accumulators.sum(en.getKey(), e.getValue()));
						} else if ("$avg".equals(e.getKey())) {
							fieldAccumulators.add(Accumulators.avg(en.getKey(), e.getValue()));
						} else if ("$max".equals(e.getKey())) {
							fieldAccumulators.add(Accumulators.max(en.getKey(), e.getValue()));
						} else if ("$min".equals(e.getKey())) {
							fieldAccumulators.add(Accumulators.min(en.getKey(), e.getValue()));
						} else if ("$first".equals(e.getKey())) {
							fieldAccumulators.add(Accumulators.first(en.getKey(), e.getValue()));
						} else if ("$last".equals(e.getKey())) {
							fieldAccumulators.add(Accumulators.last(en.getKey(), e.getValue()));
						} else if ("$push".equals(e.getKey())) {
							fieldAccumulators.add(Accumulators.push(en.getKey(), e.getValue()));
						} else if ("$addToSet".equals(e.getKey())) {
							fieldAccumulators.add(Accumulators.addToSet(en.getKey(), e.getValue()));
						} else {
							throw new RuntimeException("未知聚合符" + e.getKey() + " - " + en.getValue());
						}
						break;
					}
				}
			}
			return Aggregates.group(id, fieldAccumulators);
		} else if (op.get("$out") != null) {
			return Aggregates.out(op.get("$out").toString());
		}
		// Reached when no known stage key has a non-null value, which includes an empty stage
		// object.
		throw new RuntimeException("未知聚合操作" + op);
	}

}
