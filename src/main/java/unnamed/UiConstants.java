/*
 * Holds shared UI constants that implementing classes read as plain names: two colour arrays, a
 * row height based on the small system font, a table of colour keys with default values, and a
 * table mapping image keys to resource file names. Interface fields are implicitly public static
 * final and are set once, in declaration order, when the interface is initialised; the arrays
 * built by the nested Init class are shared by every reader, and their contents stay writable.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface UiConstants
{
    // Palette sets
    int[] palette         = Init.initPalette();
    int[] gradientPalette = Init.initGradientPalette();

    /**
     * Height of the plain small system font plus 4 pixels, evaluated once when the interface is
     * initialised.
     */
    int fontHeight = Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL).getHeight() + 4;

    // Color keys with their default values
    Object[][] colorTable = Init.initColorTable();

    /**
     * Image resource mapping.
     * Each row: image key and image file name.
     */
    Object[][] imageTable = {
            {"HighlightImageForSelectedItemInListView", "HighlightImageForSelectedItemInListView.png"},
            {"PopupNoteBackground", "PopupNoteBackground.png"},
            {"WaitingAnimation", "WaitingAnimation.png"},
            {"ListViewBackground", "ListViewBackground.png"},
            {"OptionMenuBackground", "OptionMenuBackground.png"},
            {"HighlightImageForSelectedItemsInOptionsMenu", "HighlightImageForSelectedItemsInOptionsMenu.png"},
            {"BackButton", "BackButton.png"},
            {"RadionButtonDown", "RadionButtonDown.png"},
            {"RadioButtonActive", "RadioButtonActive.png"},
            {"PopupArrowUp", "PopupArrowUp.png"},
            {"PredictBubbleBackground", "PredictBubbleBackground.png"},
            {"PredictBubbleMatchBackground", "PredictBubbleMatchBackground.png"},
            {"PredictBubbleCornerUp", "PredictBubbleCornerUp.png"},
            {"PredictBubbleCornerDown", "PredictBubbleCornerDown.png"}
    };

    // === Init methods ===
    // (in a class: CLDC and MicroEmulator's class rewriting have no static interface methods)
    final class Init {

    /**
     * Only the three-element array returned at the end becomes palette.
     */
    static int[] initPalette()
    {
        Integer.toString(3);
        int[] palette1 = {
                16777215, 4500019, 4500019, 4500019, 16777215
        };
        int[] palette2 = {
                4564039, 4564039, 4564039, 4564039, 4564039,
                4564039, 4564039, 4564039, 4564039, 4564039,
                3641666, 3641666, 3641666, 3641666, 3641666,
                3641666, 3641666, 3641666, 3641666, 3641666
        };
        int[] palette3 = {
                16777215, 14803682, 11974326, 8684676,
                5723991, 3026478, 855309, 0
        };
        int[] palette4 = {
                4434227, 4433970, 4368177, 4302385,
                4302128, 4236079, 4170286, 4104237,
                4038188, 3906859, 3840810, 3774762,
                3708713, 3642664, 3576871, 3510822,
                3444773, 3378980, 3312931, 3247138,
                3181346, 3115553, 3115296, 5873997
        };
        int[] palette5 = {
                4564039, 4564039, 4564039, 4564039,
                3641666, 3641666, 3641666
        };
        return new int[]{
                16777215,
                11513775,
                1426106871
        };
    }

    /**
     * Only colors is returned; it holds ten values in ascending order, ending at 16777215.
     */
    static int[] initGradientPalette()
    {
        int[] server = {
                13421772, 13092807, 12566463, 12434877, 11908533, 11382189
        };
        int[] colors = {
                14408667,
                14671839,
                14935011,
                15263976,
                15527148,
                15790320,
                16053492,
                16316664,
                16514043,
                16777215
        };
        return colors;
    }

    /**
     * Returns the ten key and default-colour rows built below.
     */
    static Object[][] initColorTable()
    {
        int[] colors1 = {
                3178019, 6533462
        };
        int[] colors2 = {
                16774595, 16774594, 16774336, 16774334, 16774332, 16774074,
                16708536, 16708277, 16708275, 16708016, 16707757, 16707755,
                16641960, 16641957, 16641698, 16641439, 16641437, 16641178,
                16641175, 16575381, 16575379, 16575121, 16575119, 16575118
        };
        Object[][] table = {
                {"ListViewHeaderFontColor",
                        "0x04a8f5"},
                {"FontColorForSelectedItemInListView",
                        "0xffffff"},
                {"HighlightColorForSelectedItemInListView",
                        "0x04a8f5"},
                {"PopupNoteTextColor",
                        "0xffffff"},
                {"PopupDimmingColor",
                        "0x776655"},
                {"ListViewStatusAreaFontColor",
                        "0x776655"},
                {"ListViewFontColor",
                        "0xffffff"},
                {"FontColorForSoftKeys",
                        "0xf03573"},
                {"FontColorOfOrdinaryOptionListItems",
                        "0x000000"},
                {"FontColorOfSelectedOptionListItem",
                        "0xffffff"}
        };
        return table;
    }
    }
}
