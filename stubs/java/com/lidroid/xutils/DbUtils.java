// A small stand-in for xUtils' DbUtils: stores beans in SQLite, one table per class, one column per field.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DbUtils {

    private final SQLiteDatabase db;
    /** 已建表的类 */
    private final Set<Class<?>> tables = new HashSet<>();

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    public static DbUtils create(Context context) {
        return new DbUtils(context.openOrCreateDatabase("xUtils.db", Context.MODE_PRIVATE, null));
    }

    /** 按主键插入或替换 */
    public synchronized void saveOrUpdate(Object entity) throws DbException {
        try {
            ContentValues values = new ContentValues();
            for (Field f : columns(entity.getClass())) {
                Object v = f.get(entity);
                if (v == null)
                    values.putNull(f.getName());
                else if (v instanceof Boolean)
                    values.put(f.getName(), (Boolean) v ? 1 : 0);
                else
                    values.put(f.getName(), v.toString());
            }
            // Unlike xUtils, a row id that SQLite assigns is never written back into the entity.
            // An int id of 0 is stored as 0, so every such save replaces the same row.
            db.insertWithOnConflict(table(entity.getClass()), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public synchronized void delete(Object entity) throws DbException {
        try {
            Field id = idField(entity.getClass());
            db.delete(table(entity.getClass()), id.getName() + "=?", new String[] { String.valueOf(id.get(entity)) });
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** 没有此行时返回 null */
    public synchronized <T> T findById(Class<T> clazz, Object id) throws DbException {
        List<T> list = query(clazz, idField(clazz).getName() + "=?", new String[] { String.valueOf(id) });
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized <T> List<T> findAll(Class<T> clazz) throws DbException {
        return query(clazz, null, null);
    }

    private <T> List<T> query(Class<T> clazz, String where, String[] args) throws DbException {
        List<T> list = new ArrayList<>();
        try (Cursor c = db.query(table(clazz), null, where, args, null, null, null)) {
            Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            while (c.moveToNext()) {
                T entity = ctor.newInstance();
                for (Field f : columns(clazz)) {
                    int i = c.getColumnIndex(f.getName());
                    if (i < 0 || c.isNull(i))
                        continue;
                    Class<?> t = f.getType();
                    if (t == String.class)
                        f.set(entity, c.getString(i));
                    else if (t == int.class || t == Integer.class)
                        f.set(entity, c.getInt(i));
                    else if (t == long.class || t == Long.class)
                        f.set(entity, c.getLong(i));
                    else if (t == boolean.class || t == Boolean.class)
                        f.set(entity, c.getInt(i) != 0);
                    else if (t == float.class || t == Float.class)
                        f.set(entity, c.getFloat(i));
                    else
                        f.set(entity, c.getDouble(i));
                }
                list.add(entity);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
        return list;
    }

    /** 表名：类的全名，点换成下划线；第一次使用时建表 */
    private String table(Class<?> clazz) {
        // Unlike xUtils, @Table and @Column names are not read. Table and column names always come
        // from the class and field names.
        String name = clazz.getName().replace('.', '_');
        if (!tables.contains(clazz)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + name + "\" (");
            Field id = idField(clazz);
            for (Field f : columns(clazz)) {
                Class<?> t = f.getType();
                String type = t == String.class ? "TEXT"
                        : t == float.class || t == Float.class || t == double.class || t == Double.class ? "REAL" : "INTEGER";
                sql.append('"').append(f.getName()).append("\" ").append(type).append(f.equals(id) ? " PRIMARY KEY, " : ", ");
            }
            sql.setLength(sql.length() - 2);
            db.execSQL(sql.append(')').toString());
            tables.add(clazz);
        }
        return name;
    }

    /** 主键：带 @Id 的字段，否则名为 id 的字段 */
    private static Field idField(Class<?> clazz) {
        Field byName = null;
        for (Field f : columns(clazz)) {
            if (f.isAnnotationPresent(Id.class))
                return f;
            if (f.getName().equals("id"))
                byName = f;
        }
        return byName;
    }

    /** 非 static、非 transient、类型为字符串、数字或布尔的字段（含父类的） */
    private static List<Field> columns(Class<?> clazz) {
        // Fields of other types, such as java.util.Date, which xUtils stores, are skipped here and
        // never saved.
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Class<?> t = f.getType();
                boolean supported = t == String.class || t.isPrimitive() && t != char.class && t != byte.class && t != short.class
                        || t == Integer.class || t == Long.class || t == Boolean.class || t == Float.class || t == Double.class;
                if (supported && (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }
}
