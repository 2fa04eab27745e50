package tallara.bottom.search;

import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class GGSearchCriteria {

	private String source;
	private Set<String> hitPointFields = new HashSet<String>();
	private HitPointType hitPointType = HitPointType.ROWCOL;
	private StringBuffer fields;
	private StringBuffer condition;
	private StringBuffer sort;
	private String groupBy;
	private int page = 1;
	private int rows = 20;
	/**
	 * -1 is the initial value whenever limit() is never called.
	 */
	private int limit = -1;

	public GGSearchCriteria() {
		this.fields = new StringBuffer("");
		this.condition = new StringBuffer("");
		this.sort = new StringBuffer("");
	}

	public GGSearchCriteria(String source) {
		this.fields = new StringBuffer("");
		this.condition = new StringBuffer("");
		this.sort = new StringBuffer("");
		this.source = source;
	}

	/**
	 * 构造查询条件类
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 */
	public GGSearchCriteria(String name, String value) {
		this.fields = new StringBuffer("");
		this.condition = new StringBuffer("");
		this.sort = new StringBuffer("");
		// Unlike eq, this seeds the condition without a leading " and ". A blank name leaves the
		// condition empty.
		if (StringUtils.isNotBlank(name)) {
			condition.append(name);
			condition.append("=");
			condition.append(value);
		}
	}

	/**
	 * 添加需要返回的字段,默认为返回全部字段
	 * 
	 * @param field 返回的字段
	 * @return 查询条件对象
	 */
	public GGSearchCriteria addField(String field) {
		if (StringUtils.isNotBlank(field)) {
			this.fields.append(field);
			this.fields.append(";");
		}
		return this;
	}

	/**
	 * 设置and查询语句
	 * 
	 * @param cond 查询条件
	 * @return 查询条件对象
	 */
	public GGSearchCriteria and(GGSearchCriteria cond) {
		if ((cond == null) || (StringUtils.isBlank(cond.getCondition()))) {
			return this;
		}
		// Wraps the other condition in parentheses only when it contains "or", so its ors do not
		// bind looser than this and. The test matches any "or" substring, including one inside a
		// field name or value.
		condition.append(" and ");
		if (cond.getCondition().indexOf("or") != -1)
			condition.append("(");
		condition.append(cond.getCondition());
		if (cond.getCondition().indexOf("or") != -1) {
			condition.append(")");
		}
		return this;
	}

	/**
	 * 添加等于查询条件
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 * @return 查询条件对象
	 */
	public GGSearchCriteria eq(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" and ");
			condition.append(name);
			condition.append("=");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 添加不等于查询条件
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 * @return 查询条件对象
	 */
	public GGSearchCriteria neq(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" and ");
			condition.append(name);
			condition.append("!=");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 添加多值查询条件
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 * @return 查询条件对象
	 */
	public GGSearchCriteria in(String name, Set<String> value) {
		// A null or empty set adds nothing, even when the name is valid.
		if ((value == null) || (value.isEmpty())) {
			return this;
		}

		if (StringUtils.isNotBlank(name)) {
			condition.append(" and ");
			condition.append(name);
			condition.append("=");
			// Each value is followed by a comma, so {"a","b"} appends "name=a,b," with a trailing
			// comma. Order follows the Set's iteration order.
			for (String v : value) {
				condition.append(v);
				condition.append(",");
			}
		}
		return this;
	}

	/**
	 * 添加小于查询条件
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 * @return 查询条件对象
	 */
	public GGSearchCriteria lt(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" and ");
			condition.append(name);
			condition.append("<");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 添加小于等于查询条件
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 * @return 查询条件对象
	 */
	public GGSearchCriteria lte(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" and ");
			condition.append(name);
			condition.append("<=");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 添加大于查询条件
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 * @return 查询条件对象
	 */
	public GGSearchCriteria gt(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" and ");
			condition.append(name);
			condition.append(">");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 添加大于等于查询条件
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 * @return 查询条件对象
	 */
	public GGSearchCriteria gte(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" and ");
			condition.append(name);
			condition.append(">=");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 添加模糊查询条件
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 * @return 查询条件对象
	 */
	public GGSearchCriteria like(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" and ");
			condition.append(name);
			condition.append("=");
			// Wraps the value in % on both sides with "=" as the operator, e.g.
			// like("title","abc") appends " and title=%abc%".
			condition.append("%");
			condition.append(value);
			condition.append("%");
		}
		return this;
	}

	/**
	 * 添加是否为null条件
	 * 
	 * @param name 字段名
	 * @return 查询条件对象
	 */
	public GGSearchCriteria isNull(String name) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" and ");
			condition.append(name);
			condition.append("=");
			// Null tests compare the field to the literal token DATA().
			condition.append("DATA()");
		}
		return this;
	}

	/**
	 * 添加是否不为null条件
	 * 
	 * @param name 字段名
	 * @return 查询条件对象
	 */
	public GGSearchCriteria isNotNull(String name) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" and ");
			condition.append(name);
			condition.append("!=");
			condition.append("DATA()");
		}
		return this;
	}

	/**
	 * 拼接查询语句,使用or进行拼接
	 * 
	 * @param cond 查询条件对象
	 * @return 查询条件对象
	 */
	public GGSearchCriteria or(GGSearchCriteria cond) {
		if ((cond == null) || (StringUtils.isBlank(cond.getCondition()))) {
			return this;
		}
		condition.append(" or ");
		// Parentheses are added when the other condition has "and" or "or", matched as substrings
		// anywhere in the text.
		if ((cond.getCondition().indexOf("or") != -1) || (cond.getCondition().indexOf("and") != -1))
			condition.append("(");
		condition.append(cond.getCondition());
		if ((cond.getCondition().indexOf("or") != -1) || (cond.getCondition().indexOf("and") != -1)) {
			condition.append(")");
		}
		return this;
	}

	/**
	 * 使用or添加多值查询条件
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 * @return 查询条件对象
	 */
	public GGSearchCriteria orIn(String name, Set<String> value) {
		if ((value == null) || (value.isEmpty())) {
			return this;
		}

		if (StringUtils.isNotBlank(name)) {
			condition.append(" or ");
			condition.append(name);
			condition.append("=");
			for (String v : value) {
				condition.append(v);
				condition.append(",");
			}
		}
		return this;
	}

	/**
	 * 使用or添加等于查询条件
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 * @return 查询条件对象
	 */
	public GGSearchCriteria orEq(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" or ");
			condition.append(name);
			condition.append("=");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 使用or添加不等于查询条件
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 * @return 查询条件对象
	 */
	public GGSearchCriteria orNeq(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" or ");
			condition.append(name);
			condition.append("!=");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 使用or添加小于查询条件
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 * @return 查询条件对象
	 */
	public GGSearchCriteria orLt(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" or ");
			condition.append(name);
			condition.append("<");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 使用or添加小于等于查询条件
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 * @return 查询条件对象
	 */
	public GGSearchCriteria orLte(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" or ");
			condition.append(name);
			condition.append("<=");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 使用or添加大于查询条件
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 * @return 查询条件对象
	 */
	public GGSearchCriteria orGt(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" or ");
			condition.append(name);
			condition.append(">");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 使用or添加大于等于查询条件
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 * @return 查询条件对象
	 */
	public GGSearchCriteria orGte(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" or ");
			condition.append(name);
			condition.append(">=");
			condition.append(value);
		}
		return this;
	}

	/**
	 * 使用or添加模糊查询条件
	 * 
	 * @param name 字段名
	 * @param value 查询条件值
	 * @return 查询条件对象
	 */
	public GGSearchCriteria orLike(String name, String value) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" or ");
			condition.append(name);
			condition.append("=");
			condition.append("%");
			condition.append(value);
			condition.append("%");
		}
		return this;
	}

	/**
	 * 使用or添加是否为null条件
	 * 
	 * @param name 字段名
	 * @return 查询条件对象
	 */
	public GGSearchCriteria orIsNull(String name) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" or ");
			condition.append(name);
			condition.append("=");
			condition.append("DATA()");
		}
		return this;
	}

	/**
	 * 使用or添加是否不为null条件
	 * 
	 * @param name 字段名
	 * @return 查询条件对象
	 */
	public GGSearchCriteria orIsNotNull(String name) {
		if (StringUtils.isNotBlank(name)) {
			condition.append(" or ");
			condition.append(name);
			condition.append("!=");
			condition.append("DATA()");
		}
		return this;
	}

	/**
	 * 添加用户自定义表达式
	 * 
	 * @param expression 自定义表达式
	 * @return 查询条件对象
	 */
	public GGSearchCriteria expression(String expression) {
		if (StringUtils.isNotBlank(expression)) {
			condition.append(" and ");
			condition.append(expression);
		}
		return this;
	}

	/**
	 * 使用or添加用户自定义表达式
	 * 
	 * @param expression 自定义表达式
	 * @return 查询条件对象
	 */
	public GGSearchCriteria orExpression(String expression) {
		if (StringUtils.isNotBlank(expression)) {
			condition.append(" or ");
			condition.append(expression);
		}
		return this;
	}

	/**
	 * 添加排序
	 * 
	 * @param order 排序字段
	 * @param orderType 排序类别 0为降序,1为升序
	 * @return 查询条件对象
	 */
	public GGSearchCriteria sort(String order, int orderType) {
		sort(order, orderType, null, false);
		return this;
	}

	/**
	 * @param order 排序字段
	 * @param orderType 排序类别 0为降序,1为升序
	 * @param relevance 是否相关性排序
	 * @return
	 */
	public GGSearchCriteria sort(String order, int orderType, boolean relevance) {
		sort(order, orderType, null, relevance);
		return this;
	}

	/**
	 * @param order 排序字段
	 * @param orderType 排序类别 0为降序,1为升序
	 * @param levelOrder 分层排序 格式:高层排序(低层排序),例如:level(appendix_id)
	 * @param relevance 是否相关性排序
	 * @return
	 */
	public GGSearchCriteria sort(String order, int orderType, String levelOrder, boolean relevance) {
		// Only the first sort call takes effect; later calls return unchanged while any sort text
		// exists.
		if (sort.length() > 0) {
			return this;
		}

		if (StringUtils.isBlank(order)) {
			return this;
		}

		// orderType 0 gives "-", 2 gives "*", and any other value gives "+". For example,
		// sort("time", 0, "level", true) yields "-time(level);RELEVANCE".
		if (orderType == 0)
			sort.append("-");
		else if (orderType == 2)
			sort.append("*");
		else {
			sort.append("+");
		}
		sort.append(order);
		if (StringUtils.isNotBlank(levelOrder)) {
			sort.append("(");
			sort.append(levelOrder);
			sort.append(")");
		}
		if (relevance) {
			sort.append(";RELEVANCE");
		}
		return this;
	}

	public GGSearchCriteria groupBy(String groupBy) {
		if (StringUtils.isNotBlank(groupBy)) {
			this.groupBy = groupBy;
		}
		return this;
	}

	/**
	 * @param page 显示第几页
	 * @return
	 */
	public GGSearchCriteria page(int page) {
		// Values below 1 are ignored, so page stays at least 1.
		if (page >= 1) {
			this.page = page;
		}
		return this;
	}

	/**
	 * @param rows 每页显示的文档个数
	 * @return
	 */
	public GGSearchCriteria rows(int rows) {
		// Stored as given, with no range check, unlike page.
		this.rows = rows;
		return this;
	}

	public GGSearchCriteria limit(int limit) {
		this.limit = limit;
		return this;
	}

	/**
	 * 设置需要返回的字段
	 * 
	 * @param criteria 查询条件对象
	 * @return 查询条件对象
	 */
	public GGSearchCriteria setFields(GGSearchCriteria criteria) {
		if (criteria != null) {
			// Replaces any fields added so far with the other criteria's trimmed list, without its
			// trailing ";".
			this.fields.setLength(0);
			this.fields.append(criteria.getFields());
		}
		return this;
	}

	public GGSearchCriteria setSource(String source) {
		this.source = source;
		return this;
	}

	public GGSearchCriteria addHitPointField(String hitPointField) {
		// Null or blank names are added as given, unlike the other builders.
		this.hitPointFields.add(hitPointField);
		return this;
	}

	/**
	 * Returns the live set, so callers in this package can change it.
	 */
	Set<String> getHitPointFields() {
		return this.hitPointFields;
	}

	public GGSearchCriteria setHitPointType(HitPointType hitPointType) {
		this.hitPointType = hitPointType;
		return this;
	}

	HitPointType getHitPointType() {
		return this.hitPointType;
	}

	String getFields() {
		String fids = this.fields.toString().trim();
		// Drops the single trailing ";" added by addField, e.g. "a;b;" becomes "a;b". A lone ";"
		// is returned as is because of the length > 1 test.
		if ((fids.length() > 1) && (fids.endsWith(";"))) {
			return fids.substring(0, fids.length() - 1);
		}
		return fids;
	}

	/**
	 * Strips one leading "and " or "or " and one trailing " and" or " or" left by the builders, so
	 * "x" after an empty start reads "x" and not "and x". Each check runs once, so a doubled
	 * connective keeps its inner copy.
	 */
	String getCondition() {
		String cond = this.condition.toString().trim();
		if (cond.startsWith("and "))
			cond = cond.substring(3, cond.length()).trim();
		if (cond.startsWith("or ")) {
			cond = cond.substring(2, cond.length()).trim();
		}
		if (cond.endsWith(" and")) {
			cond = cond.substring(0, cond.length() - 3).trim();
		}
		if (cond.endsWith(" or")) {
			cond = cond.substring(0, cond.length() - 2).trim();
		}
		return cond;
	}

	String getSort() {
		return this.sort.toString().trim();
	}

	String getGroupBy() {
		return this.groupBy;
	}

	public int getPage() {
		return this.page;
	}

	public int getRows() {
		return this.rows;
	}

	int getLimit() {
		return this.limit;
	}

	public String getSource() {
		return this.source;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(getClass()).add("source", getSource()).add("fields", getFields())
				.add("condition", getCondition()).add("sort", getSort()).add("hitPointType", getHitPointType())
				.add("hitPointFields", getHitPointFields()).add("page", getPage()).add("rows", getRows())
				.add("limit", getLimit()).toString();
	}

	public static enum HitPointType {
		/**
		 * Each constant carries a numeric code read through get().
		 */
		NOTHIT(112), RAWSSP(113), ROWCOL(114), OFFSET(115), DIRECT(116), UCSHIT(120);

		private int type;

		private HitPointType(int type) {
			this.type = type;
		}

		int get() {
			return this.type;
		}
	}
}
