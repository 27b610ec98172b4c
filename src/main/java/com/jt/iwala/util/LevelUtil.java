/*
 * Maps user levels to a badge. bindLevel takes a level string and shows a red official badge for
 * "super". Any other string is parsed to an int, which picks both an icon and a background color
 * by grouping levels into tens. showLevel and showLevelIcon turn an int level into a string and
 * pass it to bindLevel. Separately, levelOf turns a follow count into the Level enum by rounding
 * up to the next multiple of ten.
 */
package com.jt.iwala.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jt.iwala.R;

public class LevelUtil {

    /**
     * The ordered tiers that levelOf returns.
     */
    public enum Level{
        LEVEL1,
        LEVEL2,
        LEVEL3,
        LEVEL4,
        LEVEL5,
        LEVEL6,
        LEVEL7,
        LEVEL8,
        LEVEL9,
        LEVEL10;
    }

    /**
     * Binds a level badge into view, which must contain level_image and level_tv. An empty levelDesc
     * is shown as level 1.
     */
    public static void bindLevel(View view,String levelDesc){
        // TextUtils.isEmpty is also true for null, so a null levelDesc is shown as level 1 as
        // well.
        if(TextUtils.isEmpty(levelDesc)){
            levelDesc="1";
        }


        // Neither lookup is null-checked, so a view without both ids fails when it is used below.
        ImageView levelImage = (ImageView) view.findViewById(R.id.level_image);
        TextView levelText =(TextView) view.findViewById(R.id.level_tv);

        // The official badge returns before parsing; any other non-numeric levelDesc makes
        // Integer.valueOf throw NumberFormatException.
        if(levelDesc.equals("super")){
            levelImage.setVisibility(View.GONE);
            levelText.setText("官方");
            view.setBackgroundColor(Color.RED);
            return;
        }

        int level = Integer.valueOf(levelDesc);
        levelImage.setVisibility(View.VISIBLE);
        levelImage.setImageResource(getLevelDrawable(level));
        levelText.setText(levelDesc);
        // This passes the color resource id from getLevelColor, not a resolved color value.
        view.setBackgroundResource(getLevelColor(level));
    }

    /** The badge of a level in levelView (which holds level_image and level_tv). */
    public static void showLevel(Context context, View levelView, int level) {
        bindLevel(levelView, String.valueOf(level));
    }

    /** The level icon in a user page's icon container (which holds level_image and level_tv). */
    public static void showLevelIcon(Context context, View container, int level) {
        bindLevel(container, String.valueOf(level));
    }

    /***
     * 根据数量，转换等级
     */
    public static Level levelOf(int followCount){
        // Zero and negative counts both fall to the lowest tier.
        if(followCount<=0)
            return LevelUtil.Level.LEVEL1;
        // Exactly 100 is the only count that yields LEVEL10.
        if(followCount==100)
            return LevelUtil.Level.LEVEL10;

        int level = followCount/10;

        // Rounds up to tens: 25 gives 2 with remainder 5, so tier 3; 20 has no remainder and stays
        // tier 2.
        switch (followCount%10>0?level+1:level) {
            case 1:
                return LevelUtil.Level.LEVEL1;
            case 2:
                return LevelUtil.Level.LEVEL2;
            case 3:
                return LevelUtil.Level.LEVEL3;
            case 4:
                return LevelUtil.Level.LEVEL4;
            case 5:
                return LevelUtil.Level.LEVEL5;
            case 6:
                return LevelUtil.Level.LEVEL6;
            case 7:
                return LevelUtil.Level.LEVEL7;
            case 8:
                return LevelUtil.Level.LEVEL8;
            case 9:
                return LevelUtil.Level.LEVEL9;
            case 10:
                return LevelUtil.Level.LEVEL9;
            default:
                return LevelUtil.Level.LEVEL9;
        }
    }


    /***
     * 等级变换
     *
     *  返回等级对应的图标
     */
    public static int getLevelDrawable(int level){

        // Level 100 is checked first because the bucketing below would put it in bucket 10.
        if(level==100)
            return R.drawable._100;

        // Any level whose bucket falls outside 1 to 10 keeps this default icon.
        int result=R.drawable._100;
        // Groups levels by tens with 1 to 10 as the first bucket: level 15 gives 14/10+1 = 2, the
        // _11 icon, and level 10 gives 9/10+1 = 1, the _1 icon.
        level=(level-1)/10+1;
        switch (level) {
            case 1:
                result= R.drawable._1;
                break;
            case 2:
                result=R.drawable._11;
                break;
            case 3:
               result= R.drawable._21;
                break;
            case 4:
               result= R.drawable._31;
                break;
            case 5:
                result=R.drawable._41;
                break;
            case 6:
                result= R.drawable._51;
                break;
            case 7:
                result= R.drawable._61;
                break;
            case 8:
                result= R.drawable._71;
                break;
            case 9:
                result= R.drawable._81;
                break;
            case 10:
                result= R.drawable._81;
                break;
            default:
                break;
        }
        return result;
    }

    /***
     * 等级对应的颜色
     */
    public static int getLevelColor(int level){
        // As in getLevelDrawable, 100 is handled before bucketing, which would otherwise place it
        // in bucket 10.
        if(level==100)
            return R.color.level_color10;

        // Any level whose bucket falls outside 1 to 10 keeps this first color.
        int result = R.color.level_color1;

        // This uses the same bucketing as getLevelDrawable, so the badge icon and background
        // change at the same levels.
        level=(level-1)/10+1;
        switch (level) {
            case 1:
                result = R.color.level_color1;
                break;
            case 2:
                result =R.color.level_color2;
                break;
            case 3:
                result = R.color.level_color3;
                break;
            case 4:
                result = R.color.level_color4;
                break;
            case 5:
                result =R.color.level_color5;
                break;
            case 6:
                result = R.color.level_color6;
                break;
            case 7:
                result = R.color.level_color7;
                break;
            case 8:
                result = R.color.level_color8;
                break;
            case 9:
                result = R.color.level_color9;
                break;
            case 10:
                result=R.color.level_color9;
                break;
            default:
                break;
        }

        return result;
    }
}
