package co.mellevel.lib.ad.image;

/**
 * ImageLoader under the name some screens use; it adds nothing.
 */
public class AdImageLoader extends ImageLoader {
}
