package tallara.bottom.search2;

import com.google.common.base.Objects;

import tallara.bottom.util.GGDateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * 查询条件拼装类
 * <br/>说明：
 * <li>1.查询条件之间的逻辑关系默认为“与”
 * <li>2.查询条件中的字段值默认为AND连接
 */
public class GGSearchCriteria {

	/** 查询字段 */
	private List<String> fields = new ArrayList<String>();
	/** 条件表达式 */
	private StringBuffer condition = new StringBuffer("");
	/** 排序 */
	private List<SortBuilder> sort = new ArrayList<SortBuilder>();
	/** 排序字段字符形式 */
	private String sortStr = "";
	/** 分页：当前页 */
	private int page = 1;
	/** 分页：每页行数 */
	private int rows = 20;
	/** 分页：从第几行开始 */
	private int from = 0;
	/** 分页：查询多少行数据 */
	private int limit = 0;
	private String db;
	private String[] tables;
	/** 查询条件 */
	private QueryBuilder query = null;

	/**
	 * This constructor leaves db and tables null.
	 */
	public GGSearchCriteria() {
	}

	/**
	 * A null db throws at once. With no tables given, the db name doubles as the only table.
	 */
	public GGSearchCriteria(String db, String... tables) {
		if (db == null) {
			throw new NullPointerException("db不能为空");
		}
		this.db = db;
		if (tables == null || tables.length == 0) {
			this.tables = new String[] { db };
		} else {
			this.tables = tables;
		}
	}

	/**
	 * 查询字段
	 * @param field 字段
	 * @return 当前实例
	 */
	public GGSearchCriteria addField(String field) {
		if (StringUtils.isNotBlank(field)) {
			fields.add(field);
		}
		return this;
	}

	/**
	 * 查询字段
	 *
	 * @param field
	 *            字段
	 * @return 当前实例
	 */
	public GGSearchCriteria addField(Collection<String> field) {
		if (field != null && !field.isEmpty()) {
			fields.addAll(field);
		}
		return this;
	}

	/**
	 * 与
	 * 
	 * @param cond
	 *            查询条件
	 * @return 当前实例
	 */
	public GGSearchCriteria and(GGSearchCriteria cond) {
		// getCondition() already returns a parenthesized string, so the first merge adds no extra
		// wrapper. Later merges are wrapped again and joined with AND.
		if (cond != null && !StringUtils.isBlank(cond.getCondition())) {
			if (condition.length() == 0) {
				condition.append(cond.getCondition());
			} else {
				condition.append(" AND (");
				condition.append(cond.getCondition());
				condition.append(")");
			}
		}
		return this;
	}

	/**
	 * 等于匹配
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria eq(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			// These builders add " AND " only when something is already present. The other
			// builders always prefix and rely on getCondition() to strip a leading connector. Both
			// styles give the same final string.
			if (StringUtils.isNotBlank(condition.toString())) {
				condition.append(" AND ");
			}
			condition.append(name);
			condition.append(":\"");
			condition.append(escapePhrase(value));
			condition.append("\"");
		}
		return this;
	}

	/**
	 * 正则匹配
	 *
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria regex(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			if (StringUtils.isNotBlank(condition.toString())) {
				condition.append(" AND ");
			}
			condition.append(name);
			condition.append(":");
			// The value is appended without escaping or quoting, so the caller supplies query
			// syntax such as a /regex/ form.
			condition.append(value);
			condition.append("");
		}
		return this;
	}

	/**
	 * 不分词的等于匹配
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria eqRaw(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			if (StringUtils.isNotBlank(condition.toString())) {
				condition.append(" AND ");
			}
			condition.append(name);
			condition.append(".raw:\"");
			condition.append(escapePhrase(value));
			condition.append("\"");
		}
		return this;
	}

	/**
	 * 模糊匹配 注：模糊匹配的执行效率会比较低，如果确实需要做模糊查询，请至少输入2个字符并明确指定一个搜索的字段范围
	 * 
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria like(String name, String value) {

		return like(name, value, false);
	}

	/**
	 * 模糊匹配
	 * 注：模糊匹配的执行效率会比较低，如果确实需要做模糊查询，请至少输入2个字符并明确指定一个搜索的字段范围
	 * @param name 属性名称
	 * @param value 属性值
	 * @param withPinYin withPinYin 是否在拼音建立索引
	 * @return 当前实例
	 */
	public GGSearchCriteria like(String name, String value, boolean withPinYin) {
		// A blank name or blank value adds nothing. The keyword is kept unescaped for the Chinese
		// check and the length check, while the escaped form goes into the query.
		if (StringUtils.isBlank(name) || StringUtils.isBlank(value)) {
			return this;
		}
		String keyword = value;
		value = escapePhrase(value);
		// 非中文关键字
		if (withPinYin && !containChinese(keyword)) {
			// Length is counted on the raw keyword in UTF-16 chars. For "ab" (length 2), the
			// name_only subfield gets boost 1.5 and name_none gets 0.8. For "abc" and longer, the
			// two boosts are swapped.
			if (keyword.length() < 3) {
				// 查询字符数小于3,精确匹配加大权重

				condition.append(" AND (");
				condition.append(name);
				condition.append(".");
				condition.append(name);
				condition.append("_only:\"");
				condition.append(value);
				condition.append("\"^1.5");
				condition.append(" OR ");
				condition.append(name);
				condition.append(".");
				condition.append(name);
				condition.append("_none:\"");
				condition.append(value);
				condition.append("\"^0.8");
				condition.append(")");
			} else {

				condition.append(" AND (");
				condition.append(name);
				condition.append(".");
				condition.append(name);
				condition.append("_only:\"");
				condition.append(value);
				condition.append("\"^0.8");
				condition.append(" OR ");
				condition.append(name);
				condition.append(".");
				condition.append(name);
				condition.append("_none:\"");
				condition.append(value);
				condition.append("\"^1.5");
				condition.append(")");
			}
		} else {
			condition.append(" AND ");
			condition.append(name);
			condition.append(":\"");
			condition.append(value);
			condition.append("\"");
		}

		return this;
	}

	/**
	 * 模糊失配 注：模糊失配的执行效率会比较低，如果确实需要做模糊失配，请明确指定一个搜索的字段范围
	 * 
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria notLike(String name, String value) {
		if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
			condition.append(" AND NOT ");
			condition.append(name);
			condition.append(":*");
			condition.append(escapeTerm(value));
			condition.append("*");
		}
		return this;
	}

	/**
	 * 模糊匹配 注：模糊匹配的执行效率会比较低，如果确实需要做模糊查询，请明确指定一个搜索的字段范围
	 * 
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @param priority
	 *            权重
	 * @return 当前实例
	 */
	public GGSearchCriteria like(String name, String value, int priority) {
		if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
			condition.append(" AND ");
			condition.append(name);
			condition.append(":*");
			condition.append(escapeTerm(value));
			condition.append("*");
			condition.append("^");
			condition.append(priority);
		}
		return this;
	}

	/**
	 * 模糊匹配(不分词)
	 * 
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria likeRaw(String name, String value) {
		return likeRaw(name, value, false);
	}

	/**
	 * 模糊匹配(不分词)
	 * @param name 属性名称
	 * @param value 属性值
	 * @param withPinYin withPinYin 是否支持拼音索引
	 * @return 当前实例
	 */
	public GGSearchCriteria likeRaw(String name, String value, boolean withPinYin) {
		return likeRaw("AND", name, value, withPinYin);
	}

	/**
	 * Shared body for AND and OR likeRaw. The type is inserted verbatim as the connector, so
	 * callers pass only "AND" or "OR".
	 */
	private GGSearchCriteria likeRaw(String type, String name, String value, boolean withPinYin) {
		if (StringUtils.isBlank(name) || StringUtils.isBlank(value)) {
			return this;
		}
		String keyword = value;
		value = escapePhrase(value);

		// 非中文关键字
		if (withPinYin && !containChinese(keyword)) {
			if (keyword.length() < 3) {
				// 查询字符数小于3,精确匹配加大权重

				condition.append(" ");
				condition.append(type);
				condition.append(" (");
				condition.append(name);
				condition.append(".");
				condition.append(name);
				condition.append("_only:\"");
				condition.append(value);
				condition.append("\"^1.5");
				condition.append(" OR ");
				condition.append(name);
				condition.append(".");
				condition.append(name);
				condition.append("_none:\"");
				condition.append(value);
				condition.append("\"^0.8");
				condition.append(" OR ");
				condition.append(name);
				condition.append(":\"");
				condition.append(value);
				condition.append("\"^0.4 ");
				condition.append(")");
			} else {

				condition.append(" ");
				condition.append(type);
				condition.append(" (");
				condition.append(name);
				condition.append(".");
				condition.append(name);
				condition.append("_only:\"");
				condition.append(value);
				condition.append("\"^0.8");
				condition.append(" OR ");
				condition.append(name);
				condition.append(".");
				condition.append(name);
				condition.append("_none:\"");
				condition.append(value);
				condition.append("\"^1.5");
				condition.append(" OR ");
				condition.append(name);
				condition.append(":\"");
				condition.append(value);
				condition.append("\"^0.4 ");

				condition.append(")");
			}
		} else {
			// Without pinyin, the exact .raw phrase scores highest (1.5), then the analysed phrase
			// (0.8), then a contains-wildcard on .raw (0.5). The wildcard uses escapeTerm on the
			// raw keyword, not the phrase-escaped value.
			condition.append(" ");
			condition.append(type);
			condition.append(" (");
			condition.append(name);
			condition.append(":\"");
			condition.append(value);
			condition.append("\"^0.8");
			condition.append(" OR ");
			condition.append(name);
			condition.append(".raw:\"");
			condition.append(value);
			condition.append("\"^1.5");
			condition.append(" OR ");
			condition.append(name);
			condition.append(".raw:*");
			condition.append(escapeTerm(keyword));
			condition.append("*^0.5");
			condition.append(")");
		}
		return this;
	}

	// 转义短语中的引号和反斜杠
	private static String escapePhrase(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are escaped before quotes. The reverse order would double the backslash
		// added in front of each quote. Example: a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// 转义查询语法中的特殊字符
	private static String escapeTerm(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Any query-syntax character or whitespace gets a backslash, so the value stays a
			// single term inside the *...* wildcard. Example: "a b" becomes "a\ b".
			if ("+-=&|><!(){}[]^\"~*?:\\/".indexOf(c) >= 0 || Character.isWhitespace(c)) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	// 判断一个字符串是不是包含中文
	private static boolean containChinese(String keyword) {
		// Matches the CJK Unified Ideographs range U+4E00 to U+9FA5. Chinese punctuation and other
		// scripts do not count. The pattern is compiled on every call.
		Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher m = p.matcher(keyword);
		if (m.find()) {
			return true;
		}
		return false;
	}

	/**
	 * 模糊失配(不分词) 注：模糊失配的执行效率会比较低，如果确实需要做模糊失配，请明确指定一个搜索的字段范围
	 * 
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria notLikeRaw(String name, String value) {
		if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
			condition.append(" AND NOT ");
			condition.append(name);
			condition.append(".raw:*");
			condition.append(escapeTerm(value));
			condition.append("*");
		}
		return this;
	}

	/**
	 * 模糊匹配(不分词) 注：模糊匹配的执行效率会比较低，如果确实需要做模糊查询，请明确指定一个搜索的字段范围
	 * 
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @param priority
	 *            权重
	 * @return 当前实例
	 */
	public GGSearchCriteria likeRaw(String name, String value, int priority) {
		if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
			condition.append(" AND ");
			condition.append(name);
			condition.append(".raw:*");
			condition.append(escapeTerm(value));
			condition.append("*");
			condition.append("^");
			condition.append(priority);
		}
		return this;
	}

	/**
	 * 不等于
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria neq(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" AND NOT ");
			condition.append(name);
			condition.append(":\"");
			condition.append(escapePhrase(value));
			condition.append("\"");
		}
		return this;
	}

	/**
	 * 不等于(不分词)
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria neqRaw(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" AND NOT ");
			condition.append(name);
			condition.append(".raw:\"");
			condition.append(escapePhrase(value));
			condition.append("\"");
		}
		return this;
	}

	/**
	 * 等于匹配
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria eq(String name, Number value) {
		if (value != null && StringUtils.isNotBlank(name)) {
			if (StringUtils.isNotBlank(condition.toString())) {
				condition.append(" AND ");
			}
			condition.append(name);
			condition.append(":");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 不等于
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria neq(String name, Number value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" AND NOT ");
			condition.append(name);
			condition.append(":");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 集合查询
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria in(String name, List<String> value) {
		// Values are space-separated phrases inside parentheses, e.g. tag:("a" "b" ). Each value
		// is phrase-escaped.
		if (value != null && !value.isEmpty()) {

			if (StringUtils.isNotBlank(name)) {
				condition.append(" AND ");
				condition.append(name);
				condition.append(":(");
				for (String v : value) {
					condition.append("\"");
					condition.append(escapePhrase(v));
					condition.append("\" ");
				}
				condition.append(")");
			}
		}
		return this;
	}

	/**
	 * 集合查询
	 *
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria in(String name, String... value) {
		// A null or empty array is skipped, as the List overloads skip empty input.
		if (value == null || value.length == 0) {
			return this;
		}
		if (StringUtils.isNotBlank(name)) {
			condition.append(" AND ");
			condition.append(name);
			condition.append(":(");
			for (String v : value) {
				condition.append("\"");
				condition.append(escapePhrase(v));
				condition.append("\" ");
			}
			condition.append(")");
		}
		return this;
	}

	/**
	 * 集合查询(不分词)
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria inRaw(String name, List<String> value) {
		if (value != null && !value.isEmpty()) {

			if (StringUtils.isNotBlank(name)) {
				condition.append(" AND ");
				condition.append(name);
				condition.append(".raw:(");
				for (String v : value) {
					condition.append("\"");
					condition.append(escapePhrase(v));
					condition.append("\" ");
				}
				condition.append(")");
			}
		}
		return this;
	}

	/**
	 * 集合查询(不分词)
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria inRaw(String name, String... value) {
		if (value == null || value.length == 0) {
			return this;
		}
		if (StringUtils.isNotBlank(name)) {
			condition.append(" AND ");
			condition.append(name);
			condition.append(".raw:(");
			for (String v : value) {
				condition.append("\"");
				condition.append(escapePhrase(v));
				condition.append("\" ");
			}
			condition.append(")");
		}
		return this;
	}

	/**
	 * 集合查询
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria in(String name, Number... value) {
		if (value == null || value.length == 0) {
			return this;
		}
		// Only the numeric in() caps the list at 1024 values and throws RuntimeException past
		// that. The other in/notIn variants have no cap.
		if (value.length > 1024) {
			throw new RuntimeException("in查询个数太多");
		}
		if (StringUtils.isNotBlank(name)) {
			condition.append(" AND ");
			condition.append(name);
			condition.append(":(");
			for (Number v : value) {
				condition.append(v);
				condition.append(" ");
			}
			condition.append(")");
		}
		return this;
	}

	/**
	 * 取反集合查询
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria notIn(String name, List<String> value) {
		if (value != null && !value.isEmpty()) {

			if (StringUtils.isNotBlank(name)) {
				condition.append(" AND NOT ");
				condition.append(name);
				condition.append(":(");
				for (String v : value) {
					condition.append("\"");
					condition.append(escapePhrase(v));
					condition.append("\" ");
				}
				condition.append(")");
			}
		}
		return this;
	}

	/**
	 * 取反集合查询
	 *
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria notIn(String name, String... value) {
		if (value == null || value.length == 0) {
			return this;
		}
		if (StringUtils.isNotBlank(name)) {
			condition.append(" AND NOT ");
			condition.append(name);
			condition.append(":(");
			for (String v : value) {
				condition.append("\"");
				condition.append(escapePhrase(v));
				condition.append("\" ");
			}
			condition.append(")");
		}
		return this;
	}

	/**
	 * 取反集合查询(不分词)
	 *
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria notInRaw(String name, List<String> value) {
		if (value != null && !value.isEmpty()) {

			if (StringUtils.isNotBlank(name)) {
				condition.append(" AND NOT ");
				condition.append(name);
				condition.append(".raw:(");
				for (String v : value) {
					condition.append("\"");
					condition.append(escapePhrase(v));
					condition.append("\" ");
				}
				condition.append(")");
			}
		}
		return this;
	}

	/**
	 * 取反集合查询(不分词)
	 *
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria notInRaw(String name, String... value) {
		if (value == null || value.length == 0) {
			return this;
		}
		if (StringUtils.isNotBlank(name)) {
			condition.append(" AND NOT ");
			condition.append(name);
			condition.append(".raw:(");
			for (String v : value) {
				condition.append("\"");
				condition.append(escapePhrase(v));
				condition.append("\" ");
			}
			condition.append(")");
		}
		return this;
	}

	/**
	 * 取反集合查询
	 *
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria notIn(String name, Number... value) {
		if (value == null || value.length == 0) {
			return this;
		}
		if (StringUtils.isNotBlank(name)) {
			condition.append(" AND NOT ");
			condition.append(name);
			condition.append(":(");
			for (Number v : value) {
				condition.append(v);
				condition.append(" ");
			}
			condition.append(")");
		}
		return this;
	}

	/**
	 * 小于
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria lt(String name, Number value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" AND ");
			condition.append(name);
			condition.append(":<");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 小于等于
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria lte(String name, Number value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" AND ");
			condition.append(name);
			condition.append(":<=");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 大于
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria gt(String name, Number value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" AND ");
			condition.append(name);
			condition.append(":>");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 大于等于
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria gte(String name, Number value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" AND ");
			condition.append(name);
			condition.append(":>=");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 区间查询
	 * @param name 字段名称
	 * @param from 区间开始
	 * @param includeFrom 是否包含开始
	 * @param to 区间结束
	 * @param includeTo 是否包含结束
	 * @return 当前实例
	 */
	public GGSearchCriteria between(String name, String from, boolean includeFrom, String to, boolean includeTo) {
		// At least one bound must be non-blank. A blank side becomes *, giving an open range such
		// as price:[10 TO *]. Bounds are appended unescaped.
		if (StringUtils.isBlank(name) || (StringUtils.isBlank(from) && StringUtils.isBlank(to))) {
			return this;
		}
		condition.append(" AND ");
		condition.append(name);
		condition.append(":");
		if (includeFrom) {
			condition.append("[");
		} else {
			condition.append("{");
		}
		if (StringUtils.isBlank(from)) {
			condition.append("*");
		} else {
			condition.append(from);
		}

		condition.append(" TO ");

		if (StringUtils.isBlank(to)) {
			condition.append("*");
		} else {
			condition.append(to);
		}
		if (includeTo) {
			condition.append("]");
		} else {
			condition.append("}");
		}
		return this;
	}

	/**
	 * 等于
	 * @param name 字段名称
	 * @param value 字段值
	 * @return 当前实例
	 */
	public GGSearchCriteria eq(String name, Date value) {
		// A date equality becomes the closed range [d TO d] on the UTC form.
		return between(name, value, true, value, true);
	}

	/**
	 * 小于
	 * @param name 字段名称
	 * @param value 字段值
	 * @return 当前实例
	 */
	public GGSearchCriteria lt(String name, Date value) {
		return between(name, null, true, value, false);
	}

	/**
	 * 小于等于
	 * @param name 字段名称
	 * @param value 字段值
	 * @return 当前实例
	 */
	public GGSearchCriteria lte(String name, Date value) {
		return between(name, null, true, value, true);
	}

	/**
	 * 大于
	 * @param name 字段名称
	 * @param value 字段值
	 * @return 当前实例
	 */
	public GGSearchCriteria gt(String name, Date value) {
		// The upper side is null, so it becomes * and includeTo only picks the closing bracket.
		return between(name, value, false, null, true);
	}

	/**
	 * 大于等于
	 * @param name 字段名称
	 * @param value 字段值
	 * @return 当前实例
	 */
	public GGSearchCriteria gte(String name, Date value) {
		return between(name, value, true, null, true);
	}

	/**
	 * 区间查询
	 * @param name 字段名称
	 * @param from 区间开始
	 * @param includeFrom 是否包含开始
	 * @param to 区间结束
	 * @param includeTo 是否包含结束
	 * @return 当前实例
	 */
	public GGSearchCriteria between(String name, Date from, boolean includeFrom, Date to, boolean includeTo) {
		// Dates are written through GGDateUtil.toUTC. Passing null for both bounds adds nothing.
		if (StringUtils.isBlank(name) || (from == null && to == null)) {
			return this;
		}
		condition.append(" AND ");
		condition.append(name);
		condition.append(":");
		if (includeFrom) {
			condition.append("[");
		} else {
			condition.append("{");
		}
		if (from == null) {
			condition.append("*");
		} else {
			condition.append(GGDateUtil.toUTC(from));
		}

		condition.append(" TO ");

		if (to == null) {
			condition.append("*");
		} else {
			condition.append(GGDateUtil.toUTC(to));
		}
		if (includeTo) {
			condition.append("]");
		} else {
			condition.append("}");
		}
		return this;
	}

	/**
	 * 字段为空
	 * 说明：字段为空不但包括该字段值为null的情况，也包括没有该字段的情况
	 * @param name 字段名称
	 * @return 当前实例
	 */
	public GGSearchCriteria isNull(String name) {
		if (StringUtils.isNotBlank(name)) {
			// _missing_ also matches documents that lack the field entirely, as the Javadoc above
			// states.
			condition.append(" AND _missing_:");
			condition.append(name);
		}
		return this;
	}

	/**
	 * 字段不为空
	 * 说明：该字段必须存在，且不能为null
	 * @param name 字段名称
	 * @return 当前实例
	 */
	public GGSearchCriteria isNotNull(String name) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" AND _exists_:");
			condition.append(name);
		}
		return this;
	}

	/**
	 * 或
	 * 
	 * @param cond
	 *            查询条件
	 * @return 当前实例
	 */
	public GGSearchCriteria or(GGSearchCriteria cond) {
		// Unlike and(), the merged condition is appended without an extra wrapper. Because
		// getCondition() parenthesizes it, the OR still joins the whole sub-criteria as one group.
		if (cond != null && !StringUtils.isBlank(cond.getCondition())) {
			if (condition.length() == 0) {
				condition.append(cond.getCondition());
			} else {
				condition.append(" OR ");
				condition.append(cond.getCondition());
			}
		}
		return this;
	}

	/**
	 * 或匹配
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria orIn(String name, Set<String> value) {
		// Takes a Set, so duplicates never reach the query; iteration order follows the Set
		// implementation.
		if (value != null && !value.isEmpty()) {

			if (StringUtils.isNotBlank(name)) {
				condition.append(" OR ");
				condition.append(name);
				condition.append(":(");
				for (String v : value) {
					condition.append("\"");
					condition.append(escapePhrase(v));
					condition.append("\" ");
				}
				condition.append(")");
			}
		}
		return this;
	}

	/**
	 * 或失配
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria orNotIn(String name, Set<String> value) {
		if (value != null && !value.isEmpty()) {

			if (StringUtils.isNotBlank(name)) {
				condition.append(" OR (NOT ");
				condition.append(name);
				condition.append(":(");
				for (String v : value) {
					condition.append("\"");
					condition.append(escapePhrase(v));
					condition.append("\" ");
				}
				condition.append("))");
			}
		}
		return this;
	}

	/**
	 * 或匹配
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria orEq(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" OR ");
			condition.append(name);
			condition.append(":\"");
			condition.append(escapePhrase(value));
			condition.append("\"");
		}
		return this;
	}

	/**
	 * 或匹配(不分词)
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria orEqRaw(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" OR ");
			condition.append(name);
			condition.append(".raw:\"");
			condition.append(escapePhrase(value));
			condition.append("\"");
		}
		return this;
	}

	/**
	 * 或失配
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria orNeq(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" OR (NOT ");
			condition.append(name);
			condition.append(":\"");
			condition.append(escapePhrase(value));
			condition.append("\"");
			condition.append(")");
		}
		return this;
	}

	/**
	 * 或失配(不分词)
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria orNeqRaw(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" OR (NOT ");
			condition.append(name);
			condition.append(".raw:\"");
			condition.append(escapePhrase(value));
			condition.append("\"");
			condition.append(")");
		}
		return this;
	}

	/**
	 * 模糊匹配 注：模糊匹配的执行效率会比较低，如果确实需要做模糊查询，请在输入字符串的最后添加一个*作为通配符
	 * 
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria orLike(String name, String value) {
		// The value is appended raw, so wildcards like a trailing * reach the query as written.
		if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
			condition.append(" OR ");
			condition.append(name);
			condition.append(":");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 或模糊失配 注：模糊失配的执行效率会比较低，如果确实需要做模糊失配，请在输入字符串的最后添加一个*作为通配符
	 * 
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria orNotLike(String name, String value) {
		if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
			condition.append(" OR (NOT ");
			condition.append(name);
			condition.append(":");
			condition.append(value);
			condition.append(")");
		}
		return this;
	}

	/**
	 * 模糊匹配(不分词)
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria orLikeRaw(String name, String value) {
		// 默认不支持拼音检索
		return orLikeRaw(name, value, false);
	}

	/**
	 * 模糊匹配(不分词)
	 * @param name 属性名称
	 * @param value 属性值
	 * @param withPinYin 是否支持拼音索引
	 * @return 当前实例
	 */
	public GGSearchCriteria orLikeRaw(String name, String value, boolean withPinYin) {
		return likeRaw("OR", name, value, withPinYin);
	}

	/**
	 * 模糊匹配
	 *
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @param priority
	 *            权重
	 * @return 当前实例
	 */
	public GGSearchCriteria orLike(String name, String value, int priority) {
		if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
			condition.append(" OR ");
			condition.append(name);
			condition.append(":");
			condition.append(value);
			condition.append("^");
			condition.append(priority);
		}
		return this;
	}

	/**
	 * 正则匹配
	 *
	 * @param name
	 *            属性名称
	 * @param value
	 *            属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria orRegex(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			if (StringUtils.isNotBlank(condition.toString())) {
				condition.append(" OR ");
			}
			condition.append(name);
			condition.append(":");
			condition.append(value);
			condition.append("");
		}
		return this;
	}

	/**
	 * 或等于匹配
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria orEq(String name, Number value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" OR ");
			condition.append(name);
			condition.append(":");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 或不等于
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria orNeq(String name, Number value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" OR (NOT ");
			condition.append(name);
			condition.append(":");
			condition.append(value);
			condition.append(")");
		}
		return this;
	}

	/**
	 * 或小于
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria orLt(String name, Number value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" OR ");
			condition.append(name);
			condition.append(":<");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 或小于等于
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria orLte(String name, Number value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" OR ");
			condition.append(name);
			condition.append(":<=");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 或大于
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria orGt(String name, Number value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" OR ");
			condition.append(name);
			condition.append(":>");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 或大于等于
	 * @param name 属性名称
	 * @param value 属性值
	 * @return 当前实例
	 */
	public GGSearchCriteria orGte(String name, Number value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" OR ");
			condition.append(name);
			condition.append(":>=");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 或区间查询
	 * @param name 字段名称
	 * @param from 区间开始
	 * @param includeFrom 是否包含开始
	 * @param to 区间结束
	 * @param includeTo 是否包含结束
	 * @return 当前实例
	 */
	public GGSearchCriteria orBetween(String name, String from, boolean includeFrom, String to, boolean includeTo) {
		if (StringUtils.isBlank(name) || (StringUtils.isBlank(from) && StringUtils.isBlank(to))) {
			return this;
		}
		condition.append(" OR ");
		condition.append(name);
		condition.append(":");
		if (includeFrom) {
			condition.append("[");
		} else {
			condition.append("{");
		}
		if (StringUtils.isBlank(from)) {
			condition.append("*");
		} else {
			condition.append(from);
		}

		condition.append(" TO ");

		if (StringUtils.isBlank(to)) {
			condition.append("*");
		} else {
			condition.append(to);
		}
		if (includeTo) {
			condition.append("]");
		} else {
			condition.append("}");
		}
		return this;
	}

	/**
	 * 或区间查询
	 * @param name 字段名称
	 * @param from 区间开始
	 * @param includeFrom 是否包含开始
	 * @param to 区间结束
	 * @param includeTo 是否包含结束
	 * @return 当前实例
	 */
	public GGSearchCriteria orBetween(String name, Date from, boolean includeFrom, Date to, boolean includeTo) {
		if (StringUtils.isBlank(name) || (from == null && to == null)) {
			return this;
		}
		condition.append(" OR ");
		condition.append(name);
		condition.append(":");
		if (includeFrom) {
			condition.append("[");
		} else {
			condition.append("{");
		}
		if (from == null) {
			condition.append("*");
		} else {
			condition.append(GGDateUtil.toUTC(from));
		}

		condition.append(" TO ");

		if (to == null) {
			condition.append("*");
		} else {
			condition.append(GGDateUtil.toUTC(to));
		}
		if (includeTo) {
			condition.append("]");
		} else {
			condition.append("}");
		}
		return this;
	}

	/**
	 * 或字段为空
	 * @param name 字段名称
	 * @return 当前实例
	 */
	public GGSearchCriteria orIsNull(String name) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" OR _missing_:");
			condition.append(name);
		}
		return this;
	}

	/**
	 * 或字段不为空
	 * @param name 字段名称
	 * @return 当前实例
	 */
	public GGSearchCriteria orIsNotNull(String name) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" OR _exists_:");
			condition.append(name);
		}
		return this;
	}

	/**
	 * The expression is appended raw inside AND (...). The caller is responsible for its syntax.
	 */
	public GGSearchCriteria expression(String expression) {
		if (StringUtils.isNotBlank(expression)) {
			condition.append(" AND (");
			condition.append(expression);
			condition.append(")");
		}
		return this;
	}

	/**
	 * 权重
	 * @param priority 权重
	 * @return 当前实例
	 */
	public GGSearchCriteria priority(float priority) {
		// Negative boosts are clamped to 0. The ^ attaches to whatever clause was appended last,
		// so call this right after that clause. Example: priority(2) after eq("a","x") yields
		// a:"x"^2.0.
		if (priority < 0) {
			priority = 0;
		}
		condition.append("^");
		condition.append(priority);
		return this;
	}

	/**
	 * 排序
	 * @param order 字段名
	 * @param orderType 排序类型
	 * @return 当前实例
	 */
	public GGSearchCriteria sort(String order, int orderType) {
		sort(order, orderType, null, false);
		return this;
	}

	/**
	 * 排序
	 * @param order 字段名
	 * @param orderType 排序方式
	 * @param nullLast 空值是否排在最后
	 * @return 当前实例
	 */
	public GGSearchCriteria sort(String order, int orderType, Boolean nullLast) {
		// A null nullLast leaves the missing-value order unset. true maps to "_last" and false to
		// "_first".
		if (nullLast == null) {
			sort(order, orderType, null, false);
		} else if (nullLast) {
			sort(order, orderType, "_last", false);
		} else {
			sort(order, orderType, "_first", false);
		}
		return this;
	}

	/**
	 * 排序
	 * @param orderField 字段名
	 * @param orderType 排序方式
	 * @param blankOrder 空值排序方式
	 * @param ignoreUnmapped 是否忽略未匹配的排序
	 * @return 当前实例
	 */
	public GGSearchCriteria sort(String orderField, int orderType, Object blankOrder, Boolean ignoreUnmapped) {
		// Each call appends another sort key, so call order sets sort priority. sortStr keeps a
		// text log of the keys, used only by toString().
		FieldSortBuilder builder = SortBuilders.fieldSort(orderField);
		sortStr += orderField;
		// Any positive orderType sorts ascending. Zero and negatives sort descending.
		if (orderType > 0) {
			builder.order(SortOrder.ASC);
			sortStr += " asc";
		} else {
			builder.order(SortOrder.DESC);
			sortStr += " desc";
		}
		// The missing value is passed as its toString(), e.g. "_last" or "_first" from the
		// overload above.
		if (blankOrder != null) {
			builder.missing(blankOrder.toString());
			sortStr += " blank " + blankOrder;
		}
		if (ignoreUnmapped != null) {
			builder.ignoreUnmapped(ignoreUnmapped);
			sortStr += " ignoreUnmapped " + ignoreUnmapped;
		}
		sort.add(builder);
		sortStr += ";";
		return this;
	}

	/**
	 * 分页：当前页
	 * @param page 当前页
	 * @return 当前实例
	 */
	public GGSearchCriteria page(int page) {
		// Values of 1 or below are ignored, so page never drops below 1 and cannot be reset to 1
		// once it is raised.
		if (page > 1) {
			this.page = page;
		}
		return this;
	}

	/**
	 * 分页：每页行数
	 * @param rows 每页行数
	 * @return 当前实例
	 */
	public GGSearchCriteria rows(int rows) {
		// Non-positive values are ignored and the previous value stays. The same applies to from
		// and limit.
		if (rows > 0) {
			this.rows = rows;
		}
		return this;
	}

	/**
	 * 分页：开始行数
	 * @param from 开始行数
	 * @return 当前实例
	 */
	public GGSearchCriteria from(int from) {
		if (from > 0) {
			this.from = from;
		}
		return this;
	}

	/**
	 * 限制行数
	 * @param limit 限制行数
	 * @return 当前实例
	 */
	public GGSearchCriteria limit(int limit) {
		if (limit > 0) {
			this.limit = limit;
		}
		return this;
	}

	/**
	 * Replaces this field list with a copy of the other criteria's fields. A null argument leaves
	 * the list unchanged.
	 */
	public GGSearchCriteria setFields(GGSearchCriteria criteria) {
		if (criteria != null) {
			fields.clear();
			fields.addAll(criteria.getFields());
		}
		return this;
	}

	public GGSearchCriteria setDB(String db) {
		this.db = db;
		return this;
	}

	/**
	 * The array is stored by reference. A null argument is not replaced by the db default the
	 * constructor applies.
	 */
	public GGSearchCriteria setTables(String... tables) {
		this.tables = tables;
		return this;
	}

	List<String> getFields() {
		return fields;
	}

	/**
	 * Strips one leading "AND "/"OR " and one trailing " AND"/" OR", then wraps the rest in
	 * parentheses. Most builders prefix their connector unconditionally, so the first clause
	 * always starts with "AND" or "OR". Example: " AND a:\"x\" AND b:1" becomes "(a:\"x\" AND
	 * b:1)". Returns null when nothing is left, which and() and or() treat as "skip".
	 */
	String getCondition() {
		String cond = condition.toString().trim();
		// The check needs "AND " with the space, so a field name that merely starts with "AND" is
		// not cut. substring(3) drops "AND" and trim() removes the space.
		if (cond.startsWith("AND ")) {
			cond = cond.substring(3, cond.length()).trim();
		}
		// This check runs after the AND strip, so a string starting "AND OR ..." loses both
		// connectors.
		if (cond.startsWith("OR ")) {
			cond = cond.substring(2, cond.length()).trim();
		}
		if (cond.endsWith(" AND")) {
			cond = cond.substring(0, cond.length() - 3).trim();
		}
		if (cond.endsWith(" OR")) {
			cond = cond.substring(0, cond.length() - 2).trim();
		}
		if (StringUtils.isBlank(cond)) {
			return null;
		}
		return "(" + cond + ")";
	}

	List<SortBuilder> getSort() {
		return sort;
	}

	public int getPage() {
		return page;
	}

	public int getRows() {
		return rows;
	}

	public int getFrom() {
		return from;
	}

	public int getLimit() {
		return limit;
	}

	public String getDB() {
		return db;
	}

	public String[] getTables() {
		return tables;
	}

	public QueryBuilder getQuery() {
		return query;
	}

	public GGSearchCriteria setQuery(QueryBuilder query) {
		this.query = query;
		return this;
	}

	/**
	 * Replaces the buffer by reference; later appends on this instance write into the caller's
	 * buffer.
	 */
	GGSearchCriteria setCondition(StringBuffer condition) {
		this.condition = condition;
		return this;
	}

	@Override
	public GGSearchCriteria clone() {
		// The clone gets a copy of the condition, so appending to either instance leaves the other
		// alone. Sort, paging and query are not carried over.
		return new GGSearchCriteria(getDB(), getTables()).setCondition(new StringBuffer(condition)).addField(getFields());
	}

	@Override
	public String toString() {
		Objects.ToStringHelper helper = Objects.toStringHelper(getClass());
		if (StringUtils.isNotBlank(getDB())) {
			helper.add("db", getDB());
		}
		// With several tables, each name is followed by a comma, including the last one.
		if (getTables() != null && getTables().length > 0) {
			if (getTables().length > 1) {
				String tableStr = "";
				for (String table : getTables()) {
					tableStr += table + ",";
				}
				helper.add("tables", tableStr);
			} else {
				helper.add("tables", getTables()[0]);
			}
		}
		helper.add("condition", getCondition());
		if (getSort().size() > 0) {
			helper.add("sort", sortStr);
		}
		helper.add("fields", getFields()).add("page", getPage()).add("rows", getRows());
		return helper.toString();
	}
}
