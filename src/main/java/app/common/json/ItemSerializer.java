/*
 * Copies an object to JSON and back by reflection. serialize puts every public instance field into
 * a JSONObject under the field's name. deserialize builds a new instance through the no-argument
 * constructor and copies matching keys back into the same fields. Static fields are skipped both
 * ways.
 */
package app.common.json;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes an item's public fields as a JSON text and reads them back, so a post can travel in the
 * "string_model" extra. deserialize returns null when the text cannot be read.
 */
public class ItemSerializer {

    public String serialize(Object item) {
        JSONObject json = new JSONObject();
        // getFields lists public fields only, inherited ones included; a field holding null is
        // left out, since JSONObject.put with a null value removes the key.
        for (Field field : item.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            try {
                // A field that cannot be read or put is dropped, and the remaining fields still go
                // out.
                json.put(field.getName(), field.get(item));
            } catch (IllegalAccessException | JSONException ignored) {
            }
        }
        return json.toString();
    }

    public <T> T deserialize(String text, Class<T> type) {
        try {
            JSONObject json = new JSONObject(text);
            // Needs an accessible no-argument constructor; without one the catch returns null.
            T item = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                // Missing keys and JSON nulls leave the field at its default value.
                if (Modifier.isStatic(field.getModifiers()) || json.isNull(field.getName()))
                    continue;
                if (field.getType() == String.class)
                    field.set(item, json.getString(field.getName()));
                else
                    field.set(item, json.get(field.getName()));
            }
            return item;
        } catch (Exception e) {
            return null;
        }
    }
}
