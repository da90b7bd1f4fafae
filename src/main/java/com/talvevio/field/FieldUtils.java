/*
 * Turns numeric type codes from the JSON config into field and option enums and builds the
 * matching BaseField subclass. getField reads question_type, maps it with getFieldType, and
 * constructs the concrete field; OptionType is read separately by CheckboxGroupField for each
 * option.
 */
package com.talvevio.field;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldUtils {
    public static final String QUESTION_TYPE = "question_type";// 根据问题类型表分配
    public static final String OPTION_TYPE = "option_type";

    public static FieldType getFieldType(String fieldType) {
        FieldType type = null;
        // Integer.valueOf throws NumberFormatException for a non-numeric code. Codes 1 to 5 map to
        // a type, and any other number gives null.
        switch (Integer.valueOf(fieldType)) {
            case 1:
                type = FieldType.RADIOGROUP;
                break;
            case 2:
                type = FieldType.CHECKBOXGROUP;
                break;
            case 3:
                type = FieldType.TEXT;
                break;
            case 4:
                type = FieldType.IMAGE;
                break;
            case 5:
                type = FieldType.DISPLAY;
                break;
            default:
                break;
        }
        return type;
    }

    public static OptionType getOptionType(String optType) {
        OptionType type = null;
        // Codes 2 and 4 both give TEXT, 1 gives READONLY and 3 gives PIC; other numbers give null.
        switch (Integer.valueOf(optType)) {
            case 1:
                type = OptionType.READONLY;
                break;
            case 2:
                type = OptionType.TEXT;
                break;
            case 3:
                type = OptionType.PIC;
                break;
            case 4:
                type = OptionType.TEXT;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * question_type must be numeric. index is the field's zero-based index.
     */
    public static BaseField getField(Context context, JSONObject config, int index)
            throws JSONException {
        // For example, "2" gives CHECKBOXGROUP and so a CheckboxGroupField. A code outside 1 to 5
        // yields a null type, and a switch on a null enum throws NullPointerException.
        FieldType type = FieldUtils.getFieldType(config.getString(QUESTION_TYPE));
        BaseField field = null;
        switch (type) {
            case TEXT:
                field = new TextField(context, config, index);
                break;
            case NUMBER:
                field = new NumberField(context, config, index);
                break;
            case IMAGE:
                field = new ImageField(context, config, index);
                break;
            case CHECKBOXGROUP:
                field = new CheckboxGroupField(context, config, index);
                break;
            case RADIOGROUP:
                field = new RadioGroupField(context, config, index);
                break;
            case DISPLAY:
                field = new DisplayField(context, config, index);
                break;
            default:
                break;
        }
        return field;
    }

    public static enum FieldType {
        TEXT, NUMBER, IMAGE, CHECKBOXGROUP, RADIOGROUP, DISPLAY
    }

    public static enum OptionType {
        READONLY, TEXT, PIC
    }
}
