/*
 * Holds the user's content level in static state and derives the theme colors and header drawables
 * from it. setAccessLevel, given a level or reading the one stored under "pm.USER_LEVEL", saves
 * the level, resolves the colors from the activity's resources, picks the drawables, and then asks
 * the activity to refresh. The getters only return what the last setAccessLevel call left behind,
 * so they should be read after it has run. getHomeContentOrder picks a stored comma-separated
 * order based on the current level.
 */
package com.belritro.privilegeplus.managers;

import android.content.Context;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;

public class ContentLevelManager
{
    public static final int TIN_LEVEL = 0;
    public static final int SILVER_LEVEL = 1;
    public static final int GOLD_LEVEL = 2;
    public static final int GOLD_PLUS_LEVEL = 3;
    public static final int BLACK_LEVEL = 4;
    
    /**
     * -1 means no level has been applied yet. The three color fields stay 0 until a known level is
     * set, while the drawable fields start with the defaults below.
     */
    private static int sUserLevel = -1;
    private static int sPrimaryColor;
    private static int sSecondaryColor;
    private static int sTextColor;
    
    private static int sHeaderBackground = R.drawable.header;
    private static int sTitleImage = R.drawable.header_title_silver;
    private static int sHeaderMenu = R.drawable.menu_icon;
    private static int sHeaderHome = R.drawable.icon_house_white;
    
    public static void setAccessLevel(final PMMainActivity activity)
    {
        // Writes the same value back to the preference in the overload, but still needed to fill
        // in the colors and drawables after a restart.
        setAccessLevel(DataManager.getIntegerPreference(activity, "pm.USER_LEVEL"), activity);
    }
    
    public static void setAccessLevel(final int level, final PMMainActivity activity)
    {   
        sUserLevel = level;
        
        // The level is persisted even when it matches none of the five constants.
        DataManager.setPreference(activity,
                                  "pm.USER_LEVEL",
                                  sUserLevel);
        
        switch(sUserLevel)
        {
        // Gold plus and black share one theme.
        case(GOLD_PLUS_LEVEL):
        case(BLACK_LEVEL):
            sPrimaryColor = activity.getResources().getColor(R.color.gold_plus_primary);
            sSecondaryColor = activity.getResources().getColor(R.color.gold_plus_secondary);
            sTextColor = activity.getResources().getColor(R.color.gold_plus_text);
            
            sHeaderBackground = R.drawable.header_gold;
            sTitleImage = R.drawable.header_title_black;
            sHeaderMenu = R.drawable.menu_icon_black;
            sHeaderHome = R.drawable.icon_house_black;
            break;
            
        case(GOLD_LEVEL):                
            sPrimaryColor = activity.getResources().getColor(R.color.gold_primary);
            sSecondaryColor = activity.getResources().getColor(R.color.gold_secondary);
            sTextColor = activity.getResources().getColor(R.color.gold_text);
            
            sHeaderBackground = R.drawable.header;
            sTitleImage = R.drawable.header_title_gold;
            sHeaderMenu = R.drawable.menu_icon;
            sHeaderHome = R.drawable.icon_house_white;
            break;
            
        case(SILVER_LEVEL):
            sPrimaryColor = activity.getResources().getColor(R.color.silver_primary);
            sSecondaryColor = activity.getResources().getColor(R.color.silver_secondary);
            sTextColor = activity.getResources().getColor(R.color.silver_text);

            sHeaderBackground = R.drawable.header;
            sTitleImage = R.drawable.header_title_silver;
            sHeaderMenu = R.drawable.menu_icon;
            sHeaderHome = R.drawable.icon_house_white;
            break;

        // An unknown level keeps whatever colors and drawables the previous call set. The break
        // stops it falling into the tin case below.
        default:
            break;
            
        case(TIN_LEVEL):
            sPrimaryColor = activity.getResources().getColor(R.color.base_primary);
            sSecondaryColor = activity.getResources().getColor(R.color.base_secondary);
            sTextColor = activity.getResources().getColor(R.color.base_text);
            
            sHeaderBackground = R.drawable.header;
            sTitleImage = R.drawable.header_title_silver;
            sHeaderMenu = R.drawable.menu_icon;
            sHeaderHome = R.drawable.icon_house_white;
            break;
        }
        
        /* The header icons always use the black variants */
        sHeaderMenu = R.drawable.menu_icon_black;
        sHeaderHome = R.drawable.icon_house_black;
        // Called after every field is assigned, so the activity reads the new theme rather than
        // the old one.
        activity.updateWithUserLevel();
    }
    
    public static int getUserLevel()
    {
        return sUserLevel;
    }
    
    public static int getPrimaryColor()
    {
        return sPrimaryColor;
    }
    
    public static int getSecondaryColor()
    {
        return sSecondaryColor;
    }
    
    public static int getTextColor()
    {
        return sTextColor;
    }
    
    public static int getHeaderBackground()
    {
        return sHeaderBackground;
    }
    
    public static int getTitleImage()
    {
        return sTitleImage;
    }
    
    public static int getMenuIcon()
    {
        return sHeaderMenu;
    }
    
    public static int getHomeIcon()
    {
        return sHeaderHome;
    }
    
    public static String[] getHomeContentOrder(final Context context)
    {
        String ord = "";
        
        // An unset level (-1) or any unknown level falls to default and reads the gold plus order.
        switch(sUserLevel)
        {
        case(TIN_LEVEL):
        case(SILVER_LEVEL):
            ord = DataManager.getStringPreference(context, "pm.SILVER_ORDER");
            break;
        case(GOLD_LEVEL):
            ord = DataManager.getStringPreference(context, "pm.GOLD_ORDER");
            break;
        case(GOLD_PLUS_LEVEL):
        case(BLACK_LEVEL):
        default:
            ord = DataManager.getStringPreference(context, "pm.GOLD_PLUS_ORDER");
        }
        
        // Example: "a,b" gives {"a","b"}. An empty string splits to {""}, which the next line
        // turns into null, so callers must treat null as no order.
        String[] split = ord.split(",");
        if(split.length == 1 && split[0].length() == 0) return null;
        return split;
    }

}
