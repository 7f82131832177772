import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class AppConfig {
    static boolean packLoaded, orangeMode, hasPromo, hasList, showHint, giftMode, pageChanged, movedForward, saveEnabled;
    static String recommendUrl, phoneNumber = "", pendingUrl, storeName, heroName;
    static String[] listPrefixes = new String[3], entryUrls;
    static int entryCount, initialPage, igpState, igpLoadStep = -1, igpLoadSteps = 13, readPos, pageType, listPage, listLength,
        listIndex, listScroll, listVisible, currentPage, errorTextId, spaceWidth, saveSlot, selectedSlot, coins, gameTime, lives, score, stage, defaultItem;
    static int[] entryIds, listCounts, slots;
    static String[][] listUrls;
    static int[][] listIndices, listTextIds;
    static byte[] textData;
    static short[] textOffsets;
    static Image[] fontImages, commonImages, pageImages;
    static Image[][] arrowImages;
    static Image promoImage;
    static byte[][] glyphMetrics;
    static boolean loadData(String name, boolean b) { return false; }
    static boolean checkUrl(String url, boolean acceptNo) { return false; }
    static void igpRefresh() { }
    static void openPack(String name, boolean b) { }
    static byte[] readPackEntry(int i, boolean b) { return null; }
    static int readInt(byte[] e) { return 0; }
    static Image readImage(byte[] e) { return null; }
    static byte readByte(byte[] e) { return 0; }
    static void finishLoading() { }
    static void showInputError() { }
    static String urlEncode(String s) { return s; }
    static void closeIgp(boolean b) { }
    static void draw(Graphics g) { }
    static boolean isSoundOn() { return false; }
}
