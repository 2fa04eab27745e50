/*
 * Runs queries through the com.trs.client API, opening a new TRSConnection per public call to the
 * host and port in config key ggsearch.1.url, with the ggsearch.1 username and password, and
 * closing it in finally. find builds a paged select from the criteria and converts each record
 * into a GGSearchResult holding an ordered field map, optionally renamed and date-formatted, plus
 * hit points; findOne asks for a single row. count caps the record count by a limit or
 * api.result.maxSize (default 2000), and classResult maps each value of a group-by column to its
 * count. A TRSException is logged, sent as a FATAL alarm and rethrown as RuntimeException.
 */
package tallara.bottom.search;

import com.trs.client.ClassInfo;
import com.trs.client.TRSConnection;
import com.trs.client.TRSException;
import com.trs.client.TRSResultSet;

import tallara.bottom.alarm.GGAlarmChannel;
import tallara.bottom.config.GGConfigurer;
import tallara.bottom.log.GGLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 类名称：GGSearch
 * 类描述：托尔思操作
 */
public class GGSearch {

    /**
     * Passes search option 0 and no continuation to executeSelect, then sets read options with the
     * hit point type, the field list and ';', the same separator parseResultSet splits the field
     * list on.
     */
    private static TRSResultSet query(TRSConnection connection, String source, String fields, String where, String sort, String stat, String defaultCols, int hitPointType) throws TRSException {
        int iSearchOption = 0;
        boolean bContinue = false;
        TRSResultSet resultSet = connection.executeSelect(source, where, sort, stat, defaultCols, iSearchOption, hitPointType, bContinue);
        resultSet.setReadOptions(hitPointType, fields, ";");
        return resultSet;
    }

    private static GGSearchResultSet query(TRSConnection connection, String source, String fields, String where, String sort, int hitPointType, int page, int rows, int limit) throws TRSException {
        TRSResultSet resultSet = query(connection, source, fields, where, sort, "", null, hitPointType);
        if (resultSet == null) {
            return null;
        }
        if (page <= 0) {
            page = 1;
        }
        // Besides reading everything, page is forced to 1 and the page size to Integer.MAX_VALUE,
        // so the cutoff below computes offset 0.
        if (rows <= 0) {
            //查询所有数据
            page = 1;
            rows = Integer.MAX_VALUE;
        }

        // A negative limit falls back to api.result.maxSize (default 2000); a limit of 0 skips the
        // cutoff entirely.
        if (limit < 0) {
            //读取配置
            limit = GGConfigurer.getInteger("api.result.maxSize", 2000);
        }

        //按limit截断分页结果
        if (limit > 0) {
            // Offset check: with limit 2000 and rows 100, page 20 starts at 1900 and is read,
            // while page 21 starts at 2000 and yields null, which parseResultSet turns into a null
            // list.
            if ((page - 1) * rows >= limit) {
                //不在查询范围内
                return null;
            }
        }

        resultSet.setPage(page);
        //设置分页的大小
        resultSet.setPageSize(rows);
        // Buffer sizes follow the page size: rows 50 gives (128, 50), rows 500 gives (500, 500),
        // and rows 5000 or the read-all case gives (1024, 1024).
        if (rows < 100) {
            resultSet.setBufferSize(128, rows);
        } else if (rows <= 1000) {
            resultSet.setBufferSize(rows, rows);
        } else {
            resultSet.setBufferSize(1024, 1024);
        }
        // The last page keeps its start and stops at the limit: limit 2000, rows 300, page 7 reads
        // records 1800 to 1999.
        return new GGSearchResultSet(resultSet, page, rows, limit);
    }

    private static GGSearchResultSet query(TRSConnection connection, GGSearchCriteria criteria) throws TRSException {
        String condition = null;
        String sort = null;
        // Blank condition and sort become null, so empty strings never reach executeSelect from
        // find.
        if (criteria.getCondition() != null && !"".equals(criteria.getCondition())) {
            condition = criteria.getCondition();
        }
        if (criteria.getSort() != null && !"".equals(criteria.getSort())) {
            sort = criteria.getSort();
        }
        return query(connection, criteria.getSource(), criteria.getFields(), condition, sort, criteria.getHitPointType().get(), criteria.getPage(), criteria.getRows(), criteria.getLimit());
    }

    /**
     * Counts with only the id field read and no paging or cap; the public count methods apply the
     * cap.
     */
    private static long count(String source, String where, int hitPointType) {
        //读取连接地址
        String url = GGConfigurer.get("ggsearch.1.url");
        if (StringUtils.isBlank(url)) {
            throw new NullPointerException("Can not find any ggsearch connection...");
        }

        long count = 0;

        TRSConnection connection = null;
        TRSResultSet resultSet = null;
        try {
            connection = new TRSConnection();
            // url must be host:port; without a ':' the split yields one element and [1] throws
            // ArrayIndexOutOfBoundsException, which the TRSException handler does not catch.
            connection.connect(url.split(":")[0], url.split(":")[1], GGConfigurer.get("ggsearch.1.username"), GGConfigurer.get("ggsearch.1.password"), "T10");
            resultSet = query(connection, source, "id", where, null, "", null, hitPointType);
            count = resultSet.getRecordCount();
            // The result set is closed only on success; finally still closes the connection when
            // the query throws.
            resultSet.close();
        } catch (TRSException e) {
            GGLogger.error(e, "托尔思异常");
            GGAlarmChannel.sendBottomAlarm(GGAlarmChannel.AlarmLevel.FATAL, "托尔思（" + url + "）异常");
            throw new RuntimeException("GGSearch异常（" + url + "）...");
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return count;
    }

    /**
     * Example: with {T1 -> name}, T1 becomes name, while T2, or T1 mapped to a blank string, stays
     * as given; a null map keeps every name.
     */
    private static String getRealFieldName(String field, Map<String, String> customizedFields) {
        if (customizedFields == null) {
            return field;
        }
        String customizedField = customizedFields.get(field);
        if (StringUtils.isBlank(customizedField)) {
            return field;
        }
        return customizedField;
    }

    private static List<GGSearchResult> parseResultSet(GGSearchCriteria criteria, GGSearchResultSet rs, Map<String, String> customizedFields, String format) {
        // Stays null until the first record, so a null rs or an empty result returns null rather
        // than an empty list.
        List<GGSearchResult> result = null;
        String fields = criteria.getFields();
        SimpleDateFormat sdf = null;
        // A new formatter is made per call, falling back to yyyy-MM-dd when format is null or
        // empty.
        if (format != null && !"".equals(format)) {
            sdf = new SimpleDateFormat(format);
        } else {
            sdf = new SimpleDateFormat("yyyy-MM-dd");
        }
        if (rs != null) {
            while (rs.hasNext()) {
                rs.next();
                if (result == null) {
                    result = new ArrayList<GGSearchResult>();
                }
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                // An empty field list reads every column by index; otherwise only the listed names
                // are read, so "a;;b" reads a and b and skips the blank entry.
                if ("".equals(fields)) {
                    for (int j = 0; j < rs.getColumnCount(); j++) {
                        //列类型64按日期格式化
                        if (rs.getColumnType(j) == 64) {
                            // Keys keep column order in the LinkedHashMap; two columns renamed to
                            // the same key leave only the later value.
                            map.put(getRealFieldName(rs.getColumnName(j), customizedFields), sdf.format(rs.getDate(j)));
                        } else {
                            map.put(getRealFieldName(rs.getColumnName(j), customizedFields), rs.getString(j));
                        }
                    }
                } else {
                    String[] fs = fields.split(";");
                    for (String f : fs) {
                        if (!"".equals(f.trim())) {
                            if (rs.getColumnType(f) == 64) {
                                map.put(getRealFieldName(f, customizedFields), sdf.format(rs.getDate(f)));
                            } else {
                                map.put(getRealFieldName(f, customizedFields), rs.getString(f));
                            }
                        }
                    }
                }
                GGSearchResult sr = new GGSearchResult(map);
                // The set is used directly, so it must not be null; each listed field's hit points
                // are read for the current record.
                Set<String> hitPointFields = criteria.getHitPointFields();
                if (!hitPointFields.isEmpty()) {
                    for (String hitPointField : hitPointFields) {
                        sr.addHitPoints(hitPointField, rs.getHitPoints(hitPointField));
                    }
                }

                result.add(sr);
            }
            rs.close();
        }
        return result;
    }

    /**
     * Each call opens a connection, reads all records and closes the connection in finally.
     */
    public static List<GGSearchResult> find(GGSearchCriteria criteria, Map<String, String> customizedFields, String format) {
        //读取连接地址
        String url = GGConfigurer.get("ggsearch.1.url");
        if (StringUtils.isBlank(url)) {
            throw new NullPointerException("Can not find any ggsearch connection...");
        }

        List<GGSearchResult> result = null;
        TRSConnection connection = null;
        try {
            connection = new TRSConnection();
            connection.connect(url.split(":")[0], url.split(":")[1], GGConfigurer.get("ggsearch.1.username"), GGConfigurer.get("ggsearch.1.password"), "T10");
            GGSearchResultSet rs = query(connection, criteria);
            // Parsing runs inside the try, so every record is read before finally closes the
            // connection.
            result = parseResultSet(criteria, rs, customizedFields, format);
        } catch (TRSException e) {
            GGLogger.error(e, "托尔思异常");
            GGAlarmChannel.sendBottomAlarm(GGAlarmChannel.AlarmLevel.FATAL, "托尔思（" + url + "）异常");
            // Only TRSException is logged and alarmed; the rethrown exception carries the url but
            // not e as its cause.
            throw new RuntimeException("GGSearch异常（" + url + "）...");
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return result;
    }

    /**
     * @param customizedFields 对字段名进行转换，例如T1="name"->"NAME"
     * @param format       对时间字段format，eg. yyyy-MM-dd
     */
    public static GGSearchResult findOne(GGSearchCriteria criteria, Map<String, String> customizedFields, String format) {
        // Page 1 starts at offset 0, which never reaches a positive limit, so null comes back only
        // when nothing matches.
        criteria = criteria.page(1).rows(1);
        List<GGSearchResult> list = find(criteria, customizedFields, format);
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * 直接查询索引,会转义时间字段
     */
    public static GGSearchResult findOne(GGSearchCriteria criteria) {
        return findOne(criteria, null, null);
    }

    public static GGSearchResult findOne(GGSearchCriteria criteria, Map<String, String> customizedFields) {
        return findOne(criteria, customizedFields, null);
    }

    public static GGSearchResult findOne(GGSearchCriteria criteria, String format) {
        return findOne(criteria, null, format);
    }

    /**
     * These overloads pass null for the map, which keeps raw names, or for the format, which gives
     * yyyy-MM-dd dates.
     */
    public static List<GGSearchResult> find(GGSearchCriteria criteria) {
        return find(criteria, null, null);
    }

    public static List<GGSearchResult> find(GGSearchCriteria criteria, Map<String, String> customizedFields) {
        return find(criteria, customizedFields, null);
    }

    public static List<GGSearchResult> find(GGSearchCriteria criteria, String format) {
        return find(criteria, null, format);
    }

    /**
     * 查询数据量，结果超过配置的最大条数（默认2000）时返回最大条数
     */
    public static long count(GGSearchCriteria criteria) {
        // Example: 3500 matches with the default setting gives 2000, while 150 matches gives 150.
        long count = count(criteria.getSource(), criteria.getCondition(), criteria.getHitPointType().get());
        //如果满了最大返回最大值
        int maxCount = GGConfigurer.getInteger("api.result.maxSize", 2000);
        if (count > maxCount) {
            count = maxCount;
        }
        return count;
    }

    /**
     * 查询数据量，limit=0时返回真实值，否则按照最大返回条数限制，默认2000
     */
    public static long count(GGSearchCriteria criteria, int limit) {
        // Example with 3500 matches: limit 0 gives 3500, limit -1 gives the configured cap (2000
        // by default), and limit 500 gives 500.
        long count = count(criteria.getSource(), criteria.getCondition(), criteria.getHitPointType().get());
        //limit=0返回真实值
        if (limit == 0) {
            return count;
        }
        //limit小于0时读配置
        if (limit < 0) {
            limit = GGConfigurer.getInteger("api.result.maxSize", 2000);
        }
        //如果满了最大返回最大值
        if (count > limit) {
            count = limit;
        }
        return count;
    }

    /**
     * 对分组列进行统计
     *
     * @return Map<[列里的值]，[数量]>
     */
    public static Map<String, Integer> classResult(GGSearchCriteria criteria) {
        // A blank groupBy is rejected before any connection opens.
        if (StringUtils.isBlank(criteria.getGroupBy())) {
            throw new RuntimeException("分组列不能为空");
        }
        return classResult(criteria.getSource(), criteria.getCondition(), criteria.getGroupBy());
    }

    private static Map<String, Integer> classResult(String source, String where, String field) {
        //读取连接地址
        String url = GGConfigurer.get("ggsearch.1.url");
        if (StringUtils.isBlank(url)) {
            throw new NullPointerException("Can not find any ggsearch connection...");
        }

        TRSConnection connection = null;
        TRSResultSet resultSet = null;
        Map<String, Integer> result = new HashMap<String, Integer>();
        try {
            connection = new TRSConnection();
            connection.connect(url.split(":")[0], url.split(":")[1], GGConfigurer.get("ggsearch.1.username"), GGConfigurer.get("ggsearch.1.password"), "T10");
            resultSet = connection.executeSelect(source, where, false);
            // The returned number bounds the loop; each ClassInfo gives a column value and its
            // iValidNum count.
            int classNum = resultSet.classResult(field, "", 0, "", false, false);
            for (int i = 0; i < classNum; i++) {
                ClassInfo classInfo = resultSet.getClassInfo(i);
                // The HashMap keeps no value order, and a repeated strValue keeps the last count.
                result.put(classInfo.strValue, classInfo.iValidNum);
            }
            resultSet.close();
        } catch (TRSException e) {
            GGLogger.error(e, "托尔思异常");
            GGAlarmChannel.sendBottomAlarm(GGAlarmChannel.AlarmLevel.FATAL, "托尔思（" + url + "）异常");
            throw new RuntimeException("GGSearch异常（" + url + "）...");
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return result;
    }
}
