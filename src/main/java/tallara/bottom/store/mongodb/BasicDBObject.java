package tallara.bottom.store.mongodb;

import tallara.bottom.util.GGDateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * <p>mongoDB字段对象</p>
 *
 */
public class BasicDBObject implements DBObject {

    private Document document = null;

    public BasicDBObject() {
        this.document = new Document();
    }

    public BasicDBObject(String key, Object value) {
        this.document = new Document(key, value);
    }

    public BasicDBObject(Map<String, Object> map) {
        this.document = new Document(map);
    }

    BasicDBObject(Document document) {
        this.document = document;
    }

    @Override
    public BasicDBObject append(String key, Object value) {
        this.put(key, value);
        return this;
    }

    @Override
    public void put(String key, Object value) {
        this.document.put(key, value);
    }

    @Override
    public void putAll(Map<String, ?> map) {
        this.document.putAll(map);
    }

    @Override
    public void putAll(DBObject o) {
        this.document.putAll(o.toMap());
    }

    /*
    Union[T, Null]
    get方法的返回值；
    (1) 对应mongoDB中的document字段，肯定是null or DBObject对象
    (2) 对应mongoDB中的List<document>字段，肯定是null or List<DBObject>对象
    (3) 对应mongoDB中的Object(int,Long,Float,Double,Boolean,String,Timestamp,ObjectId,Date)字段，就是T肯定的类型
    */
    @Override
    public Object get(String key) {
        Object o = document.get(key);
        if (o == null) {
            return null;
        }
        if (DBConstant.TMSTAMP_FIELD.equals(key) && o instanceof BsonTimestamp) {
            return Timestamp.transfer((BsonTimestamp) o);
        }
        if (o instanceof org.bson.Document) {
            return new BasicDBObject((Document) o);
        } else if (o instanceof List && !((List) o).isEmpty() && ((List) o).get(0) instanceof org.bson.Document) {
            List<DBObject> list = new ArrayList<DBObject>();
            for (Object i : ((List) o)) {
                list.add(new BasicDBObject((Document) i));
            }
            return list;
        } else {
            return o;
        }
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> en : document.entrySet()) {
            if (en.getValue() instanceof org.bson.Document) {
                map.put(en.getKey(), new BasicDBObject((Document) en.getValue()).toMap());
            } else if (en.getValue() instanceof List && !((List) en.getValue()).isEmpty() && ((List) en.getValue()).get(0) instanceof org.bson.Document) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (Object i : ((List) en.getValue())) {
                    list.add(new BasicDBObject((Document) i).toMap());
                }
                map.put(en.getKey(), list);
            } else if (DBConstant.TMSTAMP_FIELD.equals(en.getKey()) && en.getValue() instanceof BsonTimestamp) {
                map.put(en.getKey(), Timestamp.transfer((BsonTimestamp) en.getValue()));
            } else {
                map.put(en.getKey(), en.getValue());
            }
        }
        return map;
    }

    //parentFields里面对应的key为document|List<document>字段，childFields里面对应的key为document字段
    Map<String, Object> toMap(Map<String, String> parentFields, Map<String, Map<String, String>> childFields) {
        if (parentFields == null || parentFields.isEmpty()) {
            return this.toMap();
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> en : document.entrySet()) {
            String customizedKey = en.getKey();
            if (parentFields != null && StringUtils.isNotBlank(parentFields.get(en.getKey()))) {
                customizedKey = parentFields.get(en.getKey());
            }
            if (en.getValue() instanceof org.bson.Document) {
                if (childFields == null) {
                    map.put(customizedKey, new BasicDBObject((Document) en.getValue()).toMap(null, null));
                } else {
                    map.put(customizedKey, new BasicDBObject((Document) en.getValue()).toMap(childFields.get(en.getKey()), null));
                }
            } else if (en.getValue() instanceof List && !((List) en.getValue()).isEmpty() && ((List) en.getValue()).get(0) instanceof org.bson.Document) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (Object i : ((List) en.getValue())) {
                    if (childFields == null) {
                        list.add(new BasicDBObject((Document) i).toMap(null, null));
                    } else {
                        list.add(new BasicDBObject((Document) i).toMap(childFields.get(en.getKey()), null));
                    }
                }
                map.put(customizedKey, list);
            } else if (DBConstant.TMSTAMP_FIELD.equals(customizedKey) && en.getValue() instanceof BsonTimestamp) {
                map.put(customizedKey, Timestamp.transfer((BsonTimestamp) en.getValue()));
            } else {
                map.put(customizedKey, en.getValue());
            }
        }
        return map;
    }

    @Override
    public Object remove(String key) {
        return this.document.remove(key);
    }

    @Override
    public boolean containsField(String key) {
        return this.document.containsKey(key);
    }

    @Override
    public java.util.Set<String> keySet() {
        return document.keySet();
    }

    @Override
    public int size() {
        return document.size();
    }

    @Override
    public void clear() {
        this.document.clear();
    }

    @Override
    public boolean isEmpty() {
        return this.document.isEmpty();
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return this.document.entrySet();
    }

    @Override
    public Document getDocument() {
        Iterator<String> it = document.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (document.get(key) instanceof DBObject) {
                document.put(key, ((DBObject) document.get(key)).getDocument());
            } else if (document.get(key) instanceof List) {
                List<Object> list = new ArrayList<Object>();
                for (Object o : (List<?>) document.get(key)) {
                    list.add(o instanceof DBObject ? ((DBObject) o).getDocument() : o);
                }
                document.put(key, list);
            }
        }
        return document;
    }

    @Override
    public String getKey() {
        Iterator<String> it = document.keySet().iterator();
        if (it.hasNext()) {
            return it.next();
        }
        return null;
    }

    /*
    Union[T, Null] T只能是ObjectId，如果不是ObjectId 报error，抛异常
    ObjectId, Null
    columnName = null -> return null;
     */
    @Override
    public ObjectId getObjectId(String columnName) {
        return document.getObjectId(columnName);
    }

    /*
    Union[T, Null] T只能是Timestamp，如果不是Timestamp 返回Null
    Timestamp, Null
     */
    @Override
    public Timestamp getTimestamp() {
        String columnName = DBConstant.TMSTAMP_FIELD;
        Object o = document.get(columnName);
        if (o != null && o instanceof BsonTimestamp) {
            return new Timestamp((BsonTimestamp) o);
        }
        return null;
    }

    @Override
    public Timestamp getTimestamp(String columnName) {
        Object o = document.get(columnName);
        if (o != null && o instanceof BsonTimestamp) {
            return new Timestamp((BsonTimestamp) o);
        }
        return null;
    }

    @Override
    public String getString(String columnName) {
        return getString(columnName, null);
    }

    @Override
    public String getString(String columnName, String defaultValue) {
        return get(columnName) == null ? defaultValue : (get(columnName)).toString();
    }

    @Override
    public Integer getInteger(String columnName) {
        try {
            return get(columnName) == null ? null : Integer.parseInt((get(columnName)).toString());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getInteger(String columnName, int defaultValue) {
        try {
            return get(columnName) == null ? defaultValue : Integer.parseInt((get(columnName)).toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public Float getFloat(String columnName) {
        try {
            return get(columnName) == null ? null : Float.parseFloat((get(columnName)).toString());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public float getFloat(String columnName, float defaultValue) {
        try {
            return get(columnName) == null ? defaultValue : Float.parseFloat((get(columnName)).toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public Double getDouble(String columnName) {
        try {
            return get(columnName) == null ? null : Double.parseDouble((get(columnName)).toString());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public double getDouble(String columnName, double defaultValue) {
        try {
            return get(columnName) == null ? defaultValue : Double.parseDouble((get(columnName)).toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public Long getLong(String columnName) {
        try {
            return get(columnName) == null ? null : Long.parseLong((get(columnName)).toString());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getLong(String columnName, long defaultValue) {
        try {
            return get(columnName) == null ? defaultValue : Long.parseLong((get(columnName)).toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public Boolean getBoolean(String columnName) {
        try {
            return get(columnName) == null ? null : Boolean.parseBoolean((get(columnName)).toString());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean getBoolean(String columnName, boolean defaultValue) {
        try {
            return get(columnName) == null ? defaultValue : Boolean.parseBoolean((get(columnName)).toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public Date getDate(String columnName) {
        try {
            return (Date) get(columnName);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getDate(String columnName, String format) {
        Date date = getDate(columnName);
        if (date == null) {
            return null;
        } else {
            return GGDateUtil.dateToString(date, format);
        }
    }

    @Override
    public Date getDate(String columnName, Date defaultValue) {
        try {
            return get(columnName) == null ? defaultValue : (Date) get(columnName);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public List<DBObject> getList(String columnName) {//List<document>，并且转化为List<DBObject>
        Object o = document.get(columnName);
        if (o == null) {
            return null;
        }
        if (o instanceof List && !((List) o).isEmpty() && ((List) o).get(0) instanceof org.bson.Document) {
            List<DBObject> list = new ArrayList<DBObject>();
            for (Object i : ((List) o)) {
                list.add(new BasicDBObject((Document) i));
            }
            return list;
        } else {
            return null;
        }
    }

    @Override
    public <T> List<T> getList(String columnName, Class<T> clazz) {
        return (List<T>) document.get(columnName);
    }

    @Override
    public Map<String, Object> getMap(String columnName) {
        Object o = document.get(columnName);
        try {
            if (o == null || !(o instanceof org.bson.Document)) {
                return null;
            } else {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                for (Map.Entry<String, Object> en : ((Document) o).entrySet()) {
                    m.put(en.getKey(), en.getValue());
                }
                return m;
            }
        } catch (Exception e) {
            return null;
        }

    }

    @Override
    public List<Map<String, Object>> getListMap(String columnName) {
        Object o = document.get(columnName);
        if (o == null || !(o instanceof List)) {
            return null;
        } else {
            try {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                if ((((List) o).isEmpty() || (((List) o)).get(0) instanceof org.bson.Document)) {
                    for (Object i : ((List) o)) {
                        Map<String, Object> m = new LinkedHashMap<String, Object>();
                        for (Map.Entry<String, Object> en : ((Document) i).entrySet()) {
                            m.put(en.getKey(), en.getValue());
                        }
                        list.add(m);
                    }
                }
                return list;
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Override
    public String toString() {
        return toMap().toString();
    }

}
