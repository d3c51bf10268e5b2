package com.belritro.privilegeplus.managers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ClosedCaptionManager reads the stored closed caption preferences and
 * converts them into the values used for rendering and for the JSON settings.
 */
public class ClosedCaptionManager
{
    /**
     * Stored size preference values. getFontSize turns them into rendered sizes, and the settings
     * JSON uses its own 0/2/4 scale.
     */
    public static final int CC_STANDARD = 0;
    public static final int CC_SMALL = 1;
    public static final int CC_LARGE = 2;

    /**
     * Stored color preference indices, shared by font, background and window color. getColor and
     * getRgbColor must both cover every index listed here.
     */
    public static final int CC_WHITE = 0;
    public static final int CC_BLACK = 1;
    public static final int CC_BLUE = 2;
    public static final int CC_GREEN = 3;
    public static final int CC_MAGENTA = 4;
    public static final int CC_RED = 5;
    public static final int CC_YELLOW = 6;
    public static final int CC_CYAN = 7;

    /**
     * Stored opacity indices. There is no stored index for 50%.
     */
    public static final int CC_OPACITY_100 = 0;
    public static final int CC_OPACITY_75 = 1;
    public static final int CC_OPACITY_25 = 2;
    public static final int CC_OPACITY_0 = 3;

    /**
     * Rendered edge codes. The stored edge preference uses a different order, which getFontEdge
     * translates.
     */
    public static final int CC_EDGE_NONE = 0;
    public static final int CC_EDGE_RAISED = 1;
    public static final int CC_EDGE_DEPRESSED = 2;
    public static final int CC_EDGE_UNIFORM = 3;
    public static final int CC_EDGE_DROP_SHADOW = 4;

    /** The rgb values for every color */
    private static final int[] CC_COLOR_RGB_WHITE = {255, 255, 255};
    private static final int[] CC_COLOR_RGB_BLACK = {0, 0, 0};
    private static final int[] CC_COLOR_RGB_BLUE = {0, 0, 255};
    private static final int[] CC_COLOR_RGB_GREEN = {0, 255, 0};
    private static final int[] CC_COLOR_RGB_MAGENTA = {255, 0, 255};
    private static final int[] CC_COLOR_RGB_RED = {255, 0, 0};
    private static final int[] CC_COLOR_RGB_YELLOW = {255, 255, 0};
    private static final int[] CC_COLOR_RGB_CYAN = {0, 255, 255};

    /**
     * Values returned by getFontSize. Unknown stored sizes get the standard value.
     */
    private static final int CC_SIZE_SMALL = 11;
    private static final int CC_SIZE_STANDARD = 18;
    private static final int CC_SIZE_LARGE = 22;

    /**
     * Alpha on a 0-255 scale, for example 75% of 255 rounds to 191. The 0% index maps to 1, not 0.
     */
    private static final int CC_WINDOW_OPACITY_100_VALUE = 255;
    private static final int CC_WINDOW_OPACITY_75_VALUE = 191;
    private static final int CC_WINDOW_OPACITY_50_VALUE = 128;
    private static final int CC_WINDOW_OPACITY_25_VALUE = 64;
    private static final int CC_WINDOW_OPACITY_0_VALUE = 1;

    /**
     * Stored font indices. The same raw value goes into the JSON as ClosedCaptionFontStyle.
     */
    public static final int CC_FONT_MONO_SERIF = 0;
    public static final int CC_FONT_PROP_SERIF = 1;
    public static final int CC_FONT_MONO_SANS = 2;
    public static final int CC_FONT_PROP_SANS = 3;
    public static final int CC_FONT_CASUAL = 4;

    /**
     * Given a context, this method will return a bool indicating whether or not 
     * cc options should be enabled, which is only the case in the US
     * 
     * @param context The application context
     * @return True if the cc options should be set
     */
    public static boolean areCcOptionsEnabled(final Context context)
    {
        // Lower-cased first, so "US" and "us" both enable the options. Every other code disables
        // them.
        String ccLocation = LocationHelper.getISOLocation(context).toLowerCase();

        if (ccLocation.equals("us"))
        {
            return true;
        }
        return false;
    }

    /**
     * Loads a new Typeface from the bundled assets on every call. Unknown stored values fall back
     * to the same file as CC_FONT_MONO_SERIF.
     */
    public static Typeface getFont(final Context context)
    {
        Typeface typeface = null;

        switch(DataManager.getIntegerPreference(context, "pm.SUBTITLE_FONT"))
        {
        case(CC_FONT_MONO_SERIF):
            { typeface = Typeface.createFromAsset(context.getAssets(), "courier-regular.ttf"); } break;
        case(CC_FONT_PROP_SERIF):
            { typeface = Typeface.createFromAsset(context.getAssets(), "times-regular.ttf"); } break;
        case(CC_FONT_MONO_SANS):
            { typeface = Typeface.createFromAsset(context.getAssets(), "arial-regular.ttf"); } break;
        case(CC_FONT_PROP_SANS):
            { typeface = Typeface.createFromAsset(context.getAssets(), "opensans-regular.ttf"); } break;
        case(CC_FONT_CASUAL):
            { typeface = Typeface.createFromAsset(context.getAssets(), "comicsans-msregular.ttf"); } break;
        default:
            { typeface = Typeface.createFromAsset(context.getAssets(), "courier-regular.ttf"); } break;
        }

        return typeface;
    }

    public static int getFontColor(final Context context)
    {
        int propertyValue = DataManager.getIntegerPreference(context, 
                                                             "pm.SUBTITLE_COLOR");
        return getColor(propertyValue);
    }

    public static int getFontOpacity(final Context context)
    {
        int propertyValue = DataManager.getIntegerPreference(context, 
                                                             "pm.SUBTITLE_FONT_OPACITY");
        return getOpacity(propertyValue);
    }

    public static int getFontSize(final Context context)
    {
        int propertyValue = DataManager.getIntegerPreference(context, 
                                                             "pm.SUBTITLE_SIZE");

        switch(propertyValue)
        {
        case(CC_SMALL): return CC_SIZE_SMALL;
        case(CC_LARGE): return CC_SIZE_LARGE;
        default: return CC_SIZE_STANDARD;
        }
    }

    /**
     * Stored order is 0 none, 1 uniform, 2 drop shadow, 3 raised, 4 depressed. That differs from
     * the CC_EDGE constants, and any other value gives none.
     */
    public static int getFontEdge(final Context context)
    {
        int internalPropertyValue = DataManager.getIntegerPreference(context, 
                                                                     "pm.SUBTITLE_FONT_EDGE");
        int externalPropertyValue = CC_EDGE_NONE;

        switch(internalPropertyValue)
        {
        case(0): { externalPropertyValue = CC_EDGE_NONE; } break;
        case(1): { externalPropertyValue = CC_EDGE_UNIFORM; } break;
        case(2): { externalPropertyValue = CC_EDGE_DROP_SHADOW; } break;
        case(3): { externalPropertyValue = CC_EDGE_RAISED; } break;
        case(4): { externalPropertyValue = CC_EDGE_DEPRESSED; } break;
        }

        return externalPropertyValue;
    }

    public static int getBackgroundColor(final Context context)
    {
        int propertyValue = DataManager.getIntegerPreference(context,
                                                             "pm.SUBTITLE_BACKGROUND");

        return getColor(propertyValue);
    }

    public static int getBackgroundOpacity(final Context context)
    {
        int propertyValue = DataManager.getIntegerPreference(context,
                                                             "pm.SUBTITLE_BACKGROUND_OPACITY");

        return getOpacity(propertyValue);
    }

    public static int getCaptionWindowColor(final Context context)
    {
        int propertyValue = DataManager.getIntegerPreference(context,
                                                             "pm.SUBTITLE_CAPTION_COLOR");

        return getColor(propertyValue);
    }

    public static int getCaptionWindowOpacity(final Context context)
    {
        int propertyValue = DataManager.getIntegerPreference(context,
                                                             "pm.SUBTITLE_CAPTION_OPACITY");

        return getOpacity(propertyValue);
    }

    /**
     * Returns null if any put throws. The JSON carries raw stored values for font style and edge
     * style, not the translated ones.
     */
    public static JSONObject generateSubtitleSettingsJSON(final Context context)
    {
        try
        {
            JSONObject json = new JSONObject();

            JSONArray textRbg = getFontRgbColor(context);
            json.put("ClosedCaptionFontColour", textRbg);

            // An unknown stored size leaves out the ClosedCaptionFontSize key entirely. This
            // differs from getFontSize, which falls back to standard.
            switch(DataManager.getIntegerPreference(context, "pm.SUBTITLE_SIZE"))
            {
            case(CC_SMALL): { json.put("ClosedCaptionFontSize", 0); } break;
            case(CC_LARGE): { json.put("ClosedCaptionFontSize", 4); } break;
            case(CC_STANDARD): 
                { json.put("ClosedCaptionFontSize", 2); } break;
            default:
                break;
            }

            JSONArray bgRbg = getBackgroundRgbColor(context);
            json.put("ClosedCaptionBackgroundColour", bgRbg);
            json.put("ClosedCaptionFontOpacity", getJsonFontOpacity(context));

            json.put("ClosedCaptionFontStyle", DataManager.getIntegerPreference(context, "pm.SUBTITLE_FONT"));
            json.put("ClosedCaptionFontCharacterEdgeStyle", DataManager.getIntegerPreference(context, "pm.SUBTITLE_FONT_EDGE"));

            // The edge color is always white; no preference feeds it.
            JSONArray edgeRgb = new JSONArray();
            edgeRgb.put(255);
            edgeRgb.put(255);
            edgeRgb.put(255);
            json.put("ClosedCaptionFontCharacterEdgeColour", edgeRgb);

            json.put("ClosedCaptionBackgroundOpacity", getJsonBackgroundOpacity(context));

            JSONArray windowRbg = getWindowRgbColor(context);
            json.put("ClosedCaptionWindowColour", windowRbg);
            json.put("ClosedCaptionWindowOpacity", getJsonCaptionOpacity(context));

            return json;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the rgb color array for the font
     *
     * @param context The application context
     * @return The rgb color array for the font
     */
    private static JSONArray getFontRgbColor(final Context context)
    {
        int colorInt = DataManager.getIntegerPreference(context,
                                                        "pm.SUBTITLE_COLOR");

        return getRgbColor(colorInt);
    }

    /**
     * Get the rgb color array for the background
     *
     * @param context The application context
     * @return The rgb color array for the background
     */
    private static JSONArray getBackgroundRgbColor(final Context context)
    {
        int colorInt = DataManager.getIntegerPreference(context,
                                                        "pm.SUBTITLE_BACKGROUND");

        return getRgbColor(colorInt);
    }

    /**
     * Get the rgb color array for the caption window
     *
     * @param context The application context
     * @return The rgb color array for the caption window
     */
    private static JSONArray getWindowRgbColor(final Context context)
    {
        int colorInt = DataManager.getIntegerPreference(context,
                                                        "pm.SUBTITLE_CAPTION_COLOR");

        return getRgbColor(colorInt);
    }

    /**
     * Get the rgb array based on the correct internal representation
     *
     * @param colorInt The int representing the color
     * @return The rgb array based on the colorInt
     */
    private static JSONArray getRgbColor(final int colorInt)
    {
        // Unknown indices give white here, while getColor gives black. The shared static arrays
        // are only read, never written.
        int[] rgb = {255, 255, 255};

        switch(colorInt)
        {
        case CC_WHITE: { rgb = CC_COLOR_RGB_WHITE; } break;
        case CC_BLACK: { rgb = CC_COLOR_RGB_BLACK; } break;
        case CC_BLUE: { rgb = CC_COLOR_RGB_BLUE; } break;
        case CC_GREEN: { rgb = CC_COLOR_RGB_GREEN; } break;
        case CC_MAGENTA: { rgb = CC_COLOR_RGB_MAGENTA; } break;
        case CC_RED: { rgb = CC_COLOR_RGB_RED; } break;
        case CC_YELLOW: { rgb = CC_COLOR_RGB_YELLOW; } break;
        case CC_CYAN: { rgb = CC_COLOR_RGB_CYAN; } break;
        }

        JSONArray rgbArray = new JSONArray();

        rgbArray.put(rgb[0]);
        rgbArray.put(rgb[1]);
        rgbArray.put(rgb[2]);

        return rgbArray;
    }

    /**
     * Get the JSON font opacity
     * 
     * @param context The application context
     * @return The font opacity
     */
    private static int getJsonFontOpacity(final Context context)
    {
        int opacityInt = DataManager.getIntegerPreference(context,
                                                          "pm.SUBTITLE_FONT_OPACITY");

        return getJsonOpacity(opacityInt);
    }

    /**
     * Get the JSON background opacity
     * 
     * @param context The application context
     * @return The background opacity
     */
    private static int getJsonBackgroundOpacity(final Context context)
    {
        int opacityInt = DataManager.getIntegerPreference(context,
                                                          "pm.SUBTITLE_BACKGROUND_OPACITY");

        return getJsonOpacity(opacityInt);
    }

    /**
     * Get the JSON caption window opacity
     * 
     * @param context The application context
     * @return The caption window opacity
     */
    private static int getJsonCaptionOpacity(final Context context)
    {
        int opacityInt = DataManager.getIntegerPreference(context,
                                                          "pm.SUBTITLE_CAPTION_OPACITY");

        return getJsonOpacity(opacityInt);
    }

    /**
     * Get the color integer based on the stored color int
     *
     * @param colorInt The stored color int
     * @return The integer representing the color
     */
    private static int getColor(final int colorInt)
    {
        // Unknown indices give black, while the JSON RGB path gives white for the same input.
        switch(colorInt)
        {
        case CC_WHITE: { return Color.WHITE; }
        case CC_BLACK: { return Color.BLACK; }
        case CC_BLUE: { return Color.BLUE; }
        case CC_GREEN: { return Color.GREEN; }
        case CC_MAGENTA: { return Color.MAGENTA; }
        case CC_RED: { return Color.RED; }
        case CC_YELLOW: { return Color.YELLOW; }
        case CC_CYAN: { return Color.CYAN; }
        default: return Color.BLACK;
        }
    }

    /**
     * Get the JSON opacity based on the stored int
     *
     * @param opacityInt The stored opacity int
     * @return The JSON opacity integer
     */
    private static int getJsonOpacity(final int opacityInt)
    {
        // Stored 0→0, 1→1, 2 (25%)→3, 3 (0%)→4. JSON value 2 is never produced, and unknown input
        // gives 0.
        switch(opacityInt)
        {
        case CC_OPACITY_100: return CC_OPACITY_100;
        case CC_OPACITY_75: return CC_OPACITY_75;
        case CC_OPACITY_25: return 3;
        case CC_OPACITY_0: return 4;
        default: return 0;
        }
    }

    /**
     * Get the opacity int based on the stored int
     *
     * @param opacityInt The stored opacity int
     * @return The int representing the opacity
     */
    private static int getOpacity(final int opacityInt)
    {
        // Unknown stored values give fully opaque, 255.
        switch(opacityInt)
        {
        case CC_OPACITY_100: return CC_WINDOW_OPACITY_100_VALUE;
        case CC_OPACITY_75: return CC_WINDOW_OPACITY_75_VALUE;
        case CC_OPACITY_25: return CC_WINDOW_OPACITY_25_VALUE;
        case CC_OPACITY_0: return CC_WINDOW_OPACITY_0_VALUE;

        default: return CC_WINDOW_OPACITY_100_VALUE;
        }
    }

}
