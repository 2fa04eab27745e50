/*
 * Runs Elasticsearch reads through one shared client. It can fetch a document by index, type and
 * ID, run paged or scrolled searches, count, build terms facets, and run terms and stats
 * aggregations. The criteria-based searches and counts turn a GGSearchCriteria into a query
 * through getQuery, so count(criteria) and search(criteria, ...) match the same documents. The
 * two-criteria search relies on that to split one window across the hits of a first and a second
 * condition. Each criteria search converts UTC timestamp strings in the returned source, passes
 * each hit through a GGSearchFilter, then optionally renames keys. Every method that sends a
 * request blocks on actionGet until the response arrives.
 */
package tallara.bottom.search2;

import com.google.common.collect.Table;

import tallara.bottom.util.GGDateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.get.GetRequestBuilder;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.elasticsearch.search.aggregations.metrics.stats.InternalStats;
import org.elasticsearch.search.aggregations.metrics.stats.Stats;
import org.elasticsearch.search.aggregations.metrics.stats.StatsBuilder;
import org.elasticsearch.search.facet.FacetBuilder;
import org.elasticsearch.search.facet.FacetBuilders;
import org.elasticsearch.search.facet.terms.TermsFacet;
import org.elasticsearch.search.facet.terms.TermsFacetBuilder;
import org.elasticsearch.search.sort.SortBuilder;

/**
 * 
 * ElasticSearch之查询操作
 * 
 *  
 * <pre>
 * 主要操作:
 * 为避免具体索引结构引起查询的方法不一致,仅提供采用索引,表,字段名称方式进行查询. 
 * 1.根据索引/表/ID来读取原始数据
 * 2.查询(多条记录)
 * 3.分组计数(group by)
 * </pre>
 *
 */
public class GGSearch {

  /**
   * Delegates to the shared holder's client. Every request in this class goes through it, and the
   * class itself keeps no fields.
   */
  public static Client getClient() {
    return GGSearchClientHolder.holder.getClient();
  }

  /**
   *  读取索引下某个表里面的某条记录.
   *
   * @param index 索引名
   * @param type 表名
   * @param id 对应ID
   * @return 对应的map记录
   */
  public static Map<String, Object> get(String index, String type, String id) {
    // Passes null includes and excludes, so the whole stored source is returned.
    return get(index, type, id, null, null);
  }

  /**
   * Excludes stay null, so only the listed include patterns narrow the source.
   */
  public static Map<String, Object> get(String index, String type, String id, String[] includes) {
    return get(index, type, id, includes, null);
  }

  public static Map<String, Object> get(String index, String type, String id, String[] includes,
      String[] excludes) {
    GetRequestBuilder getRequestBuilder = getClient().prepareGet(index, type, id);
    // Source filtering is applied only when includes is set; excludes given alone, with includes
    // null, are ignored.
    if (includes != null) {
      getRequestBuilder = getRequestBuilder.setFetchSource(includes, excludes);
    }
    GetResponse getResponse = getRequestBuilder.execute().actionGet();
    // Returns the stored source as a map; the includes and excludes above decide which fields it
    // holds.
    return getResponse.getSourceAsMap();
  }

  public static List<Map<String, Object>> search(String index, String type, QueryBuilder condition) {
    // Page 1 with rows 0: the paged search turns rows 0 into 20, so this returns at most the first
    // 20 hits, not every match.
    return search(index, type, condition, null, 1, 0);
  }

  /**
   * 查询
   *
   * @param index 索引名
   * @param type 表名
   * @param condition 查询条件
   * @param page 要读取的页号
   * @param rows 每页大小
   * @return 符合条件的Map数据列表
   */
  public static List<Map<String, Object>> search(String index, String type, QueryBuilder condition,
      int page, int rows) {
    // No field list, so each hit's full source is returned.
    return search(index, type, condition, null, page, rows);
  }

  /**
   * 查询
   *
   * @param index 索引名
   * @param type 表名
   * @param condition 查询条件
   * @param page 要读取的页号
   * @param rows 每页大小
   * @param includedfields 要读取的字段
   * @return 符合条件的Map数据列表
   */
  public static List<Map<String, Object>> search(String index, String type, QueryBuilder condition,
      List<String> includedfields, int page, int rows) {
    // DFS_QUERY_THEN_FETCH first collects term statistics from all shards so scores are comparable
    // across shards, at the cost of an extra round trip.
    SearchRequestBuilder searchRequestBuilder =
        getClient().prepareSearch(index).setTypes(type)
            .setSearchType(SearchType.DFS_QUERY_THEN_FETCH);
    // A null condition is replaced by match_all, so every document of the type is a candidate.
    if (condition == null) {
      condition = QueryBuilders.matchAllQuery();
    }
    searchRequestBuilder.setQuery(condition);
    // Fields are passed as source include patterns with no excludes; an empty list is treated like
    // null.
    if ((includedfields != null) && !includedfields.isEmpty()) {
      searchRequestBuilder.setFetchSource(includedfields.toArray(new String[0]), null);
    }
    // Page numbers are 1-based: anything below 1 is clamped to 1, and a non-positive row count
    // becomes 20.
    if (page < 1) {
      page = 1;
    }
    if (rows <= 0) {
      rows = 20;
    }
    // The offset is (page - 1) * rows; for page 3 with 20 rows the request skips 40 hits and
    // returns hits 41 to 60.
    searchRequestBuilder.setFrom((page - 1) * rows).setSize(rows);
    SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();

    // Only each hit's source is kept; scores, IDs and other hit metadata are dropped.
    Iterator<SearchHit> it = searchResponse.getHits().iterator();
    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    while (it.hasNext()) {
      data.add(it.next().getSource());
    }
    return data;
  }

  /**
   * search all
   *
   * @param index index
   * @param type type
   * @param condition condition
   * @param includedfields includedfields
   * @return List<Map<String, Object>>
   */
  public static List<Map<String, Object>> searchAll(String index, String type,
      QueryBuilder condition, List<String> includedfields) {
    // Unlike search, this reads every match through a scroll instead of returning a single page.
    SearchRequestBuilder searchRequestBuilder =
        getClient().prepareSearch(index).setTypes(type)
            .setSearchType(SearchType.DFS_QUERY_THEN_FETCH);
    if (condition == null) {
      condition = QueryBuilders.matchAllQuery();
    }
    // The scroll context is kept alive for 20000 ms (20 s) between batches, and each follow-up
    // scroll call renews it.
    searchRequestBuilder.setScroll(new TimeValue(20000)).setQuery(condition);
    if ((includedfields != null) && !includedfields.isEmpty()) {
      searchRequestBuilder.setFetchSource(includedfields.toArray(new String[0]), null);
    }
    // Each batch asks for 2000 hits.
    searchRequestBuilder.setSize(2000);

    SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    // the initial response already carries the first batch of hits
    for (SearchHit hit : searchResponse.getHits()) {
      data.add(hit.getSource());
    }
    // At least one scroll call always follows the first batch, even when that batch was already
    // empty. Each call uses the scroll ID from the previous response, and the loop ends once a
    // batch returns zero hits. With 4500 matches and batches of 2000, it gathers 2000 + 2000 + 500
    // and stops after a fourth, empty batch.
    do {
      searchResponse =
          getClient().prepareSearchScroll(searchResponse.getScrollId())
              .setScroll(new TimeValue(20000)).execute().actionGet();

      for (SearchHit hit : searchResponse.getHits()) {
        data.add(hit.getSource());
      }
    } while (searchResponse.getHits().getHits().length != 0);

    return data;
  }

  /**
   * 查询数量
   *
   * @param index 索引名
   * @param type 表名
   * @param condition 查询条件
   * @return 符合要求的数量
   */
  public static long count(String index, String type, QueryBuilder condition) {
    // A null condition counts every document of the type.
    if (condition == null) {
      condition = QueryBuilders.matchAllQuery();
    }
    CountResponse countResponse =
        getClient().prepareCount(index).setTypes(type).setQuery(condition).execute().actionGet();
    return countResponse.getCount();
  }

  /**
   * facet
   * 
   * @param index index
   * @param type type
   * @param condition condition
   * @param fieldName fieldName
   * @param filter filter
   * @return Map<String, Integer>
   */
  @SuppressWarnings("deprecation")
  public static Map<String, Integer> facet(String index, String type, QueryBuilder condition,
      String fieldName, FilterBuilder filter) {
    if (condition == null) {
      condition = QueryBuilders.matchAllQuery();
    }

    // The facet is registered and later looked up under this fixed name, so both uses must stay
    // equal.
    String facetName = "facetName";

    // create the SearchRequest
    SearchRequestBuilder request =
        getClient().prepareSearch(index).setTypes(type).setSearchType(SearchType.DFS_QUERY_THEN_FETCH)
            .setQuery(condition).setSize(0);

    // create TermsFacet
    FacetBuilder facet =
        FacetBuilders.termsFacet(facetName).field(fieldName)
            .facetFilter((filter == null) ? FilterBuilders.matchAllFilter() : filter);

    // add facet to SearchRequest
    request.addFacet(facet);

    // request response
    SearchResponse response = request.setSize(10000).execute().actionGet();
    // Only the named terms facet is read from the response. Its counts cover documents that match
    // the query and also the facet filter; a null filter was replaced by match_all above.
    TermsFacet tf = (TermsFacet) response.getFacets().facetsAsMap().get(facetName);
    Iterator<TermsFacet.Entry> ite = tf.iterator();
    Map<String, Integer> countMap = new HashMap<String, Integer>();
    while (ite.hasNext()) {
      TermsFacet.Entry e = ite.next();
      // Each term becomes a string key mapped to its document count; terms absent from the facet
      // response are simply missing from the map.
      countMap.put(e.getTerm().string(), e.getCount());
    }
    return countMap;
  }

  /**
   * 分面统计\计数
   *
   * @param index 索引名
   * @param table 表名
   * @param condition 条件
   * @param filters 字段名和FielterB生成器的MAP<facetName, <fieldName, filter>>
   * @return 带有每个facet名的Map
   *         <facetName, <value, count>>
   */
  @SuppressWarnings("deprecation")
  public static Map<String, FacetResult> facet(String index, String table, QueryBuilder condition,
                                               Table<String, String, FilterBuilder> filters) {
    // A null condition is replaced by match_all.
    if (condition == null) {
      condition = QueryBuilders.matchAllQuery();
    }
    // create the SearchRequest
    SearchRequestBuilder request = getClient().prepareSearch(index).setTypes(table)
                .setSearchType(SearchType.DFS_QUERY_THEN_FETCH).setQuery(condition).setSize(0);
    // create TermsFacet
    Iterator<String> it = filters.rowKeySet().iterator();
    // Each row key of the table is a facet name. Only the first column key of that row (the field)
    // and its first value (the filter) are used, and a null filter becomes match_all. For a row
    // byCity with column city and a null filter, a terms facet byCity on field city with no extra
    // filter is added.
    while (it.hasNext()) {
      String facetName = it.next();
      FacetBuilder facet =
          FacetBuilders.termsFacet(facetName).field(filters.row(facetName).keySet().iterator().next())
              .facetFilter(filters.row(facetName).values().iterator().next() == null ? FilterBuilders.matchAllFilter()
                      : filters.row(facetName).values().iterator().next());
      request.addFacet(facet);
    }

    // request response
    SearchResponse response = request.setSize(10000).execute().actionGet();
    // The rows are walked a second time to read back each facet under the same name it was added
    // with.
    it = filters.rowKeySet().iterator();

    TermsFacet tf = null;
    Map<String, FacetResult> map = new HashMap<String, FacetResult>();
    while (it.hasNext()) {
      // facetsAsMap is keyed by facet name, and every facet added above is expected to be present
      // in the response.
      tf = (TermsFacet) response.getFacets().facetsAsMap().get(it.next());
      Iterator<TermsFacet.Entry> ite = tf.iterator();
      Map<String, Integer> countMap = new HashMap<String, Integer>();
      while (ite.hasNext()) {
        TermsFacet.Entry e = ite.next();
        countMap.put(e.getTerm().string(), e.getCount());
      }
      // Each facet is keyed by its name and stored as a FacetResult built from that name and
      // getTotalCount, then given the per-term counts through setStatistics.
      map.put(
              tf.getName(),
              new FacetResult(tf.getName(), tf.getTotalCount()).setStatistics(countMap));
    }
    return map;
  }

  /**
   * No key renaming.
   */
  public static Map<String, Object> searchOne(GGSearchCriteria criteria) {
    return searchOne(criteria, null);
  }

  public static Map<String, Object> searchOne(GGSearchCriteria criteria, Map<String, String> fields) {
    // Calls rows(1) on the caller's criteria before searching, then returns the first hit, or null
    // when nothing matched.
    List<Map<String, Object>> result = search(criteria.rows(1), fields);
    if ((result == null) || result.isEmpty()) {
      return null;
    }
    return result.get(0);

  }

  public static List<Map<String, Object>> search(GGSearchCriteria criteria) {
    // An empty map rather than null, but both mean no key renaming in the full search.
    return search(criteria, new HashMap<String, String>());
  }

  /**
   * 
   * 执行搜索
   * 
   * @param criteria 搜索条件
   * @param fields 键值对, 键: 搜索结果中的字段名, 值: 最终数据中的字段名
   * @return 结果集对应数组列表(MAP)
   */
  public static List<Map<String, Object>> search(GGSearchCriteria criteria,
      Map<String, String> fields) {

    // An identity filter, so each hit map passes through unchanged.
    return search(criteria, new GGSearchFilter() {

      @Override
      public Map<String, Object> filter(Map<String, Object> d) {
        return d;
      }
    }, fields);
  }

  /**
   * 根据条件进行查询
   *
   * @param criteria 查询条件
   * @param filter 过滤条件
   * @return 符合条件的Map数据/列表
   */
  public static List<Map<String, Object>> search(GGSearchCriteria criteria, GGSearchFilter filter) {
    // Null fields, so hits keep their source key names.
    return search(criteria, filter, null);
  }

  /**
   * 根据条件进行查询
   *
   * @param criteria 查询条件
   * @param filter 过滤条件
   * @return 符合条件的Map数据/列表
   */
  public static List<Map<String, Object>> search(GGSearchCriteria criteria, GGSearchFilter filter,
      Map<String, String> fields) {

    // DB and tables become the index and types of the request, so a missing one fails fast with a
    // NullPointerException before any request is sent.
    if (criteria == null) {
      throw new NullPointerException("criteria不能为空");
    }
    if (criteria.getDB() == null) {
      throw new NullPointerException("库名不能为空");
    }
    if (criteria.getTables() == null) {
      throw new NullPointerException("表名不能为空");
    }

    SearchRequestBuilder request =
        getClient().prepareSearch(criteria.getDB()).setTypes(criteria.getTables());

    // getQuery combines the criteria's query string and its query builder.
    request = request.setQuery(getQuery(criteria));

    List<SortBuilder> sort = criteria.getSort();
    // getSort must not be null because it is iterated directly; sorts are added in list order, so
    // earlier entries take precedence.
    for (SortBuilder sb : sort) {
      request.addSort(sb);
    }

    // getFields must not be null; an empty list keeps the full source.
    if (criteria.getFields().size() > 0) {
      request = request.setFetchSource(criteria.getFields().toArray(new String[0]), null);
    }

    // There are two paging modes. A positive limit uses explicit from/limit offsets, with from
    // applied only when positive; otherwise page and rows apply. Page 1 or below starts at offset
    // 0, while page 4 with 10 rows skips 30.
    if (criteria.getLimit() > 0) {
      if (criteria.getFrom() > 0) {
        request = request.setFrom(criteria.getFrom());
      }
      request = request.setSize(criteria.getLimit());
    } else {
      if (criteria.getPage() > 1) {
        request = request.setFrom((criteria.getPage() - 1) * criteria.getRows());
      }
      request = request.setSize(criteria.getRows());
    }

    SearchResponse response = request.execute().actionGet();

    Iterator<SearchHit> it = response.getHits().iterator();
    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    // Matches UTC timestamp text: a four-digit year; one- or two-digit month, day, hour, minute
    // and second; one to three fraction digits; and a trailing Z.
    Pattern dp =
        Pattern.compile("^\\d{4}\\-\\d{1,2}\\-\\d{1,2}[T]\\d{1,2}\\:\\d{1,2}\\:\\d{1,2}\\.\\d{1,3}[Z]$");

    SearchHit hit = null;
    String key;
    while (it.hasNext()) {
      hit = it.next();
      Map<String, Object> ma = hit.sourceAsMap();
      for (Map.Entry<String, Object> entry : ma.entrySet()) {
        key = entry.getKey();
        // Null or blank values are skipped; everything else is tested as text via toString.
        if ((entry.getValue() == null) || StringUtils.isBlank(entry.getValue().toString())) {
          continue;
        }
        String timeStr = entry.getValue().toString();
        // The cheap endsWith check keeps the regex off most values. A matching string is replaced
        // in place by GGDateUtil.parseUTC's result, so callers get that value instead of the
        // string; other values stay as they are.
        if (timeStr.endsWith("Z") && dp.matcher(timeStr).matches()) {
          ma.put(key, GGDateUtil.parseUTC(timeStr));
        }
      }
      // The filter runs after the date conversion and sees the source key names; the map it
      // returns replaces the hit.
      if (filter != null) {
        ma = filter.filter(ma);
      }
      // Keys found in fields are renamed to the mapped value, and other keys keep their names. The
      // copy is a HashMap, so source key order is not kept. If a new name collides with another
      // key, whichever is copied later wins.
      if ((fields != null) && !fields.isEmpty()) {
        Map<String, Object> tempMap = new HashMap<String, Object>();
        for (Map.Entry<String, Object> e : ma.entrySet()) {
          key = e.getKey();
          if (fields.containsKey(key)) {
            key = fields.get(key);
          }
          tempMap.put(key, e.getValue());
        }
        data.add(tempMap);
      } else {
        data.add(ma);
      }
    }
    return data;
  }

  /**
   * 根据条件进行查询
   *
   * @param criteria 查询条件
   * @param condition 要使用的查询字符串
   * @param filter 要使用的过滤器
   * @param sort 要使用的排序
   * @param srcFields 要使用的来源字段
   * @param from 开始记录
   * @param limit 要取回的数量
   * @return 符合条件的Map数据/列表
   */
  private static List<Map<String, Object>> searchWithCondition(GGSearchCriteria criteria, String condition,
      GGSearchFilter filter, List<SortBuilder> sort, List<String> srcFields, int from, int limit,
      Map<String, String> fields) {
    // Same validation as the criteria search. Here the criteria supplies only the index, types,
    // query builder, and fallback sort and fields.
    if (criteria == null) {
      throw new NullPointerException("criteria不能为空");
    }
    if (criteria.getDB() == null) {
      throw new NullPointerException("库名不能为空");
    }
    if (criteria.getTables() == null) {
      throw new NullPointerException("表名不能为空");
    }

    SearchRequestBuilder request =
        getClient().prepareSearch(criteria.getDB()).setTypes(criteria.getTables());

    // The condition string given here takes the place of the criteria's own condition, while the
    // criteria's query builder is still required alongside it.
    request = request.setQuery(getQuery(condition, criteria.getQuery()));

    // Sort and fields from the caller take priority; null or empty ones fall back to the
    // criteria's.
    if ((sort == null) || sort.isEmpty()) {
      sort = criteria.getSort();
    }
    for (SortBuilder sb : sort) {
      request.addSort(sb);
    }

    if ((srcFields == null) || srcFields.isEmpty()) {
      srcFields = criteria.getFields();
    }
    if (srcFields.size() > 0) {
      request = request.setFetchSource(srcFields.toArray(new String[0]), null);
    }

    // Unlike the criteria search, from and limit are always applied exactly as given, including 0.
    request = request.setFrom(from).setSize(limit);

    SearchResponse response = request.execute().actionGet();

    Iterator<SearchHit> it = response.getHits().iterator();
    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    // Same timestamp rule as the criteria search.
    Pattern dp =
        Pattern.compile("^\\d{4}\\-\\d{1,2}\\-\\d{1,2}[T]\\d{1,2}\\:\\d{1,2}\\:\\d{1,2}\\.\\d{1,3}[Z]$");

    SearchHit hit = null;
    while (it.hasNext()) {
      hit = it.next();
      Map<String, Object> ma = hit.sourceAsMap();
      for (Map.Entry<String, Object> entry : ma.entrySet()) {
        if ((entry.getValue() == null) || StringUtils.isBlank(entry.getValue().toString())) {
          continue;
        }
        String d = entry.getValue().toString();
        if (d.endsWith("Z") && dp.matcher(d).matches()) {
          ma.put(entry.getKey(), GGDateUtil.parseUTC(d));
        }
      }
      // Filter first, then rename, in the same order as the criteria search.
      if (filter != null) {
        ma = filter.filter(ma);
      }
      if ((fields != null) && !fields.isEmpty()) {
        Map<String, Object> tempMap = new HashMap<String, Object>();
        String key;
        for (Map.Entry<String, Object> e : ma.entrySet()) {
          key = e.getKey();
          if (fields.containsKey(key)) {
            key = fields.get(key);
          }
          tempMap.put(key, e.getValue());
        }
        data.add(tempMap);
      } else {
        data.add(ma);
      }
    }

    return data;
  }

  public static List<Map<String, Object>> search(GGSearchCriteria first, GGSearchCriteria last) {
    // No key renaming.
    return search(first, last, null);
  }

  /**
   * 根据条件进行查询
   *
   * @param first 第一条件
   * @param last 第二条件
   * @param fields 产出的字段映射Map
   * @return 符合条件的Map类型数据列表
   */
  public static List<Map<String, Object>> search(GGSearchCriteria first, GGSearchCriteria last, Map<String, String> fields) {
    // Both result sets pass through identity filters.
    return search(first, new GGSearchFilter() {

      @Override
      public Map<String, Object> filter(Map<String, Object> d) {
        return d;
      }
    }, last, new GGSearchFilter() {

      @Override
      public Map<String, Object> filter(Map<String, Object> d) {
        return d;
      }
    }, fields);
  }

  /**
   * 根据条件进行查询
   *
   * @param first 第一条件
   * @param firstFilter 第一条件的结果二次过滤器
   * @param last 第二条件
   * @param lastFilter 第二条件的结果二次过滤器
   * @return 符合条件的Map类型数据列表
   */
  public static List<Map<String, Object>> search(GGSearchCriteria first, GGSearchFilter firstFilter, GGSearchCriteria last,
      GGSearchFilter lastFilter) {
    // Null fields, so there is no key renaming.
    return search(first, firstFilter, last, lastFilter, null);
  }

  /**
   * 根据条件进行查询
   *
   * @param first 第一条件
   * @param firstFilter 第一条件的结果二次过滤器
   * @param last 第二条件
   * @param lastFilter 第二条件的结果二次过滤器
   * @param fields 产出的字段映射Map
   * @return 符合条件的Map类型数据列表
   */
  public static List<Map<String, Object>> search(GGSearchCriteria first, GGSearchFilter firstFilter, GGSearchCriteria last,
      GGSearchFilter lastFilter, Map<String, String> fields) {
    // Without a non-blank second condition, this is a plain single-criteria search using
    // firstFilter.
    if ((last == null) || StringUtils.isBlank(last.getCondition())) {
      return search(first, firstFilter, fields);
    }

    if (first == null) {
      throw new NullPointerException("criteria不能为空");
    }
    if (first.getDB() == null) {
      throw new NullPointerException("库名不能为空");
    }
    if (first.getTables() == null) {
      throw new NullPointerException("表名不能为空");
    }

    // Expresses the requested window as from/limit. A positive limit is used as is; otherwise page
    // and rows apply, so page 3 with 10 rows gives from 20 and limit 10.
    int limit = first.getLimit();
    int from = first.getFrom();
    if (limit <= 0) {
      from = (first.getPage() - 1) * first.getRows();
      limit = first.getRows();
    }

    // Counts the hits the first criteria matches, cast to int. The window is placed against this
    // count as if the second condition's hits followed straight after.
    int firstCount = (int) count(first);

    // 第一次查询量
    if ((from + limit) <= firstCount) { // 待查询范围全部在第一条件的查询结果里面
      // The window lies wholly inside the first result set, for example firstCount 50, from 20,
      // limit 10. These calls are made on the caller's criteria object to set it up for the nested
      // search.
      first.from(from).limit(limit);
      return search(first, firstFilter, fields);
    }
    // The window starts past the first set, so only the second query runs, skipping the part
    // beyond firstCount: with firstCount 25 and from 30, it skips 5 of its hits.
    if (from > firstCount) { // 待查询范围全部在第二条件的结果范围内
      int skip = from - firstCount;
      // The second query runs against first's index, types and query builder, but with last's
      // condition string, sort, fields and lastFilter.
      return searchWithCondition(first, last.getCondition(), lastFilter, last.getSort(), last.getFields(), skip,
          limit, fields);
    }
    // The window straddles both sets or starts exactly at firstCount. With firstCount 25, from 20
    // and limit 10, the first search returns hits 20 to 24 (5), and the second query fills the
    // other 30 - 25 = 5 from offset 0. With from 25, the first part is empty and the second
    // supplies all 10.
    List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
    first.from(from).limit(limit);
    List<Map<String, Object>> tmp = search(first, firstFilter, fields);
    // Null parts are skipped; first-condition hits come before second-condition hits.
    if (tmp != null) {
      result.addAll(tmp);
    }
    // 两个条件的查询结果都需要取
    tmp =
        searchWithCondition(first, last.getCondition(), lastFilter, last.getSort(), last.getFields(), 0,
            from + limit - firstCount, fields);
    if (tmp != null) {
      result.addAll(tmp);
    }
    return result;
  }

  /**
   * 依据条件计数
   *
   * @param criteria 条件
   * @return 计数结果
   */
  public static long count(GGSearchCriteria criteria) {

    // Same required parts as the searches.
    if (criteria == null) {
      throw new NullPointerException("criteria不能为空");
    }
    if (criteria.getDB() == null) {
      throw new NullPointerException("库名不能为空");
    }
    if (criteria.getTables() == null) {
      throw new NullPointerException("表名不能为空");
    }

    // Built with the same getQuery as search(criteria), so the count matches the hits that search
    // pages through.
    CountResponse res =
        getClient().prepareCount(criteria.getDB()).setTypes(criteria.getTables())
            .setQuery(getQuery(criteria)).execute().actionGet();
    return res.getCount();
  }

  /**
   * 对条件进行分组
   *
   * @param criteria 条件
   * @param groupBy 分组依据字段
   * @return 统计后的结果(key值按原类型转成字符或者字符串)
   */
  public static Map<String, Long> group(GGSearchCriteria criteria, String groupBy) {
    // A null asc keeps Elasticsearch's default bucket order.
    return group(criteria, groupBy, null);
  }

  /**
   * 对条件进行分组
   *
   * @param criteria 条件
   * @param groupBy 分组依据字段
   * @return 统计后的结果(key值按原类型转成字符或者字符串)
   */
  public static Map<String, Long> group(GGSearchCriteria criteria, String groupBy, Boolean asc) {
    if (criteria == null) {
      throw new NullPointerException("criteria不能为空");
    }
    if (criteria.getDB() == null) {
      throw new NullPointerException("库名不能为空");
    }
    if (criteria.getTables() == null) {
      throw new NullPointerException("表名不能为空");
    }
    SearchRequestBuilder request =
        getClient().prepareSearch(criteria.getDB()).setTypes(criteria.getTables())
            .setSearchType(SearchType.DFS_QUERY_THEN_FETCH).setQuery(getQuery(criteria));

    // The terms aggregation is named after the field it groups on, and is read back below by that
    // name.
    TermsBuilder tb = AggregationBuilders.terms(groupBy).field(groupBy);
    // In this terms aggregation API, a size of 0 asks for all terms rather than a capped top list.
    tb.size(0);
    if (asc != null) {
      // Orders buckets by document count, ascending when asc is true and descending when false.
      tb.order(Terms.Order.count(asc));
    }
    request.addAggregation(tb);

    SearchResponse response = request.execute().actionGet();
    Terms t = response.getAggregations().get(groupBy);

    // For each entry
    Iterator<Terms.Bucket> itb = t.getBuckets().iterator();
    // The LinkedHashMap keeps the bucket order from the response; each key maps to its document
    // count.
    Map<String, Long> result = new LinkedHashMap<String, Long>();
    while (itb.hasNext()) {
      Terms.Bucket singleBucket = itb.next();
      result.put(singleBucket.getKey(), singleBucket.getDocCount());
    }
    return result;
  }

  /**
   * 对搜素结果进行分组取平均值
   *
   * @param criteria 条件
   * @param groupBy 分组依据字段
   * @return 统计后的结果
   */
  public static Map<String, Object> groupAvg(GGSearchCriteria criteria, String groupBy,
                                             String avg) {
    // A null asc leaves the bucket order at its default.
    return groupStat(criteria, groupBy, avg, "avg", null);
  }

  /**
   * 对搜素结果进行分组取最大值
   *
   * @param criteria 条件
   * @param groupBy 分组依据字段
   * @param max 要对比的字段
   * @return 对应字段的分组下的最大值
   */
  public static Map<String, Object> groupMax(GGSearchCriteria criteria, String groupBy, String max) {
    return groupStat(criteria, groupBy, max, "max", null);
  }

  /**
   * 对搜素结果进行分组取最小值
   *
   * @param criteria 条件
   * @param groupBy 分组依据字段
   * @param min 要对比的字段
   * @return 对应字段的分组下的最小值
   */
  public static Map<String, Object> groupMin(GGSearchCriteria criteria, String groupBy, String min) {
    return groupStat(criteria, groupBy, min, "min", null);
  }

  /**
   * 对搜素结果进行分组求和
   *
   * @param criteria 条件
   * @param groupBy 分组依据字段
   * @param sum 要求和的字段
   * @return 对应字段的分组下的总和
   */
  public static Map<String, Object> groupSum(GGSearchCriteria criteria, String groupBy, String sum) {
    return groupStat(criteria, groupBy, sum, "sum", null);
  }

  /**
   * 对搜素结果进行分组取平均值
   *
   * @param criteria 条件
   * @param groupBy 分组依据字段
   * @return 统计后的结果
   */
  public static Map<String, Object> groupAvg(GGSearchCriteria criteria, String groupBy, String avg,
                                             Boolean asc) {
    return groupStat(criteria, groupBy, avg, "avg", asc);
  }

  /**
   * 对搜素结果进行分组取最大值
   *
   * @param criteria 条件
   * @param groupBy 分组依据字段
   * @param max 要对比的字段
   * @return 对应字段的分组下的最大值
   */
  public static Map<String, Object> groupMax(GGSearchCriteria criteria, String groupBy, String max,
                                             Boolean asc) {
    return groupStat(criteria, groupBy, max, "max", asc);
  }

  /**
   * 对搜素结果进行分组取最小值
   *
   * @param criteria 条件
   * @param groupBy 分组依据字段
   * @param min 要对比的字段
   * @return 对应字段的分组下的最小值
   */
  public static Map<String, Object> groupMin(GGSearchCriteria criteria, String groupBy, String min,
                                             Boolean asc) {
    return groupStat(criteria, groupBy, min, "min", asc);
  }

  /**
   * 对搜素结果进行分组求和
   *
   * @param criteria 条件
   * @param groupBy 分组依据字段
   * @param sum 要求和的字段
   * @return 对应字段的分组下的总和
   */
  public static Map<String, Object> groupSum(GGSearchCriteria criteria, String groupBy, String sum,
                                             Boolean asc) {
    return groupStat(criteria, groupBy, sum, "sum", asc);
  }

  /**
   * Shared by the groupAvg, groupMax, groupMin and groupSum overloads; func names which stats
   * value to keep.
   */
  private static Map<String, Object> groupStat(GGSearchCriteria criteria, String groupBy, String stat,
                                               String func, Boolean asc) {
    if (criteria == null) {
      throw new NullPointerException("criteria不能为空");
    }
    if (criteria.getDB() == null) {
      throw new NullPointerException("库名不能为空");
    }
    if (criteria.getTables() == null) {
      throw new NullPointerException("表名不能为空");
    }
    // Source fetching is off; only the aggregation is read.
    SearchRequestBuilder request =
        getClient().prepareSearch(criteria.getDB()).setTypes(criteria.getTables())
            .setSearchType(SearchType.DFS_QUERY_THEN_FETCH).setQuery(getQuery(criteria))
            .setFetchSource(false);
    TermsBuilder tb = AggregationBuilders.terms(groupBy).field(groupBy);
    // A stats sub-aggregation named after the measured field computes count, min, max, avg and sum
    // per bucket in one pass.
    tb.subAggregation(AggregationBuilders.stats(stat).field(stat));
    // At most 1000 buckets are returned.
    tb.size(1000);
    if (asc != null) {
      // Orders buckets by the chosen value through the path stat.func; for example, field price
      // with func max sorts by price.max.
      tb.order(Terms.Order.aggregation(stat + "." + func, asc));
    }
    request.addAggregation(tb);

    SearchResponse response = request.execute().actionGet();
    Terms t = response.getAggregations().get(groupBy);

    // For each entry
    Iterator<Terms.Bucket> itb = t.getBuckets().iterator();
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    while (itb.hasNext()) {
      Terms.Bucket singleBucket = itb.next();
      Stats s = singleBucket.getAggregations().get(stat);
      // Only the value named by func is kept per bucket; a func matching none of the branches
      // leaves the map empty.
      if ("avg".equals(func)) {
        result.put(singleBucket.getKey(), s.getAvg());
      } else if ("min".equals(func)) {
        result.put(singleBucket.getKey(), s.getMin());
      } else if ("max".equals(func)) {
        result.put(singleBucket.getKey(), s.getMax());
      } else if ("sum".equals(func)) {
        result.put(singleBucket.getKey(), s.getSum());
      } else if ("count".equals(func)) {
        result.put(singleBucket.getKey(), s.getCount());
      }
    }
    return result;
  }

  /**
   * 求匹配条件的结果平均值
   *
   * @param criteria 条件
   * @param stat 对应字段名称
   * @return 平均值
   */
  public static double avg(GGSearchCriteria criteria, String stat) {
    // A thin wrapper that names the stats value to return.
    return stat(criteria, stat, "avg");
  }

  /**
   * 求匹配条件的结果最大值
   *
   * @param criteria 条件
   * @param stat 对应字段名称
   * @return 最大值
   */
  public static double max(GGSearchCriteria criteria, String stat) {
    return stat(criteria, stat, "max");
  }

  /**
   * 求匹配条件的结果最小值
   *
   * @param criteria 条件
   * @param stat 对应字段名称
   * @return 最小值
   */
  public static double min(GGSearchCriteria criteria, String stat) {
    return stat(criteria, stat, "min");
  }

  /**
   * 求匹配条件的结果合计值
   *
   * @param criteria 条件
   * @param stat 对应字段名称
   * @return 合计值
   */
  public static double sum(GGSearchCriteria criteria, String stat) {
    return stat(criteria, stat, "sum");
  }

  /**
   * One stats aggregation over all matching documents, with no bucketing.
   */
  private static double stat(GGSearchCriteria criteria, String stat, String func) {
    if (criteria == null) {
      throw new NullPointerException("criteria不能为空");
    }
    if (criteria.getDB() == null) {
      throw new NullPointerException("库名不能为空");
    }
    if (criteria.getTables() == null) {
      throw new NullPointerException("表名不能为空");
    }
    SearchRequestBuilder request =
        getClient().prepareSearch(criteria.getDB()).setTypes(criteria.getTables())
            .setSearchType(SearchType.DFS_QUERY_THEN_FETCH).setQuery(getQuery(criteria))
            .setFetchSource(false);
    StatsBuilder sb = AggregationBuilders.stats(stat).field(stat);
    request.addAggregation(sb);

    SearchResponse response = request.execute().actionGet();
    InternalStats s = response.getAggregations().get(stat);
    // Selects the requested value; any other func returns the document count as a double.
    if ("avg".equals(func)) {
      return s.getAvg();
    } else if ("min".equals(func)) {
      return s.getMin();
    } else if ("max".equals(func)) {
      return s.getMax();
    } else if ("sum".equals(func)) {
      return s.getSum();
    }
    return s.getCount();

  }

  /**
   * There are four cases, and a blank condition counts as absent. A non-blank condition string and
   * a query builder together give a bool query requiring both. Only one of them gives that one
   * alone, with the string parsed in query_string syntax. Neither gives match_all.
   */
  static QueryBuilder getQuery(GGSearchCriteria criteria) {
    QueryBuilder stringQuery = null;
    if (StringUtils.isNotBlank(criteria.getCondition())) {
      stringQuery = QueryBuilders.queryString(criteria.getCondition());
    }
    if (stringQuery == null) {
      if (criteria.getQuery() == null) {
        return QueryBuilders.matchAllQuery();
      } else {
        return criteria.getQuery();
      }
    }
    if (criteria.getQuery() == null) {
      return stringQuery;
    }

    return QueryBuilders.boolQuery().must(stringQuery).must(criteria.getQuery());
  }

  /**
   * Same four cases as getQuery(criteria), but the condition is passed separately, so a different
   * condition string can be paired with a criteria's query builder.
   */
  static QueryBuilder getQuery(String condition, QueryBuilder queryBuilder) {
    QueryBuilder stringQuery = null;
    if (StringUtils.isNotBlank(condition)) {
      stringQuery = QueryBuilders.queryString(condition);
      if (queryBuilder == null) {
        return stringQuery;
      } else {
        return QueryBuilders.boolQuery().must(stringQuery).must(queryBuilder);
      }

    } else {
      if (queryBuilder == null) {
        return QueryBuilders.matchAllQuery();
      } else {

        return queryBuilder;
      }
    }
  }

  /**
   * A callback run on each hit's source map, after date conversion and before key renaming;
   * whatever map it returns is what gets renamed and added to the results.
   */
  public static interface GGSearchFilter {

    public Map<String, Object> filter(Map<String, Object> d);
  }
}
