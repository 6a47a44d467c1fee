// Stand-in for LitePal 1.x's org.litepal.crud.DataSupport: a model class maps to a table named
// like the class, one column per field (String, boolean, int, long, float, double), plus "id".
// The table is created on first use; values always go through parameters.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;
import org.litepal.annotation.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DataSupport {
    private long baseObjId;

    /** Inserts a new row or updates the saved one; false when a constraint refuses it. */
    public boolean save() {
        try {
            SQLiteDatabase db = table(getClass());
            ContentValues values = new ContentValues();
            for (Field field : columns(getClass())) {
                Object value = field.get(this);
                String name = field.getName().toLowerCase();
                if (value == null) values.putNull(name);
                else if (value instanceof Boolean) values.put(name, (Boolean) value ? 1 : 0);
                else if (value instanceof Number) values.put(name, value.toString());
                else values.put(name, value.toString());
            }
            String table = getClass().getSimpleName().toLowerCase();
            if (baseObjId > 0 && db.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0) {
                return true;
            }
            long id = db.insertOrThrow(table, null, values);
            baseObjId = id;
            return id > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    protected long getBaseObjId() {
        return baseObjId;
    }

    /** Every row (or the rows with the given ids) in id order. */
    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        SQLiteDatabase db = table(modelClass);
        String selection = null;
        String[] args = null;
        if (ids != null && ids.length > 0) {
            StringBuilder in = new StringBuilder();
            args = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                in.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(ids[i]);
            }
            selection = "id in (" + in + ")";
        }
        List<T> result = new ArrayList<>();
        try (Cursor cursor = db.query(modelClass.getSimpleName().toLowerCase(), null, selection, args,
                null, null, "id")) {
            List<Field> fields = columns(modelClass);
            while (cursor.moveToNext()) {
                T model = newInstance(modelClass);
                ((DataSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                for (Field field : fields) {
                    int index = cursor.getColumnIndexOrThrow(field.getName().toLowerCase());
                    field.set(model, read(cursor, index, field.getType()));
                }
                result.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        boolean isNull = cursor.isNull(index);
        if (type == boolean.class || type == Boolean.class) return isNull ? (type == boolean.class ? false : null) : cursor.getInt(index) != 0;
        if (type == int.class || type == Integer.class) return isNull ? (type == int.class ? 0 : null) : cursor.getInt(index);
        if (type == long.class || type == Long.class) return isNull ? (type == long.class ? 0L : null) : cursor.getLong(index);
        if (type == float.class || type == Float.class) return isNull ? (type == float.class ? 0f : null) : cursor.getFloat(index);
        if (type == double.class || type == Double.class) return isNull ? (type == double.class ? 0d : null) : cursor.getDouble(index);
        return isNull ? null : cursor.getString(index);
    }

    /** Like LitePal, a model needs no empty constructor: the shortest one gets default values. */
    private static <T> T newInstance(Class<T> modelClass) throws ReflectiveOperationException {
        Constructor<?> best = null;
        for (Constructor<?> c : modelClass.getDeclaredConstructors()) {
            if (best == null || c.getParameterCount() < best.getParameterCount()) best = c;
        }
        Class<?>[] types = best.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i].isPrimitive()) values[i] = java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(types[i], 1), 0);
        }
        best.setAccessible(true);
        return modelClass.cast(best.newInstance(values));
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || (column != null && column.ignore()) || sqlType(field.getType()) == null) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Fields of any other type, such as java.util.Date or another model class, get no column here
     * and are neither saved nor read, unlike LitePal, which stores dates and maps associations
     * between models.
     */
    private static String sqlType(Class<?> type) {
        if (type == String.class || type == char.class || type == Character.class) return "text";
        if (type == boolean.class || type == Boolean.class || type == int.class || type == Integer.class
                || type == long.class || type == Long.class || type == short.class || type == Short.class) return "integer";
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "real";
        return null;
    }

    /**
     * The table is built from the class's fields with "create table if not exists" on every call,
     * so a field added after the table exists gets no column. LitePal instead creates the tables
     * listed in litepal.xml and alters them when that file's version goes up.
     */
    private static SQLiteDatabase table(Class<?> modelClass) {
        SQLiteDatabase db = LitePal.getDatabase();
        StringBuilder sql = new StringBuilder("create table if not exists ")
                .append(modelClass.getSimpleName().toLowerCase())
                .append(" (id integer primary key autoincrement");
        for (Field field : columns(modelClass)) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(field.getName().toLowerCase()).append(' ').append(sqlType(field.getType()));
            if (column != null) {
                if (!column.nullable()) sql.append(" not null");
                if (column.unique()) sql.append(" unique");
                if (!column.defaultValue().isEmpty()) sql.append(" default ").append(DatabaseUtils.sqlEscapeString(column.defaultValue()));
            }
        }
        db.execSQL(sql.append(')').toString());
        return db;
    }
}
