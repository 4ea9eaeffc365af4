package retrofit2.converter.gson;

/**
 * The app's own string-hiding helper, used only by app.net.HttpHelper, which nothing calls. Its
 * strings are not restored here: every method refuses to answer and throws.
 */
public final class DuleRuge {
    private DuleRuge() {
    }

    private static String refuse() {
        throw new UnsupportedOperationException("DuleRuge: hidden strings are not restored");
    }

    public static String planeGetString(int index) {
        return refuse();
    }

    public static String mFunde(String s) {
        return refuse();
    }

    public static String mTryde(String s) {
        return refuse();
    }

    public static String xHandle(String s) {
        return refuse();
    }
}
