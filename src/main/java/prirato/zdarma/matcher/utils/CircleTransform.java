package prirato.zdarma.matcher.utils;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

/**
 * Crops a picture to the circle inside its centred square, through picasso-transformations.
 */
public class CircleTransform extends CropCircleTransformation {
}
